/*
 * Caches persistence objects by key in memory and points each one at the pool's database before
 * any database work. add stores the object and then persists it, and remove drops it and then
 * deletes it. get returns the cached object, or on a miss loads one from the database without
 * adding it to the map.
 */
package net.brirozo.bpm.database;

import java.util.HashMap;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;

/**
 * 功能特性：持久化操作对象缓存池
 */
public class PersistenceObjectPool {
    /**
     * 池中对象所使用的数据库名
     */
    private String database;

    public PersistenceObjectPool(String database) {
        this.database = database;
    }

    private Map map = new HashMap();

    public void add(String key, PersistenceObject object)
            throws DatabaseException {
        object.setDatabase(database);
        // The entry is stored before add() runs, so if persisting throws, the object stays in the
        // map.
        map.put(key, object);
        object.add();
    }

    public PersistenceObject get(String key, Class className, String domain)
            throws DatabaseException, BPMException {
        PersistenceObject object = (PersistenceObject) map.get(key);
        if (object == null) {
            object = new PersistenceObject(database).get(key, className);
        } else {
            object.setDatabase(database);
        }
        return object;
    }

    public PersistenceObject remove(String key) throws DatabaseException {
        PersistenceObject object = (PersistenceObject) map.remove(key);
        if (object != null) {
            object.setDatabase(database);
            object.delete();
        }
        return object;
    }
}
