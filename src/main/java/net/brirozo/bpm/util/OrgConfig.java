/*
 * Each instance holds one organization-structure configuration for a domain id; the static orgList
 * holds all of them and is saved as an XStream list to the file given to Init, whose path stays in
 * config_file for later writes. add, updateDomain and remove change orgList, write the whole list
 * back and call WAPIFactory.initEngine("org"), so Init must have set config_file first.
 */
package net.brirozo.bpm.util;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

/**
 * 引擎的组织结构配置类
 */
public class OrgConfig {
  /**
   * Null until Init parses a non-empty file or getOrgList creates an empty list.
   */
  private static List orgList;
  String id;
  String readonly;
  String database;
  String imply_class;
  String cyctime;
  public final static Long configTime = new Long(30);
  /**
   * Implementation class used when add receives a null imply_class.
   */
  public final static String BRIROZO_IMPL = "net.brirozo.bpm.org.OrgManagementImpl";

  /**
   * 初始化引擎的组织结构配置
   */
  public static void Init(String configfile) {
    // Creates the file if it is missing and reads its lines without separators using the platform
    // default charset; errors are only printed.
    try {
      File file = new File(configfile);
      if (!file.exists()) {
        file.createNewFile();
      }
      // The path is recorded before reading, so save can write to it even when the file is empty.
      config_file = configfile;
      FileReader reader = new FileReader(configfile);
      BufferedReader stdin = new BufferedReader(reader);
      String str = stdin.readLine();
      String xmlstring = "";
      while (str != null) {
        xmlstring += str;
        str = stdin.readLine();
      }
      // An empty or whitespace-only file leaves orgList unchanged.
      if (xmlstring.trim().equals("")) {
        return;
      }
      XStream xstream = OrgConfig.initXStream();
      // The root element must be the org_config alias, which maps to an ArrayList.
      orgList = (ArrayList) xstream.fromXML(xmlstring);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static List getOrgList() {
    if (orgList == null) {
      orgList = new ArrayList();
    }
    return orgList;
  }

  public String getDatabase() {
    return database;
  }

  public String getId() {
    return id;
  }

  public String getImply_class() {
    return imply_class;
  }

  public String getReadonly() {
    return readonly;
  }

  public static void setOrgList(List orgList) {
    OrgConfig.orgList = orgList;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setImply_class(String imply_class) {
    this.imply_class = imply_class;
  }

  public void setReadonly(String readonly) {
    this.readonly = readonly;
  }

  public String toString() {
    return this.id;
  }

  public String getCyctime() {
    return cyctime;
  }

  public void setCyctime(String cyctime) {
    this.cyctime = cyctime;
  }

  /**
   * Exact, case-sensitive linear search; the first entry with this id wins, and null means none
   * matched.
   */
  public static OrgConfig getConfig(String domain) {
    for (int i = 0; i < getOrgList().size(); i++) {
      OrgConfig config = (OrgConfig) orgList.get(i);
      if (config.getId().equals(domain)) {
        return config;
      }
    }
    return null;
  }

  /**
   * 更新引擎的组织结构设置
   */
  public static boolean updateDomain(String domain, String id, String readonly, String imply_class, String database) throws BPMException {
    // The new id is not checked against other entries, so two entries can end up sharing an id,
    // and getConfig then returns the first.
    OrgConfig config = getConfig(domain);
    if (config == null) {
      return false;
    }
    config.setId(id);
    config.setDatabase(database);
    config.setImply_class(imply_class);
    config.setReadonly(readonly);
    save();
    WAPIFactory.initEngine("org");
    return true;
  }

  /**
   * 保存在引擎的配置文件中
   */
  private static void save() {
    try {
      // Rewrites the file with the whole list in the platform default encoding; I/O errors are
      // printed, not thrown, so callers still reinitialize.
      FileOutputStream file = new FileOutputStream(config_file);
      XStream xstream = initXStream();
      String xml = xstream.toXML(orgList);
      file.write(xml.getBytes());
      file.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static XStream initXStream() {
    XStream xstream = new XStream();
    xstream.alias("org_config", ArrayList.class);
    xstream.alias("org", OrgConfig.class);
    return xstream;
  }

  /**
   * Nulls default to a generated Org_N id, BRIROZO_IMPL and a readonly value of "true"; an id
   * already in use returns null without changes.
   */
  public static String add(String id, String readonly, String imply_class, String database) throws BPMException {
    if (id == null) {
      id = getUnifyName();
    }
    OrgConfig config = getConfig(id);
    if (config != null) {
      return null;
    }
    OrgConfig newconfig = new OrgConfig();
    newconfig.setDatabase(database);
    newconfig.setId(id);
    if (imply_class == null) {
      imply_class = BRIROZO_IMPL;
    }
    newconfig.setImply_class(imply_class);
    if (readonly == null) {
      readonly = "true";
    }
    newconfig.setReadonly(readonly);
    orgList.add(newconfig);
    save();
    WAPIFactory.initEngine("org");
    return id;
  }

  /**
   * 产生一个唯一的名称
   */
  private static String getUnifyName() {
    // Returns the first Org_<i>, counting from 1, that getConfig does not find.
    String name = "Org_";
    int i = 1;
    while (true) {
      String newName = name + (new Integer(i));
      if (getConfig(newName) == null) {
        return newName;
      }
      i++;
    }
  }

  /**
   * Removes only the first entry with this id; a null or unknown id changes nothing and writes
   * nothing.
   */
  public static void remove(String domain) throws BPMException {
    if (domain == null) {
      return;
    }

    for (int i = 0; i < getOrgList().size(); i++) {
      OrgConfig config = (OrgConfig) orgList.get(i);
      if (config.getId().equals(domain)) {
        orgList.remove(i);
        save();
        WAPIFactory.initEngine("org");
        return;
      }
    }
  }

  /**
   * Set by Init; save writes to this path.
   */
  private static String config_file;
}
