/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgMember: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.User;

/**
 * A member (person) of an account.
 */
public class V3xOrgMember extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    private final String loginName;
    private final String accountShortName;
    private final Integer sortId;
    private final boolean valid;

    /**
     * @param accountShortName short name of the member's account (copied into {@link #getUser()})
     * @param sortId position in sorted lists
     * @param valid false for a disabled member
     */
    public V3xOrgMember(Long id, String name, String loginName, Long orgAccountId, String accountShortName,
            Integer sortId, boolean valid) {
        super(id, name, orgAccountId);
        this.loginName = loginName;
        this.accountShortName = accountShortName;
        this.sortId = sortId;
        this.valid = valid;
    }

    @Override
    public String getEntityType() {
        return "Member";
    }

    public String getLoginName() {
        return loginName;
    }

    public Integer getSortId() {
        return sortId;
    }

    /** @return false when the member is disabled */
    public boolean isValid() {
        return valid;
    }

    /** @return a new share-model user for this member (id as a string, name, account) */
    public User getUser() {
        Long account = getOrgAccountId();
        return new User(String.valueOf(getId()), getName(), account == null ? null : String.valueOf(account),
                accountShortName);
    }
}
