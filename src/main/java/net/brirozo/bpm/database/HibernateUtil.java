/*
 * Builds and caches a Hibernate SessionFactory from a DatabaseConfig and a registry of mapped
 * classes keyed by name. InitConfig turns the config into Hibernate properties on a fresh
 * Configuration. addClass registers a class and discards the current factory, so the next
 * openSession or openSession2 rebuilds the configuration, adds every registered class and builds a
 * new factory. Registered listeners are notified on each configuration rebuild. Callers can also
 * instantiate registered classes by name, test connectivity, and ask whether the dialect is
 * Oracle.
 */
package net.brirozo.bpm.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.MappingException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

public class HibernateUtil {
    private SessionFactory sessionFactory;
    private Configuration config;
    /**
     * Registered mapped classes keyed by name; every value is added to the configuration whenever
     * the factory is rebuilt.
     */
    private Map daoClassMap = new HashMap();
    /**
     * Set by InitConfig, true only for the exact Oracle9Dialect or OracleDialect class names.
     */
    private boolean isOracle;
    private DatabaseConfig dataconfig;
    /**
     * Listeners called at the end of every InitConfig; addListner rejects duplicates.
     */
    private List changedListner;

    /**
     * 连接池参数 c3p0 最小连接池个数 : 5
     */
    private String c3p0_min_size = "5";

    /**
     * 连接池参数 c3p0 最大连接池个数 : 20
     */
    private String c3p0_max_size = "20";

    /**
     * 连接池参数 c3p0 连接的空闲时间 : 1800  秒
     */
    private String c3p0_timeout = "1800";

    /**
     * 连接池参数 c3p0 检测连接是否有效的间隔   : 360  秒
     * 最好小于连接池超时"c3p0_timeout"
     */
    private String c3p0_idle_test_period = "360";

    /**
     * 连接池参数 c3p0 缓存的statement个数 : 5
     */
    private String c3p0_max_statements = "5";

    /**
     * The listener list is created before InitConfig runs, so the first configuration notifies
     * nobody; the factory itself is built lazily on the first openSession.
     */
    public HibernateUtil(DatabaseConfig dataconfig) throws DatabaseException {
        this.dataconfig = dataconfig;
        changedListner = new ArrayList();
        sessionFactory = null;
        InitConfig();
    }

    public void addListner(DatabaseChangedListner listner) {
        if (!changedListner.contains(listner)) {
            changedListner.add(listner);
        }
    }

    public void removeListner(DatabaseChangedListner listner) {
        changedListner.remove(listner);
    }

    /**
     * Replaces config with a new Configuration each time, so properties from an earlier call never
     * carry over; an unknown connection type throws before any further settings are applied.
     */
    private void InitConfig() throws DatabaseException {
        config = new Configuration();

        // In direct mode Hibernate opens its own JDBC connections, pooled with the c3p0 values
        // above; in datasource mode only the datasource name is set and no pool settings are
        // added.
        if (dataconfig.getType().equals("direct")) {
            setProperty("hibernate.connection.url", dataconfig.getConnection_url());
            setProperty("hibernate.connection.driver_class", dataconfig.getDriver_class());
            setProperty("hibernate.connection.username", dataconfig.getUsername());
            setProperty("hibernate.connection.password", dataconfig.getPassword());
            setProperty("hibernate.c3p0.min_size", c3p0_min_size);
            setProperty("hibernate.c3p0.max_size", c3p0_max_size);
            setProperty("hibernate.c3p0.timeout", c3p0_timeout);
            setProperty("hibernate.c3p0.idle_test_period", c3p0_idle_test_period);
            setProperty("hibernate.c3p0.max_statements", c3p0_max_statements);
        } else if (dataconfig.getType().equals("datasource")) {
            setProperty("hibernate.connection.datasource", dataconfig.getDatasource());
        } else {
            throw new DatabaseException(" Config Error : Need Data Connection Type.");
        }

        if (dataconfig.getAppserver() != null && !dataconfig.getAppserver().equals("")) {
            // An appserver value such as JBoss becomes
            // net.sf.hibernate.transaction.JBossTransactionManagerLookup.
            setProperty("hibernate.transaction.manager_lookup_class", "net.sf.hibernate.transaction." + dataconfig.getAppserver() + "TransactionManagerLookup");
        }

        // The match on JTA is case-sensitive, and the UserTransaction name is set only when both
        // values are present.
        if (dataconfig.getJta_UserTransaction() != null && dataconfig.getTransaction_type() != null && dataconfig.getTransaction_type().equals("JTA")) {
            setProperty("jta.UserTransaction", dataconfig.getJta_UserTransaction());
        }

        if (dataconfig.getDebug() != null && dataconfig.getDebug().equalsIgnoreCase("true")) {
            setProperty("hibernate.show_sql", "true");
        } else {
            setProperty("hibernate.show_sql", "false");
        }
        setProperty("hibernate.use_outer_join", "false");
        setProperty("hibernate.cache.use_query_cache", "false");
        // A null or empty batch size is skipped by setProperty, leaving Hibernate's own default.
        setProperty("hibernate.jdbc.batch_size", dataconfig.getBatchSize());
        // A dialect of Oracle9 gives net.sf.hibernate.dialect.Oracle9Dialect, which the check
        // below turns into isOracle being true.
        setProperty("hibernate.dialect", "net.sf.hibernate.dialect." + dataconfig.getDialect() + "Dialect");
        if (dataconfig.getTransaction_type() != null) {
            // A transaction type of JTA yields net.sf.hibernate.transaction.JTATransactionFactory.
            setProperty("hibernate.transaction.factory_class", "net.sf.hibernate.transaction." + dataconfig.getTransaction_type() + "TransactionFactory");
        }
        if (config.getProperty("hibernate.dialect").equals("net.sf.hibernate.dialect.Oracle9Dialect")
                || config.getProperty("hibernate.dialect").equals("net.sf.hibernate.dialect.OracleDialect")) {
            isOracle = true;
        } else {
            isOracle = false;
        }

        // Listeners run after every property is set, so through getConfig they see the finished
        // configuration.
        for (int i = 0; i < changedListner.size(); i++) {
            DatabaseChangedListner listener = (DatabaseChangedListner) changedListner.get(i);
            listener.changedNotify();
        }

    }

    private void setProperty(String id, String value) {
        // Null or empty values are ignored so optional settings fall back to Hibernate defaults
        // instead of being set blank.
        if (value == null || value.equals("")) return;
        config.setProperty(id, value);
    }

    /**
     * Removes the name from the set used in later rebuilds; the current factory is left as it is.
     */
    public synchronized void removeClass(String className) {
        daoClassMap.remove(className);
    }

    /**
     * A name already registered or a null class returns without touching the factory; otherwise
     * the old factory is closed to release its pool, and nulling it forces the next openSession to
     * rebuild including the new class.
     */
    public synchronized void addClass(String className, Class daoClass) throws DatabaseException {
        if (daoClassMap.get(className) != null) return;
        if (daoClass == null) return;
        // 丢弃旧的SessionFactory前关闭它, 释放它的连接池
        if (sessionFactory != null) {
            try {
                sessionFactory.close();
            } catch (HibernateException e) {
                e.printStackTrace();
            }
        }
        sessionFactory = null;
        daoClassMap.put(className, daoClass);
    }

    /**
     * Loads the class by name; the factory is discarded before loading, so a
     * ClassNotFoundException still forces a rebuild without adding anything.
     */
    public synchronized void addClass(String className) throws DatabaseException {
        if (daoClassMap.get(className) != null) return;
        // 丢弃旧的SessionFactory前关闭它, 释放它的连接池
        if (sessionFactory != null) {
            try {
                sessionFactory.close();
            } catch (HibernateException e) {
                e.printStackTrace();
            }
        }
        sessionFactory = null;
        Class myClass = null;
        try {
            myClass = Class.forName(className);
            daoClassMap.put(className, myClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage());
        }
    }

    /**
     * Returns null for a name never registered.
     */
    public Class getClass(String className) {
        return (Class) daoClassMap.get(className);
    }

    /**
     * The rebuild runs only while sessionFactory is null, that is on first use or after addClass;
     * a class whose mapping fails is printed and skipped so the rest are still mapped, and other
     * Hibernate failures are rethrown as DatabaseException.
     */
    public synchronized Session openSession() throws DatabaseException {
        try {
            if (sessionFactory == null) {
                synchronized (this) {
                    Iterator iter = daoClassMap.values().iterator();
                    // InitConfig must run before the loop because it creates the Configuration the
                    // classes are added to.
                    InitConfig();
                    while (iter.hasNext()) {
                        try {
                            config.addClass((Class) iter.next());
                        } catch (MappingException e) {
                            e.printStackTrace();
                        }
                    }
                    sessionFactory = config.buildSessionFactory();
                }
            }
            return sessionFactory.openSession();
        } catch (HibernateException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage());
        }
    }

    /**
     * Same rebuild as openSession, but a MappingException or any other HibernateException reaches
     * the caller instead of being printed or wrapped.
     */
    public synchronized Session openSession2() throws DatabaseException, HibernateException {
        if (sessionFactory == null) {
            synchronized (this) {
                Iterator iter = daoClassMap.values().iterator();
                InitConfig();
                while (iter.hasNext()) {

                    config.addClass((Class) iter.next());
                }
                sessionFactory = config.buildSessionFactory();
            }
        }
        return sessionFactory.openSession();
    }

    public boolean isOracle() {
        return isOracle;
    }

    /**
     * An unregistered name gives a null class, whose dereference is caught like any instantiation
     * failure, so the result is null rather than an exception.
     */
    public Object newDAOInstance(String ClassName) {
        try {
            Class daoClass = (Class) daoClassMap.get(ClassName);
            return daoClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Opening a session builds the factory if needed, so this exercises both the mappings and
     * connectivity; the session's JDBC connection is then closed if still open.
     */
    public void test() throws DatabaseException {
        Session session = null;
        try {
            session = openSession();
            Connection con = session.connection();
            if (con != null) {
                try {
                    if (!con.isClosed()) {
                        con.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } catch (HibernateException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getMessage());
        }

    }

    /**
     * @return Returns the dataconfig.
     */
    public DatabaseConfig getDataconfig() {
        return dataconfig;
    }

    /**
     * @return Returns the config.
     */
    public Configuration getConfig() {
        return config;
    }


}
