/*
 * Static registry mapping a domain to its ProcessPool; adding a domain that is already registered
 * replaces its pool.
 */
package net.brirozo.bpm.engine.execute;

import java.util.HashMap;
import java.util.Map;

/**
 * 按域登记的流程池
 */
public class ProcessPoolManager {

    private static Map poolMap = new HashMap();

    public static synchronized void add(String domain, ProcessPool pool) {
        poolMap.put(domain, pool);
    }
}
