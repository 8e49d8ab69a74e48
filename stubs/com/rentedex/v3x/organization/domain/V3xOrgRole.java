/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgRole: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.Group;

/**
 * A role (e.g. DepManager) that members hold for a department or an account.
 */
public class V3xOrgRole extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    public V3xOrgRole(Long id, String name, Long orgAccountId) {
        super(id, name, orgAccountId);
    }

    @Override
    public String getEntityType() {
        return "Role";
    }

    /** @return the role as a share-model group of type Role */
    public Group getGroup() {
        return toGroup();
    }
}
