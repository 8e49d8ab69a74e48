/*
 * Declares a unit of work that is either committed or rolled back.
 */
package net.brirozo.bpm.engine.wapi;

import net.brirozo.bpm.engine.exception.BPMException;

/**
 * 表示一个事务
 */

public interface Transaction {
    public void commit() throws BPMException;
    public void rollback() throws BPMException;

}
