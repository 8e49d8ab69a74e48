/* Stand-in for the V3X platform class com.rentedex.v3x.common.lock.manager.LockManager: only the members the engine calls. */
package com.rentedex.v3x.common.lock.manager;

import com.rentedex.v3x.common.lock.domain.Lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exclusive locks on resources, kept in memory: a resource is free or held by one owner.
 */
public class LockManager {

    private final Map<Long, Lock> locks = new HashMap<Long, Lock>();

    public LockManager() {
    }

    /** @return true when {@code resourceId} is free or already held by {@code owner} */
    public synchronized boolean check(Long owner, Long resourceId) {
        Lock lock = locks.get(resourceId);
        return lock == null || equal(lock.getOwner(), owner);
    }

    /**
     * Locks {@code resourceId} for {@code owner} if it is free.
     *
     * @return true when {@code owner} holds the lock afterwards, false when another owner holds it
     */
    public synchronized boolean lock(Long owner, Long resourceId) {
        Lock lock = locks.get(resourceId);
        if (lock == null) {
            locks.put(resourceId, new Lock(owner, resourceId));
            return true;
        }
        return equal(lock.getOwner(), owner);
    }

    /** Frees {@code resourceId}, whoever holds it. */
    public synchronized void unlock(Long resourceId) {
        locks.remove(resourceId);
    }

    /** @return the locks held on {@code resourceId}: empty when it is free */
    public synchronized List<Lock> getLocks(Long resourceId) {
        List<Lock> result = new ArrayList<Lock>(1);
        Lock lock = locks.get(resourceId);
        if (lock != null) {
            result.add(lock);
        }
        return result;
    }

    private static boolean equal(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }
}
