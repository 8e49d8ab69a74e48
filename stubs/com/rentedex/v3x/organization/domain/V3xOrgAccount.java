/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgAccount: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.Group;

/**
 * An account: a unit (company) of the group. Its own id is its account id.
 */
public class V3xOrgAccount extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    private final String shortname;
    private final Long superior;

    /**
     * @param superior id of the superior account, or null for a top account
     */
    public V3xOrgAccount(Long id, String name, String shortname, Long superior) {
        super(id, name, id);
        this.shortname = shortname;
        this.superior = superior;
    }

    @Override
    public String getEntityType() {
        return "Account";
    }

    public String getShortname() {
        return shortname;
    }

    /** @return id of the superior account, or null for a top account */
    public Long getSuperior() {
        return superior;
    }

    /** @return the account as a share-model group of type Account */
    public Group getGroup() {
        return toGroup();
    }
}
