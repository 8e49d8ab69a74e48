/* Stand-in for the V3X platform class com.rentedex.v3x.common.web.util.ApplicationContextHolder: only the members the engine calls. */
package com.rentedex.v3x.common.web.util;

import com.rentedex.v3x.common.lock.manager.LockManager;
import com.rentedex.v3x.organization.manager.OnLineManager;
import com.rentedex.v3x.organization.manager.OrgManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's service registry (its Spring context). Knows the services the engine looks up:
 * {@code OrgManager}, {@code colLockManager} and {@code onLineManager}; each is made on first
 * request and the same object is returned afterwards.
 */
public final class ApplicationContextHolder {

    private static final Map<String, Object> BEANS = new HashMap<String, Object>();

    private ApplicationContextHolder() {
    }

    /**
     * @param name a service name
     * @return the service
     * @throws IllegalArgumentException when no service has that name
     */
    public static synchronized Object getBean(String name) {
        Object bean = BEANS.get(name);
        if (bean == null) {
            if ("OrgManager".equals(name)) {
                bean = new OrgManager();
            } else if ("colLockManager".equals(name)) {
                bean = new LockManager();
            } else if ("onLineManager".equals(name)) {
                bean = new OnLineManager();
            } else {
                throw new IllegalArgumentException("No bean named '" + name + "' is defined");
            }
            BEANS.put(name, bean);
        }
        return bean;
    }
}
