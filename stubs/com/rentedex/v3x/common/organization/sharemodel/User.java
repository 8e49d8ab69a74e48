/* Stand-in for the V3X platform class com.rentedex.v3x.common.organization.sharemodel.User: only the members the engine calls. */
package com.rentedex.v3x.common.organization.sharemodel;

import java.io.Serializable;

/**
 * A person as the platform hands it to other modules (built by {@code V3xOrgMember.getUser()}).
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String accountId;
    private String accountShortName;

    /**
     * @param id the member's id
     * @param name the member's name
     * @param accountId id of the member's account
     * @param accountShortName short name of the member's account
     */
    public User(String id, String name, String accountId, String accountShortName) {
        this.id = id;
        this.name = name;
        this.accountId = accountId;
        this.accountShortName = accountShortName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountShortName() {
        return accountShortName;
    }

    public void setAccountShortName(String accountShortName) {
        this.accountShortName = accountShortName;
    }
}
