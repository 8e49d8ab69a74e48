/*
 * Holds one data source's connection settings as a bean, plus a static list of all of them, read
 * from and written to an XML file through XStream. Init reads the file, creating it if absent,
 * expands system property placeholders and sets the list. getConfig, add, updateDomain and remove
 * work on that list, and each change rewrites the whole file and reinitialises the engine through
 * WAPIFactory. The path kept by Init is where save writes, so Init must run before any change, and
 * the instance method init passes the file to DataUtil.Init2, which calls Init and registers a
 * wrapper per entry.
 */
package net.brirozo.bpm.database;

import com.rentedex.v3x.common.constants.SystemProperties;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.util.DataConfig;

public class DatabaseConfig implements DataConfig {
    /**
     * XStream maps fields to XML elements by name, so renaming a field changes the stored file
     * format.
     */
    String id;
    String type;
    String datasource;
    String connection_url;
    String driver_class;
    String username;
    String password;
    String dialect;
    String transaction_type;
    String jta_UserTransaction;
    String Appserver;
    String debug;

    /**
     * A null or empty value falls back to "20": "" returns "20", and "50" returns "50".
     */
    public String getBatchSize() {
        return batchSize == null || "".equals(batchSize) ? "20" : batchSize;
    }

    public void setBatchSize(String batchSize) {
        this.batchSize = batchSize;
    }

    String batchSize = "20";

    /**
     * Possible values of type; the constructor starts each new instance as TYPE_DIRECT.
     */
    public final static String TYPE_DIRECT = "direct";
    public final static String TYPE_DATASOURCE = "datasource";

    public DatabaseConfig() {
        type = TYPE_DIRECT;
    }

    public String toString() {
        return id;
    }

    /**
     * Shared list of all configs; it is null until Init reads a non-empty file or setDatabaseList
     * runs, and getConfig turns null into an empty list.
     */
    private static List databaseList;
    /**
     * Path remembered by Init; save writes here.
     */
    private static String config_file;

    /**
     * Reads the configuration file and loads the data source configurations.
     *
     * @param configfile
     * @throws DatabaseException
     */
    public static synchronized void Init(String configfile) throws DatabaseException {
        FileInputStream fis = null;
        try {
            // The path is stored before anything can fail, so save targets it even if parsing
            // fails later.
            config_file = configfile;
            File file = new File(configfile);
            if (!file.exists()) {
                // A missing file is created empty, which then makes Init return without setting
                // the list.
                file.createNewFile();
            }
            fis = new FileInputStream(configfile);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader stdin = new BufferedReader(isr);
            String str = stdin.readLine();
            String xmlstring = "";
            while (str != null) {
                // Lines are joined with no separator, so line breaks in the file are dropped,
                // including any inside text values.
                xmlstring = xmlstring + str;
                str = stdin.readLine();
            }
            fis.close();
            // An empty or whitespace-only file leaves databaseList unchanged, for example null on
            // first start.
            if (xmlstring.trim().equals("")) {
                return;
            }
            XStream xstream = initXStream();
            // Placeholders in the XML text are filled from the system properties before parsing.
            xmlstring = SystemProperties.interpolateHelper(xmlstring, SystemProperties.getInstance().getAllProperties());
            // The database_config root becomes an ArrayList and each database element becomes a
            // DatabaseConfig, following the aliases set in initXStream.
            databaseList = (ArrayList) xstream.fromXML(xmlstring);
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed, but only the message is carried into the
            // DatabaseException.
            throw new DatabaseException(e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public String getAppserver() {
        return Appserver;
    }

    public String getConnection_url() {
        return connection_url;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getDialect() {
        return dialect;
    }

    public String getDriver_class() {
        return driver_class;
    }

    public String getId() {
        return id;
    }

    public String getJta_UserTransaction() {
        return jta_UserTransaction;
    }

    public String getPassword() {
        return password;
    }

    public String getTransaction_type() {
        return transaction_type;
    }

    public String getUsername() {
        return username;
    }

    public void setAppserver(String string) {
        Appserver = string;
    }

    public void setConnection_url(String string) {
        connection_url = string;
    }

    public void setDatasource(String string) {
        datasource = string;
    }

    public void setDialect(String string) {
        dialect = string;
    }

    public void setDriver_class(String string) {
        driver_class = string;
    }

    public void setId(String string) {
        id = string;
    }

    public void setJta_UserTransaction(String string) {
        jta_UserTransaction = string;
    }

    public void setPassword(String string) {
        password = string;
    }

    public void setTransaction_type(String string) {
        transaction_type = string;
    }

    public void setUsername(String string) {
        username = string;
    }

    public static List getDatabaseList() {
        return databaseList;
    }

    /**
     * Returns the ids in list order; gives an empty list, never null.
     */
    public static List getDatabaseStrList() {
        List list = new ArrayList();
        if (databaseList != null) {
            for (int i = 0; i < databaseList.size(); i++) {
                DatabaseConfig config = (DatabaseConfig) databaseList.get(i);
                list.add(config.getId());
            }
            return list;
        } else {
            return list;
        }
    }

    /**
     * Replaces the list without saving the file.
     */
    public static void setDatabaseList(List databaseList) {
        DatabaseConfig.databaseList = databaseList;
    }

    public String getType() {
        return type;
    }

    public void setType(String string) {
        type = string;
    }

    /**
     * Returns the data source configuration with the given id, or null.
     *
     * @param domain
     * @return
     */
    public static DatabaseConfig getConfig(String domain) {
        // A null id gives null; otherwise a linear search returns the first entry whose id
        // matches.
        if (domain == null) {
            return null;
        }
        if (databaseList == null) {
            databaseList = new ArrayList();
        }
        for (int i = 0; i < databaseList.size(); i++) {
            DatabaseConfig config = (DatabaseConfig) databaseList.get(i);
            if (config.getId().equals(domain)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Lists of dialect, app server and transaction type names, filled once in the static block
     * below; the references are final but the lists can still change.
     */
    public final static List DialectList = new ArrayList();
    public final static List AppServerList = new ArrayList();
    public final static List TransactionTypeList = new ArrayList();

    static {
        DialectList.add(new String("DB2"));
        DialectList.add(new String("MySQL"));
        DialectList.add(new String("Oracle"));
        DialectList.add(new String("Oracle9"));
        DialectList.add(new String("Sybase"));
        DialectList.add(new String("SybaseAnywhere"));
        DialectList.add(new String("HSQL"));
        DialectList.add(new String("SQLServer"));
        AppServerList.add(new String("JBoss"));
        AppServerList.add(new String("Weblogic"));
        AppServerList.add(new String("WebSphere"));
        AppServerList.add(new String("Resin"));
        TransactionTypeList.add(new String("JTA"));
        TransactionTypeList.add(new String("JDBC"));
    }

    /**
     * Replaces the configuration with the given id and saves the file.
     *
     * @param domain
     */
    public static boolean updateDomain(String domain, DatabaseConfig newConfig) {
        // The entry is removed and newConfig is appended, so it moves to the end of the list and
        // keeps its own id, not domain.
        DatabaseConfig config = getConfig(domain);
        if (config == null) {
            return false;
        } else {
            databaseList.remove(config);
            databaseList.add(newConfig);
            save();
            return true;
        }
    }

    /**
     * Adds a new data source configuration; a null id gets a generated name.
     *
     * @param id
     * @param newConfig
     * @return the id used, or null if it already exists
     */
    public static String add(String id, DatabaseConfig newConfig) {
        // With Database_1 and Database_2 taken, a null id becomes Database_3; an id already in use
        // returns null and leaves the list and the file unchanged.
        if (id == null) {
            id = getUnifyName();
        }
        DatabaseConfig config = getConfig(id);
        if (config != null) {
            return null;
        }
        newConfig.setId(id);
        databaseList.add(newConfig);
        save();
        return id;
    }

    /**
     * Counts up from 1 and returns the first Database_N that no config uses.
     */
    private static String getUnifyName() {
        String name = "Database_";
        int i = 1;
        while (true) {
            String newName = name + new Integer(i);
            if (getConfig(newName) == null) {
                return newName;
            }
            i++;
        }
    }

    /**
     * Removes the configuration with the given id and saves the file.
     *
     * @param domain
     */
    public static void remove(String domain) {
        // Removes only the first match and saves; an unknown id leaves the file untouched.
        if (domain == null || databaseList == null) {
            return;
        }
        for (int i = 0; i < databaseList.size(); i++) {
            DatabaseConfig config = (DatabaseConfig) databaseList.get(i);
            if (config.getId().equals(domain)) {
                databaseList.remove(i);
                save();
                return;
            }
        }
    }

    /**
     * Rewrites the whole file from the list in UTF-8, then reinitialises the engine so it follows
     * the change; errors are printed and not reported to the caller.
     */
    private static void save() {
        try {
            FileOutputStream file = new FileOutputStream(config_file);
            XStream xstream = initXStream();
            String xml = xstream.toXML(databaseList);
            file.write(xml.getBytes("UTF-8"));
            file.close();
            WAPIFactory.initEngine(null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BPMException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same aliases serve Init and save, so the file round-trips.
     */
    private static XStream initXStream() {
        XStream xstream = new XStream();
        xstream.alias("database_config", ArrayList.class);
        xstream.alias("database", DatabaseConfig.class);
        return xstream;
    }

    /**
     * DatabaseException from registration becomes a BPMException that does not carry the cause.
     */
    public void init(String file) throws BPMException {
        try {
            DataUtil.Init2(file);
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }

    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String string) {
        debug = string;
    }

}
