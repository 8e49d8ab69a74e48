/*
 * Keeps a static registry that maps each configured data source id to a HibernateUtil wrapper,
 * filled by Init2 from DatabaseConfig and read by the static helpers. Instances bind to one
 * registered source and run save, update, delete and load, each in its own session and
 * transaction. BeginSession stores its transaction in a field that endTransaction later commits or
 * rolls back, so the two calls must be paired on the same instance. Other static helpers build
 * separate wrappers to create or count tables, and they move serialized objects into and out of
 * vendor blob streams found by reflection.
 */
package net.brirozo.bpm.database;

import com.rentedex.v3x.common.utils.UUIDLong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.MessageUtil;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.MappingException;
import net.sf.hibernate.ObjectNotFoundException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.tool.hbm2ddl.SchemaExport;
import net.sf.hibernate.type.Type;

public class DataUtil {
    /**
     * Maps data source id to its HibernateUtil; it is null until Init2 runs, and until then
     * getDataBase returns null for every name.
     */
    private static Map databaseMap;
    /**
     * Maps data source id to the TableKey created next to its wrapper in addDataBase.
     */
    private static Map tableKeyMap;

    /**
     * Wrapper that this instance uses for every session; set by the name constructor or
     * setDatabase, and null after the no-arg constructor.
     */
    private HibernateUtil hibernate;
    /**
     * Transaction begun by the latest BeginSession or set by setTransaction; a second BeginSession
     * before endTransaction replaces it.
     */
    private Transaction transaction;
    private String databaseName;
    /**
     * Session that createQuery reuses across calls until endQuery closes it.
     */
    private Session querySession;

    /**
     * Loads the data source configuration file and registers every configured data source.
     *
     * @param configfile String path of the data source configuration file
     * @throws DatabaseException
     * @throws BPMException
     */
    public static void Init2(String configfile)
            throws DatabaseException, BPMException {
        // Both maps are replaced, so calling Init2 again drops earlier registrations, along with
        // any listeners attached to the old wrappers.
        databaseMap = new HashMap();
        tableKeyMap = new HashMap();
        // DatabaseConfig.Init fills its static list; an empty file leaves that list unchanged
        // (null on first load), and then no source is registered.
        DatabaseConfig.Init(configfile);
        List databaseList = DatabaseConfig.getDatabaseList();
        if (databaseList != null) {
            for (int i = 0; i < databaseList.size(); i++) {
                DatabaseConfig config = (DatabaseConfig) databaseList.get(i);
                // Entries are keyed by id, so a duplicate id replaces the earlier wrapper in both
                // maps.
                addDataBase(config.getId(), config);
            }
        } else {
            return;
        }
    }

    /**
     * Synchronized so that concurrent registrations don't interleave the two map writes; if the
     * HibernateUtil constructor throws, neither map changes.
     */
    private static synchronized void addDataBase(String databaseName, DatabaseConfig config)
            throws DatabaseException, BPMException {
        HibernateUtil hibernate = new HibernateUtil(config);
        databaseMap.put(databaseName, hibernate);
        tableKeyMap.put(databaseName, new TableKey(databaseName));
    }

    /**
     * Returns null when Init2 hasn't run, when the name is null, or when no source has that id;
     * callers treat null as "do nothing".
     */
    protected static HibernateUtil getDataBase(String databaseName) {
        if (databaseMap == null || databaseName == null) {
            return null;
        }
        return (HibernateUtil) databaseMap.get(databaseName);
    }

    /**
     * An unknown source name silently ignores the listener; removeListener below behaves the same
     * way.
     */
    public static void addListener(String databaseName, DatabaseChangedListner listner) {
        HibernateUtil data = getDataBase(databaseName);
        if (data != null) {
            data.addListner(listner);
        }
    }

    public static void removeListener(String databaseName, DatabaseChangedListner listner) {
        HibernateUtil data = getDataBase(databaseName);
        if (data != null) {
            data.removeListner(listner);
        }
    }

    /**
     * Reads databaseMap directly, so Init2 must have run first; an unknown name gives null rather
     * than an exception.
     */
    public static Session openSession(String databaseName) throws DatabaseException {
        HibernateUtil data = (HibernateUtil) databaseMap.get(databaseName);
        if (data == null) {
            return null;
        } else {
            return data.openSession();
        }
    }

    /**
     * Creates the table mapped to the given class in the given data source.
     *
     * @param databaseName String data source name
     * @param className    String mapped class name
     * @param daoClass     Class data object class
     * @throws DatabaseException
     * @throws HibernateException
     */
    public static void createTable(String databaseName, String className, Class daoClass)
            throws DatabaseException, HibernateException {
        // A blank name or a null class ends the call without touching the database.
        if (databaseName == null || databaseName.equals("")) {
            return;
        }
        if (className == null || className.equals("")) {
            return;
        }
        if (daoClass == null) {
            return;
        }
        try {
            DatabaseConfig databaseConfig = DatabaseConfig.getConfig(databaseName);
            if (databaseConfig == null) {
                return;
            }
            // Builds a fresh wrapper from the config instead of using the registered one, so the
            // mapping added here does not change the shared registry.
            HibernateUtil hibernate = new HibernateUtil(databaseConfig);

            hibernate.addClass(className, daoClass);
            hibernate.openSession();
            SchemaExport dbExport = new SchemaExport(hibernate.getConfig());
            dbExport.setDelimiter(";");
            // With these flags SchemaExport does not echo the DDL to the console and executes it
            // on the connection, using the mappings configured above.
            dbExport.create(false, true);
            return;
        } catch (Exception e) {
            // Any failure, including a failed config lookup or mapping, reaches the caller as
            // DatabaseException.
            throw new DatabaseException(e);
        }
    }

    /**
     * Returns the row count of the table mapped to the given class.
     *
     * @param databaseName String
     * @param className    String
     * @return int
     * @throws BPMException
     * @throws ClassNotFoundException
     */
    public static int checkTable(String databaseName, String className)
            throws BPMException, ClassNotFoundException {
        int num = -1;
        DatabaseConfig databaseConfig = DatabaseConfig.getConfig(databaseName);
        if (databaseConfig == null) {
            // An unknown source id fails here, before the class is loaded.
            throw new BPMException("DATABASE_NOT_EXSIT", databaseName);
        }
        HibernateUtil hibernate = null;
        Class daoClass;
        try {
            // The class must be loadable by name; ClassNotFoundException reaches the caller
            // unchanged.
            daoClass = Class.forName(className);
        } catch (ClassNotFoundException e2) {
            throw e2;
        }
        Session session;
        try {
            hibernate = new HibernateUtil(databaseConfig);
            // Again a private wrapper, so the registry is untouched; a mapping failure at this
            // step is reported as DATABASE_ERROR.
            hibernate.addClass(className, daoClass);
            session = null;
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
        try {
            session = hibernate.openSession2();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        } catch (HibernateException e) {
            // A MappingException, where the class cannot be mapped, is reported separately from
            // other connection failures.
            if (e instanceof MappingException) {
                throw new BPMException("DATABASE_MAP_ERROR");
            }
            throw new BPMException("DATABASE_ERROR");
        }
        try {
            // The class name is placed directly into the HQL, so it must be the mapped entity
            // name; for example, class a.B gives "select count(*) from a.B".
            Iterator iter = session.iterate("select count(*) from " +
                    className);
            if (iter.hasNext()) {
                // The count arrives as an Integer; a table with 3 rows gives 3, and no result row
                // counts as 0.
                num = ((Integer) iter.next()).intValue();
            } else {
                num = 0;
            }
            session.close();
            return num;
        } catch (HibernateException e) {
            try {
                session.close();
            } catch (HibernateException ex) {
            }
            // Any query failure is reported as a missing table once the session is closed, so the
            // method returns a count of zero or more or it throws.
            throw new BPMException("TABLE_NOT_EXSIT");
        }
    }

    /**
     * A blank or unregistered source name is ignored; only the shared wrapper's mapping changes.
     */
    public static void removeDaoClass(String databaseName, String className)
            throws DatabaseException {
        if (databaseName == null || databaseName.equals("")) {
            return;
        }
        HibernateUtil data = getDataBase(databaseName);
        if (data == null) {
            return;
        }
        data.removeClass(className);
    }

    /**
     * Registers the mapping class; Oracle data sources use the second class.
     *
     * @param databaseName String
     * @param className    String
     * @param daoClass     Class
     * @param daoClass2    Class
     * @throws DatabaseException
     */
    public static void addDaoClass(String databaseName, String className,
                                   Class daoClass, Class daoClass2)
            throws DatabaseException {
        if (databaseName == null || databaseName.equals("")) {
            return;
        }
        // A blank or unknown source name registers nothing; otherwise the wrapper's isOracle
        // decides which of the two classes is mapped.
        HibernateUtil data = getDataBase(databaseName);
        if (data == null) {
            return;
        } else {
            if (data.isOracle()) {
                data.addClass(className, daoClass2);
            } else {
                data.addClass(className, daoClass);
            }
        }
    }

    /**
     * Requires a registered source name, because the wrapper from getDataBase is used without a
     * null check.
     */
    public static Class getDaoClass(String databaseName, String className) {
        HibernateUtil data = getDataBase(databaseName);
        return data.getClass(className);
    }

    public DataUtil() {
    }

    /**
     * The name must be non-blank and already registered by Init2; otherwise this throws
     * BPMException with a localized message.
     */
    public DataUtil(String databaseName) throws BPMException {
        if (databaseName == null || databaseName.equals("")) {
            throw new BPMException("DATABASE_ERROR",
                    new Object[]{MessageUtil.getString("DataBase.NeedDataConnection")});
        }
        hibernate = getDataBase(databaseName);
        if (hibernate == null) {
            throw new BPMException("DATABASE_ERROR",
                    new Object[]{MessageUtil.getString("DataBase.DataConnectionNotExist",
                            databaseName)});
        }
        this.databaseName = databaseName;
    }

    /**
     * Unlike the constructor this does no validation, so an unknown name leaves hibernate null for
     * later calls.
     */
    public void setDatabase(String databaseName) {
        hibernate = getDataBase(databaseName);
        this.databaseName = databaseName;
    }

    public Class getDaoClass(String className) {
        return hibernate.getClass(className);
    }

    public void addDaoClass(String className) throws DatabaseException {
        hibernate.addClass(className);
    }

    /**
     * Each call returns a new UUID-based long; tableName does not affect the value.
     */
    public static long getTableKey(String tableName) {
        return UUIDLong.longUUID();
    }

    public Session OpenSession() throws DatabaseException {
        try {
            return hibernate.openSession();
        } catch (DatabaseException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Reuses querySession while it is connected and otherwise opens a new one; the returned Query
     * stays bound to that session, so read its results before calling endQuery.
     */
    public Query createQuery(String condition) throws DatabaseException {
        if (querySession == null || !querySession.isConnected()) {
            querySession = hibernate.openSession();
        }
        try {
            Query query = querySession.createQuery(condition);
            // Makes Hibernate refresh the query cache region instead of serving cached results.
            query.setForceCacheRefresh(true);
            return query;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * querySession keeps its reference after closing, so createQuery decides whether to reopen by
     * checking isConnected.
     */
    public void endQuery() throws DatabaseException {
        try {
            if (querySession != null) {
                querySession.clear();
                querySession.flush();
                querySession.close();
            }
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }


    /**
     * Stores the new transaction in the field; the caller owns the returned session and must close
     * it, and must finish the transaction through endTransaction on this same instance.
     */
    public Session BeginSession() throws DatabaseException {
        Session session = hibernate.openSession();
        try {
            transaction = session.beginTransaction();
            return session;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Commits when commit is true and rolls back otherwise; if no transaction was started, the
     * null dereference is caught and rethrown as DatabaseException.
     */
    public void endTransaction(boolean commit) throws DatabaseException {
        try {
            if (commit) {
                transaction.commit();
            }
            if (!commit) {
                transaction.rollback();
            }
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Lets a caller install a transaction for endTransaction to finish.
     */
    public void setTransaction(Transaction t) {
        transaction = t;
    }

    /**
     * Vendor classes and methods are cached here after the first reflective lookup; resolving them
     * by name means the code has no compile-time dependency on the driver jars.
     */
    private static Class OracleClass = null;
    private static Method blobOutputStreamMethod = null;
    private static Class OracleThinBlobClass = null;
    private static Method thinBlobOutputStreamMethod = null;


    /**
     * Takes a binary output stream from either oracle.sql.BLOB or the WebLogic thin blob class,
     * then writes the Java serialization of object to it; a blob of neither type makes invoke
     * fail, and the call returns without writing.
     */
    public static void writeBlob(Blob blob, Object object) throws IOException, SQLException {
        OutputStream out = null;
        ByteArrayOutputStream bytes = null;
        try {
            // The vendor blob classes are looked up reflectively; without them nothing is written
            if (OracleClass == null) {
                OracleClass = Class.forName("oracle.sql.BLOB");
            }
            if (blobOutputStreamMethod == null) {
                blobOutputStreamMethod = OracleClass.getMethod("getBinaryOutputStream", null);
            }
            if (OracleClass.isInstance(blob)) {
                out = (OutputStream) blobOutputStreamMethod.invoke(blob, null);
            } else {
                if (OracleThinBlobClass == null) {
                    OracleThinBlobClass = Class.forName("weblogic.jdbc.vendor.oracle.OracleThinBlob");
                }
                if (thinBlobOutputStreamMethod == null) {
                    thinBlobOutputStreamMethod = OracleThinBlobClass.getMethod("getBinaryOutputStream", null);
                }
                out = (OutputStream) thinBlobOutputStreamMethod.invoke(blob, null);
            }

        } catch (ClassNotFoundException e) {
            return;
        } catch (SecurityException e) {
            return;
        } catch (NoSuchMethodException e) {
            return;
        } catch (IllegalArgumentException e) {
            return;
        } catch (IllegalAccessException e) {
            return;
        } catch (InvocationTargetException e) {
            return;
        }
        // object must be Serializable; the full ObjectOutputStream encoding, header included, is
        // the form that _fillData reads back.
        bytes = createByte(object);
        out.write(bytes.toByteArray());
        out.flush();
        out.close();
        bytes.close();
    }

    /**
     * Reads back a Map written by writeBlob; only oracle.sql.BLOB instances are read, and any
     * other blob, a null blob or a missing driver class gives null.
     */
    public static Map _fillData(Blob blob)
            throws IOException, SQLException {
        InputStream fin = null;
        ObjectInputStream objectinput = null;
        Map map = null;
        try {
            if (OracleClass == null) {
                OracleClass = Class.forName("oracle.sql.BLOB");
            }
            if (!OracleClass.isInstance(blob)) {
                return map;
            }
            if (blob != null) {
                fin = blob.getBinaryStream();
                objectinput = new ObjectInputStream(fin);
                // The stored object must be a Map or a ClassCastException propagates; a
                // ClassNotFoundException from readObject, for content whose classes cannot be
                // loaded, lands in the catch below and gives null.
                map = (Map) objectinput.readObject();
                fin.close();
                objectinput.close();
                return map;
            } else {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Closing the ObjectOutputStream flushes its buffered data into out before out is returned; an
     * IOException, such as NotSerializableException for a non-serializable object, gives null.
     */
    public static ByteArrayOutputStream createByte(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(object);
            objectOut.close();
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    public Object newDAOInstance(String className) {
        return hibernate.newDAOInstance(className);
    }

    /**
     * Saves this instance itself, so it applies when a subclass is a mapped entity; the commit
     * flushes the session, and finally always closes it.
     */
    public void add() throws DatabaseException {
        Session session = null;
        try {
            session = this.BeginSession();
            session.save(this);
            this.endTransaction(true);
        } catch (Exception e) {
            // If endTransaction throws during rollback, that exception replaces the original one.
            this.endTransaction(false);
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reattaches newObject to a new session; the explicit flush sends the SQL before the commit.
     */
    public void update(Object newObject) throws DatabaseException {
        Session session = null;
        try {
            session = this.BeginSession();
            session.update(newObject);
            session.flush();
            this.endTransaction(true);
        } catch (Exception e) {
            this.endTransaction(false);
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same pattern as add(), but saves the given object and flushes before committing.
     */
    public void add(Object object) throws DatabaseException {
        Session session = null;
        try {
            session = this.BeginSession();
            session.save(object);
            session.flush();
            this.endTransaction(true);
        } catch (Exception e) {
            this.endTransaction(false);
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only HibernateException triggers a rollback here, whereas add and update catch every
     * Exception.
     */
    public void delete() throws DatabaseException {
        Session session = null;
        try {
            session = this.BeginSession();
            session.delete(this);
            session.flush();
            this.endTransaction(true);
        } catch (HibernateException e) {
            this.endTransaction(false);
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void delete(Object object) throws DatabaseException {
        Session session = null;
        try {
            session = this.BeginSession();
            session.delete(object);
            session.flush();
            this.endTransaction(true);
        } catch (HibernateException e) {
            this.endTransaction(false);
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes every object matched by the HQL and returns how many; a query matching 3 objects
     * returns 3.
     */
    public int delete(String queryStr) throws DatabaseException {
        Session session = null;
        try {
            session = this.BeginSession();
            int num = session.delete(queryStr);
            session.flush();
            this.endTransaction(true);
            return num;
        } catch (HibernateException e) {
            this.endTransaction(false);
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same as above, binding positional parameters from values and types pairwise by index.
     */
    public int delete(String queryStr, Object[] values, Type[] types) throws DatabaseException {
        Session session = null;
        try {
            session = this.BeginSession();
            int num = session.delete(queryStr, values, types);
            session.flush();
            this.endTransaction(true);
            return num;
        } catch (HibernateException e) {
            this.endTransaction(false);
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs without a transaction, and ObjectNotFoundException raised by load becomes null; the
     * session is closed before returning, so the caller gets a detached object.
     */
    @SuppressWarnings("unchecked")
    public Object load(Serializable key, Class className) throws DatabaseException {
        Object dao = null;
        Session session = null;
        try {
            session = this.OpenSession();
            dao = session.load(className, key);
            return dao;
        } catch (ObjectNotFoundException e) {
            return null;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
