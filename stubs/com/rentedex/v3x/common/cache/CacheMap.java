/* Stand-in for the V3X platform class com.rentedex.v3x.common.cache.CacheMap: only the members the engine calls. */
package com.rentedex.v3x.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A named cache map, kept in memory over a {@link HashMap}; every operation is synchronised.
 */
public final class CacheMap<K, V> {

    private final Map<K, V> map = new HashMap<K, V>();

    CacheMap() {
    }

    public synchronized V get(Object key) {
        return map.get(key);
    }

    /** @return the value the key had before, or null */
    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    /** @return the value the key had, or null */
    public synchronized V remove(Object key) {
        return map.remove(key);
    }

    /** @return a copy of the current content */
    public synchronized Map<K, V> toMap() {
        return new HashMap<K, V>(map);
    }

    /** Replaces the whole content by the entries of {@code content} (null empties the map). */
    public synchronized void replaceAll(Map<? extends K, ? extends V> content) {
        map.clear();
        if (content != null) {
            map.putAll(content);
        }
    }
}
