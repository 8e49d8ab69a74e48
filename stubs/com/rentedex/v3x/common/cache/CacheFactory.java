/* Stand-in for the V3X platform class com.rentedex.v3x.common.cache.CacheFactory: only the members the engine calls. */
package com.rentedex.v3x.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the caches of an owner class. The caches live in this JVM's memory; a map is
 * identified by its owner class and its name.
 */
public final class CacheFactory {

    private static final Map<Class<?>, CacheAccessable> OWNERS = new HashMap<Class<?>, CacheAccessable>();

    private CacheFactory() {
    }

    /** @return the caches of {@code owner}: the same object for the same class */
    public static synchronized CacheAccessable getInstance(Class<?> owner) {
        if (owner == null) {
            throw new IllegalArgumentException("cache owner class is null");
        }
        CacheAccessable caches = OWNERS.get(owner);
        if (caches == null) {
            caches = new OwnerCaches();
            OWNERS.put(owner, caches);
        }
        return caches;
    }

    /** The named maps of one owner. */
    private static final class OwnerCaches implements CacheAccessable {

        private final Map<String, CacheMap<?, ?>> maps = new HashMap<String, CacheMap<?, ?>>();

        @SuppressWarnings("unchecked")
        public synchronized <K, V> CacheMap<K, V> createMap(String name) {
            if (name == null) {
                throw new IllegalArgumentException("cache name is null");
            }
            CacheMap<?, ?> map = maps.get(name);
            if (map == null) {
                map = new CacheMap<K, V>();
                maps.put(name, map);
            }
            return (CacheMap<K, V>) map;
        }
    }
}
