/* Stand-in for the V3X platform class com.rentedex.v3x.common.web.login.CurrentUser: only the members the engine calls. */
package com.rentedex.v3x.common.web.login;

/**
 * The user logged in on the current thread. In the platform the login filter sets it per
 * request; no login filter runs here, so no thread has a user logged in.
 */
public final class CurrentUser {

    private static final ThreadLocal<CurrentUser> CURRENT = new ThreadLocal<CurrentUser>();

    private final Long loginAccount;

    private CurrentUser(Long loginAccount) {
        this.loginAccount = loginAccount;
    }

    /** @return the user logged in on this thread, or null when nobody is */
    public static CurrentUser get() {
        return CURRENT.get();
    }

    /** @return id of the account the user logged into */
    public Long getLoginAccount() {
        return loginAccount;
    }
}
