/*
 * Loads and persists the engine configuration, a singleton that XStream reads from engine.config
 * in the engine home directory, along with the domain entries it holds. init resolves the home
 * through getEngineHome, configures log4j from log.config, reads license.xml into static fields
 * while version is still null, reads engine.config (creating it if absent), and then rebuilds
 * configMap from the domains list. The domain mutators change the in-memory singleton, call save
 * to rewrite engine.config and then call WAPIFactory.initEngine("engine"). The static mutators use
 * engine_config directly, so one of the getters or Init must have loaded it first.
 */
package net.brirozo.bpm.util;

import com.rentedex.v3x.common.SystemEnvironment;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * Brirozo 引擎的配置文件内容描述类,其中保存了引擎需要用到的一些参数
 */
public class EngineConfig {

    private static final Log log = LogFactory.getLog(EngineConfig.class);
    /**
     * Lazily created singleton; it stays null when the home is unset or the first load fails,
     * which is why the static accessors check it again after calling init.
     */
    private static EngineConfig engine_config;
    /**
     * Transient, so XStream neither writes nor reads it; init rebuilds this id-to-DomainConfig
     * index after each load.
     */
    private transient Map configMap;

    /**
     * Persisted list of DomainConfig; configMap indexes the same objects by id, so changing an
     * object through either one changes both.
     */
    ArrayList domains;
    String admin;
    String password;
    String locale;
    String classRootDir;
    /**
     * Kept as a string flag and returned unchanged by getSaveDataMapToHistory.
     */
    String saveDataMapToHistory = "false";

    /**
     * Private; instances come from XStream deserialization, plus the throwaway instance in
     * getClassPath.
     */
    private EngineConfig() {
    }

    /**
     * Runs init on first use and returns null if loading did not succeed.
     */
    public static EngineConfig getEngineConfig() {
        if (engine_config == null) init();
        return engine_config;
    }

    public String getAdmin() {
        return admin;
    }

    /**
     * Both arguments must be non-null and equal, case-sensitively, to the stored admin and
     * password; if either stored value is null, every check fails.
     */
    public boolean checkAdmin(String admin, String password) {
        if (password == null || admin == null) return false;
        if (!admin.equals(this.admin)) {
            return false;
        }
        return password.equals(this.password);
    }

    /**
     * 修改管理员的口令
     * 
     * @param admin
     *        管理员用户名
     * @param oldpassword
     *        原来的口令
     * @param newPassword
     *        新的口令
     * @return 表示是否修改成功
     * @throws BPMException
     */
    public boolean changeAdminPassword(String admin, String oldpassword, String newPassword) throws BPMException {
        // On a wrong old password nothing changes and no file is written.
        if (!checkAdmin(admin, oldpassword)) {
            return false;
        }
        this.password = newPassword;
        // save writes the static singleton, so the new password reaches disk only when this object
        // is that singleton, as returned by getEngineConfig.
        EngineConfig.save();
        return true;
    }

    /**
     * Returns null when loading failed or when no domain has this id.
     */
    public static DomainConfig getConfig(String domain) {
        if (engine_config == null) init();
        if (engine_config == null) {
            return null;
        }
        if (engine_config.configMap == null) init();
        return (DomainConfig) engine_config.configMap.get(domain);
    }

    /**
     * Static license values filled by printLicense; XStream skips static fields, so they are never
     * written to engine.config.
     */
    private static String version;
    private static String dealDate;
    private static String customer;
    private static String userNumber;

    /**
     * Reads the whole file as UTF-8, joining lines without their line breaks, and closes it. The
     * content must be an XStream-serialized HashMap; the string values under four fixed keys are
     * copied into static fields, and missing keys leave nulls.
     */
    private static void printLicense(FileInputStream file) throws IOException {
        String xmlstring = "";
        InputStreamReader isr = new InputStreamReader(file, "UTF-8");
        BufferedReader stdin = new BufferedReader(isr);

        String str = stdin.readLine();
        while (str != null) {
            xmlstring = xmlstring + str;
            str = stdin.readLine();
        }
        file.close();

        XStream xstream = new XStream();
        HashMap map = (HashMap) xstream.fromXML(xmlstring);
        version = (String) map.get("6");
        dealDate = (String) map.get("3");
        customer = (String) map.get("4");
        userNumber = (String) map.get("0");
    }

    /**
     * 读取配置文件,设置引擎内部保存的参数
     */
    private static void init() {
        try {
            String brirozo_home = getEngineHome();
            // Without a home nothing can be located, so engine_config keeps its current value
            // (null on the first call).
            if (brirozo_home == null) {
                System.err.println("  ENGINE_HOME not Set !!! ");
                // 如果没有设置Home就不能执行下面的命令,会有错误
                return;
            }
            PropertyConfigurator.configure(brirozo_home + File.separatorChar + "log.config");
            FileInputStream file = new FileInputStream(brirozo_home + File.separatorChar + "license.xml");
            // The license is parsed only while version is null, so after a successful read, later
            // reloads skip it.
            if (version == null) printLicense(file);
            File configFile = new File(brirozo_home + File.separatorChar + "engine.config");
            // Creates an empty engine.config if there is none, so opening it below does not fail
            // just because it is missing.
            if (!configFile.exists()) configFile.createNewFile();
            file = new FileInputStream(brirozo_home + File.separatorChar + "engine.config");
            InputStreamReader isr = new InputStreamReader(file, "UTF-8");
            BufferedReader stdin = new BufferedReader(isr);
            XStream xstream = EngineConfig.initXStream();
            // The root element must resolve to EngineConfig through the engine_config alias; if
            // parsing throws, the assignment never happens and the previous singleton stays.
            engine_config = (EngineConfig) xstream.fromXML(stdin);
            file.close();
            // A fresh index is built on every load because configMap is transient.
            engine_config.configMap = new HashMap();
            if (engine_config.domains == null) {
                return;
            }
            for (int i = 0; i < engine_config.domains.size(); i++) {
                DomainConfig config = (DomainConfig) engine_config.domains.get(i);
                // Keyed by DomainConfig.id; if two entries share an id, the later one wins in the
                // map while both stay in the list.
                engine_config.configMap.put(config.id, config);
            }
        } catch (Exception e) {
            // Failures are only printed; callers then see a null or unchanged singleton.
            e.printStackTrace();
        }
    }

    /**
     * 构造一个配置的XStream
     */
    private static XStream initXStream() {
        // Load and save both use these aliases, so the XML element names stay the same in both
        // directions.
        XStream xstream = new XStream();
        xstream.alias("engine_config", EngineConfig.class);
        xstream.alias("domains", ArrayList.class);
        xstream.alias("domain", DomainConfig.class);
        xstream.alias("processTypeTree", ObjectTypeTree.class);
        xstream.alias("processType", ObjectType.class);
        return xstream;
    }

    /**
     * 保存引擎的配置文件,保存需要一个配置文件类EngineConfig在内存中的映射
     */
    public static void save() throws BPMException {
        // Overwrites engine.config with the full singleton as UTF-8 XML; I/O failures are rethrown
        // as BPMException("IO_ERROR").
        try {
            String brirozo_home = getEngineHome();
            FileOutputStream file = new FileOutputStream(brirozo_home + File.separatorChar + "engine.config");
            XStream xstream = initXStream();
            String xml = xstream.toXML(engine_config);
            file.write(xml.getBytes("UTF-8"));
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new BPMException("IO_ERROR");
        }
    }

    /**
     * 获得域的列表,也就是管理界面的域列表
     * 
     * @return
     */
    public static List getDomainList() {
        if (engine_config == null) init();
        if (engine_config == null) {
            return null;
        }
        // Returns the live list, not a copy, so changes made by callers alter the configuration
        // directly.
        return engine_config.domains;
    }

    /**
     * Cached after the first resolution and never reset; Brirozo_Jar_Path is null until
     * getEngineHome has run.
     */
    private static String Engine_Home = null;
    private static String Brirozo_Jar_Path = null;

    /**
     * Derives the directory that holds this class from its classloader resource URL. For a jar:
     * "file:/opt/app/lib/bpm.jar!/net/brirozo/bpm/util/EngineConfig.class" becomes
     * "file:/opt/app/lib/bpm.jar!/", then "file:/opt/app/lib/bpm.ja", then "file:/opt/app/lib"
     * after the last '/', and finally "/opt/app/lib". For a directory, "/opt/app/classes/" becomes
     * "/opt/app/classes".
     */
    private static String getClassPath() {

        String classPath = null;
        EngineConfig config = new EngineConfig();
        ClassLoader classloader = config.getClass().getClassLoader();

        String classStr = "net/brirozo/bpm/util/EngineConfig.class";
        URL url = classloader.getResource(classStr);
        if (url != null) {
            String filePath = url.getFile();
            classPath = filePath.substring(0, filePath.length() - classStr.length());
            if (classPath.endsWith("jar!/")) {
                // Dropping three characters removes "!/" plus the last letter of the jar name;
                // cutting at the last '/' then removes the rest of the jar file name.
                classPath = classPath.substring(0, classPath.length() - 3);
                classPath = classPath.substring(0, classPath.lastIndexOf("/"));
            }

            if (classPath.substring(0, 5).equals("file:")) {
                classPath = classPath.substring(5);
            }
            // Drops a leading backslash left in front of a Windows drive path.
            if (classPath.charAt(0) == '\\') {
                classPath = classPath.substring(1);
            }

            int endIndex = classPath.length() - 1;
            // Trims one trailing separator so callers can append File.separatorChar themselves.
            if (classPath.charAt(endIndex) == '/' || classPath.charAt(endIndex) == '\\') {
                classPath = classPath.substring(0, endIndex);
            }

        }
        return classPath;
    }

    /**
     * 得到引擎的home目录,就是承载引擎配置文件和域的所有文件的home目录
     */
    public static String getEngineHome() throws BPMException {
        // Returns the cached value, so the home and jar path are resolved only once per class
        // load.
        if (Engine_Home != null) {
            return Engine_Home;
        }
        String envPath = SystemEnvironment.getA8ApplicationFolder();
        // The home is built as the application folder from SystemEnvironment plus
        // WEB-INF/lib/engine_home.
        String brirozo_home = envPath+File.separatorChar+"WEB-INF"+File.separatorChar+"lib"+File.separatorChar+"engine_home";
        // Also records the class location, which getClassRootDir uses as its fallback.
        Brirozo_Jar_Path = getClassPath();
        // 未得到路径时使用jar包所在目录下的engine_home目录
        if (brirozo_home == null || brirozo_home.equals("")) {
            brirozo_home = null;
            if (Brirozo_Jar_Path != null) {
                char firstChar = Brirozo_Jar_Path.charAt(0);
                char threeChar = Brirozo_Jar_Path.charAt(2);
                if (firstChar == File.separatorChar && threeChar == ':') {
                    // win32
                    Brirozo_Jar_Path = Brirozo_Jar_Path.substring(1);
                }
                brirozo_home = Brirozo_Jar_Path + File.separatorChar + "engine_home";
            }
            if (brirozo_home == null) {
                System.err.println("---------------- Brirozo config error: need to set ENGINE_HOME!");
                return null;
            }
        }

        char lastChar = brirozo_home.charAt(brirozo_home.length() - 1);
        if (lastChar == '/' || lastChar == '\\') {
            // Trims a trailing separator before caching, so joined paths never contain a doubled
            // separator.
            Engine_Home = brirozo_home.substring(0, brirozo_home.length() - 1);
        } else Engine_Home = brirozo_home;
        log.info("Brirozo ENGINE_HOME: " + Engine_Home);
        log.info("Brirozo BRIROZO_JAR_PATH: " + Brirozo_Jar_Path);
        return Engine_Home;
    }

    /**
     * 删除指定域,同时删除磁盘的文件
     * 
     * @param domain
     *        需要删除的域名
     */
    public static void removeDomain(String domain) throws BPMException {
        // Removes only the first list entry with this id, then the map entry, then saves before
        // deleting the domain directory tree. An id that is not in the list still leads to a save
        // and to deleting any directory of that name under the home.
        for (int i = 0; i < engine_config.domains.size(); i++) {
            DomainConfig config = (DomainConfig) engine_config.domains.get(i);
            if (config.getId().equals(domain)) {
                engine_config.domains.remove(i);
                break;
            }
        }
        engine_config.configMap.remove(domain);
        EngineConfig.save();
        File dir = new File(getEngineHome() + File.separatorChar + domain + File.separatorChar);
        deleteDir(dir);
        WAPIFactory.initEngine("engine");
    }

    /**
     * 删除目录及其中的文件
     */
    private static void deleteDir(File dir) {
        // Depth-first: listFiles returns null for plain files, so those are deleted directly.
        // Delete results are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                deleteDir(files[i]);
            }
        }
        dir.delete();
    }

    /**
     * 更新引擎的域配置参数
     * 
     * @param domain
     *        原来域名称
     * @param id
     *        新的域名称,需要更换原来的目录
     * @param task
     *        新的任务本地
     * @param org
     *        新的组织结构本地
     * @param database
     *        数据源名称
     * @return 更新是否成功
     * @throws BPMException
     */
    public static boolean updateDomain(String domain, String id, String task, String org, String database) throws BPMException {
        // Removes the old key first, so renaming a domain to its own id does not count as a
        // conflict.
        DomainConfig config = (DomainConfig) engine_config.configMap.remove(domain);
        if (config == null) {
            return false;
        }
        DomainConfig otherconfig = (DomainConfig) engine_config.configMap.get(id);
        if (otherconfig != null) {
            // Puts the entry back under config.id, which is still the old id because setId has not
            // run yet.
            engine_config.configMap.put(config.id, config);
            return false;
        }
        File dir = new File(getEngineHome() + File.separatorChar + domain + File.separatorChar);
        File newdir = new File(getEngineHome() + File.separatorChar + id + File.separatorChar);
        // If the directory cannot be moved, the map is restored and nothing is saved.
        if (!dir.renameTo(newdir)) {
            engine_config.configMap.put(config.id, config);
            return false;
        }
        config.setDatabase(database);
        config.setId(id);
        config.setOrg_manager(org);
        config.setTask(task);
        // Re-keys the index under the new id; the domains list holds the same object, so save
        // writes the new values.
        engine_config.configMap.put(config.getId(), config);
        EngineConfig.save();
        WAPIFactory.initEngine("engine");
        return true;
    }

    /**
     * 添加域
     * 
     * @param domain
     *        域名
     * @param task
     *        任务本地
     * @param org
     *        组织结构映射
     * @param database
     *        数据源名称
     */
    public static String addDomain(String domain, String task, String org, String database) throws BPMException {
        // A null name is replaced by the first free Engine_N; an existing name makes the method
        // return null with nothing changed.
        if (domain == null) domain = getUnifyName();
        if (engine_config.configMap == null) engine_config.configMap = new HashMap();
        DomainConfig config = (DomainConfig) engine_config.configMap.get(domain);
        if (config != null) {
            return null;
        }
        DomainConfig newconfig = new DomainConfig();
        newconfig.setDatabase(database);
        newconfig.setId(domain);
        newconfig.setOrg_manager(org);
        newconfig.setTask(task);

        engine_config.configMap.put(newconfig.getId(), newconfig);
        if (engine_config.domains == null) engine_config.domains = new ArrayList();
        engine_config.domains.add(newconfig);
        EngineConfig.save();
        File dir = new File(getEngineHome() + File.separatorChar + domain + File.separatorChar);
        // Creates the domain directory and its dev and ready subdirectories after saving; mkdir
        // results are ignored.
        dir.mkdir();
        dir = new File(getEngineHome() + File.separatorChar + domain + File.separatorChar + "dev" + File.separatorChar);
        dir.mkdir();
        dir = new File(getEngineHome() + File.separatorChar + domain + File.separatorChar + "ready");
        dir.mkdir();
        WAPIFactory.initEngine("engine");
        return domain;
    }

    /**
     * 产生一个唯一的名称
     * 
     * @return 新的域名
     */
    private static String getUnifyName() {
        // Counts from 1 and returns the first Engine_<i> not in configMap; with Engine_1 and
        // Engine_3 present it returns Engine_2, so gaps are reused.
        String name = "Engine_";
        int i = 1;
        while (true) {
            String newName = name + (new Integer(i));
            if (engine_config.configMap == null) return newName;
            if (engine_config.configMap.get(newName) == null) {
                return newName;
            }
            i++;
        }

    }

    /**
     * 初始化引擎配置
     */
    public static void Init() {
        // Reloads from disk and replaces the singleton, so references taken earlier keep the old
        // values.
        EngineConfig.init();
    }

    /**
     * 获得客户信息
     * 
     * @return
     */
    public static String getCustomer() {
        // The license getters return null until init has read license.xml.
        return customer;
    }

    public static String getDealDate() {
        return dealDate;
    }

    public static String getVersion() {
        return version;
    }

    public static String getUserNumber() {
        return userNumber;
    }

    public String getLocale() {
        return locale;
    }

    public String getBrirozoJarPath() {
        return Brirozo_Jar_Path;
    }

    /**
     * 获得存放实现类的路径
     */
    public String getClassRootDir() throws BPMException {
        // An unset or empty classRootDir falls back to the directory holding the engine classes.
        if (classRootDir == null || classRootDir.equals("")) return Brirozo_Jar_Path;
        return classRootDir;
    }

    public String getSaveDataMapToHistory() {
        return saveDataMapToHistory;
    }
}
