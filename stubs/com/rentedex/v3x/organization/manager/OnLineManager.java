/* Stand-in for the V3X platform class com.rentedex.v3x.organization.manager.OnLineManager: only the members the engine calls. */
package com.rentedex.v3x.organization.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Who is logged in: a member is online when a host (or a test) said so with
 * {@link #setOnline(String, boolean)}.
 */
public class OnLineManager {

    private final Map<String, Boolean> states = new HashMap<String, Boolean>();

    public OnLineManager() {
    }

    /** @return whether the member with this login name is online */
    public boolean isOnline(String loginName) {
        synchronized (states) {
            return Boolean.TRUE.equals(states.get(loginName));
        }
    }

    /** Records that the member with this login name logged in ({@code true}) or out ({@code false}). */
    public void setOnline(String loginName, boolean online) {
        if (loginName == null) {
            throw new IllegalArgumentException("login name is null");
        }
        synchronized (states) {
            states.put(loginName, Boolean.valueOf(online));
        }
    }
}
