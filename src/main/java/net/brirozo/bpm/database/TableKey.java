/*
 * Persistent record pairing a table name with an integer counter, plus key generation. getKey
 * returns a generated long without reading any stored row. getKeyData hands out keys from the
 * stored counter, advancing it by KEY_SKIP inside a locked session and creating the row on first
 * use. Equality, hashing and toString use only the table name.
 */
package net.brirozo.bpm.database;

import com.rentedex.v3x.common.utils.UUIDLong;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.ObjectNotFoundException;
import net.sf.hibernate.Session;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class TableKey extends DataUtil implements Serializable {

    public static final long serialVersionUID = 1L;
    private static Object threadCounterLock = new Object();

    /**
     * persistent field
     */
    private String tablename;

    /**
     * persistent field
     */
    private int tablekey;


    public TableKey() {
    }

    public TableKey(String domain)
            throws BPMException {
        super(domain);
    }

    /**
     * @return Returns the tablename.
     */
    public String getTablename() {
        return tablename;
    }

    /**
     * @param tablename The tablename to set.
     */
    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * @return Returns the tablekey.
     */
    public int getTablekey() {
        return tablekey;
    }

    /**
     * @param tablekey The tablekey to set.
     */
    public void setTablekey(int tablekey) {
        this.tablekey = tablekey;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("tablename", getTablename())
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        // Equality ignores tablekey, so two records for the same table compare equal whatever
        // their counters; hashCode uses the same single field to stay consistent.
        if (!(other instanceof TableKey))
            return false;
        TableKey castOther = (TableKey) other;
        return new EqualsBuilder().append(this.getTablename(),
                castOther.getTablename()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getTablename()).toHashCode();
    }


    /**
     * Each getKeyData call advances the stored counter by this amount.
     */
    public final int KEY_SKIP = 100;

    private static Map KeyMap = new HashMap();

    private class Key {
        int key;
        int maxkey;
    }

    // Keys are generated as UUID-based longs; the table name is not used.
    public static long getKey(String tablename) throws DatabaseException {
        return UUIDLong.longUUID();
    }

    private int getKeyData(String tablename) throws DatabaseException {
        Session session = null;
        try {
            TableKey dao = null;
            boolean newDao = false;
            session = BeginSession();
            try {
                // The UPGRADE lock makes concurrent callers for the same table wait on the row, so
                // no two read the same counter value.
                dao = (TableKey) session.load(TableKey.class, tablename, LockMode.UPGRADE);
            } catch (ObjectNotFoundException e1) {
                // A missing row is created starting at 1: the first call returns 1 and stores 101,
                // the next returns 101 and stores 201.
                dao = new TableKey();
                dao.setTablekey(1);
                dao.setTablename(tablename);
                newDao = true;
            }
            int key = dao.getTablekey();
            dao.setTablekey(key + KEY_SKIP);
            if (newDao) {
                session.save(dao);
                session.flush();
            } else {
                session.update(dao);
                session.flush();
            }
            // endTransaction(true) runs only after the flush, so the advanced counter is written
            // before the key is returned.
            endTransaction(true);
            session.close();
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure ends the transaction with false, closes the session while ignoring close
            // errors, and rethrows as DatabaseException.
            endTransaction(false);
            if (session != null)
                try {
                    session.close();
                } catch (HibernateException e1) {
                }
            throw new DatabaseException(e.getMessage());

        }

    }

}
