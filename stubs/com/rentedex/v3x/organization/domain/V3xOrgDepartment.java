/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgDepartment: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.Group;

/**
 * A department of an account.
 */
public class V3xOrgDepartment extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    public V3xOrgDepartment(Long id, String name, Long orgAccountId) {
        super(id, name, orgAccountId);
    }

    @Override
    public String getEntityType() {
        return "Department";
    }

    /** @return the department as a share-model group of type Department */
    public Group getGroup() {
        return toGroup();
    }
}
