/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgTeam: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.Group;

/**
 * A team: a named set of members, owned by a department or by an account.
 */
public class V3xOrgTeam extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    private final Long depId;
    private final int type;

    /**
     * @param depId id of the owning department, or of the owning account
     * @param type 1 for a public team, other values for private/department teams
     */
    public V3xOrgTeam(Long id, String name, Long orgAccountId, Long depId, int type) {
        super(id, name, orgAccountId);
        this.depId = depId;
        this.type = type;
    }

    @Override
    public String getEntityType() {
        return "Team";
    }

    /** @return id of the department (or account) owning the team */
    public Long getDepId() {
        return depId;
    }

    /** @return 1 for a public team */
    public int getType() {
        return type;
    }

    /** @return the team as a share-model group of type Team */
    public Group getGroup() {
        return toGroup();
    }
}
