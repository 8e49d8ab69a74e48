/* Stand-in for the V3X platform class com.rentedex.v3x.common.web.login.CurrentUser: only the members the engine calls. */
package com.rentedex.v3x.common.web.login;

/**
 * The user logged in on the current thread. In the platform the login filter sets it per
 * request; here a host or a test sets it with {@link #set(Long)}.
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

    /**
     * Logs a user in on this thread.
     *
     * @param loginAccount id of the account (unit) the user logged into; null logs the thread out
     */
    public static void set(Long loginAccount) {
        if (loginAccount == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(new CurrentUser(loginAccount));
        }
    }

    /** @return id of the account the user logged into */
    public Long getLoginAccount() {
        return loginAccount;
    }
}
