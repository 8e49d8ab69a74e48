/*
 * Wraps the inherited DataUtil load in a typed lookup: get(key, className) returns the loaded
 * record cast to PersistenceObject, so the loaded class must extend it.
 */
package net.brirozo.bpm.database;

import net.brirozo.bpm.engine.exception.BPMException;

public class PersistenceObject extends DataUtil {
    public PersistenceObject() {
        super();
    }

    public PersistenceObject(String databasename) throws BPMException {
        super(databasename);
    }

    public PersistenceObject get(String key, Class className) throws DatabaseException {
        return (PersistenceObject) load(key, className);
    }

}
