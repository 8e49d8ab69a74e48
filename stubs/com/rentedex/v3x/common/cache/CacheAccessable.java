/* Stand-in for the V3X platform class com.rentedex.v3x.common.cache.CacheAccessable: only the members the engine calls. */
package com.rentedex.v3x.common.cache;

/**
 * The caches of one owner (a class), as {@link CacheFactory#getInstance(Class)} hands them out.
 */
public interface CacheAccessable {

    /**
     * @param name the map's name within this owner
     * @return the owner's map of that name, created empty on the first call and the same map afterwards
     */
    <K, V> CacheMap<K, V> createMap(String name);
}
