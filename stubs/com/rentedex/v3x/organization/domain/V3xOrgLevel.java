/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgLevel: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.Group;

/**
 * A level (rank) of an account.
 */
public class V3xOrgLevel extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    public V3xOrgLevel(Long id, String name, Long orgAccountId) {
        super(id, name, orgAccountId);
    }

    @Override
    public String getEntityType() {
        return "Level";
    }

    /** @return the level as a share-model group of type Level */
    public Group getGroup() {
        return toGroup();
    }
}
