/* Stand-in for the V3X platform class com.rentedex.v3x.common.lock.domain.Lock: only the members the engine calls. */
package com.rentedex.v3x.common.lock.domain;

import java.io.Serializable;

/**
 * A lock one owner (a member id) holds on one resource (e.g. a process id).
 */
public class Lock implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long owner;
    private final Long resourceId;

    public Lock(Long owner, Long resourceId) {
        this.owner = owner;
        this.resourceId = resourceId;
    }

    /** @return id of the lock's holder */
    public Long getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "Lock[resource=" + resourceId + " owner=" + owner + "]";
    }
}
