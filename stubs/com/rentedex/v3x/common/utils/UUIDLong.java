/* Stand-in for the V3X platform class com.rentedex.v3x.common.utils.UUIDLong: only the members the engine calls. */
package com.rentedex.v3x.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generator of unique positive long keys.
 * <p>
 * A key is the current time in milliseconds shifted left by 20 bits plus a sequence number, so
 * keys grow strictly within this JVM (up to about a million keys per millisecond) and keys made
 * by a later run are larger than the keys of an earlier one. The values stay positive until
 * the year 2500.
 */
public final class UUIDLong {

    private static final int SEQUENCE_BITS = 20;

    private static final AtomicLong LAST = new AtomicLong();

    private UUIDLong() {
    }

    /** @return a new key, unique within this JVM and positive */
    public static long longUUID() {
        while (true) {
            long last = LAST.get();
            long candidate = Math.max(last + 1, System.currentTimeMillis() << SEQUENCE_BITS);
            if (LAST.compareAndSet(last, candidate)) {
                return candidate;
            }
        }
    }
}
