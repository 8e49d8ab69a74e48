/*
 * Keeps one process-wide list of TaskConfig entries, each pairing an engine id with a database
 * connection name. The list is loaded from an XML file by Init, and every change is written back
 * to that file. Init must run before add, remove or updateDomain, because it records the path that
 * save overwrites. All lookups go through getConfig, a linear scan by id, and that scan also
 * creates an empty list if none exists yet.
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

public class TaskConfig {

	/**
	 * Shared by all callers; it stays null until Init parses a non-empty file or getTaskList
	 * creates an empty list.
	 */
	private static List taskList;

	/**
	 * 引擎Id和数据源的Id
	 */
	String id;

	/**
	 * 数据库连接名
	 */
	String database;

	private static String config_file;

	/**
	 * 加载配置文件
	 * @param configfile
	 */
	public static void Init(String configfile) {
		// A missing file is created empty so later saves have a target; any failure is only
		// printed, leaving the previous list unchanged.
		try {
			File file = new File(configfile);
			if(!file.exists()){
				file.createNewFile();
			}
			FileReader reader = new FileReader(configfile);
			BufferedReader stdin = new BufferedReader(reader);
			String str = stdin.readLine();
			String xmlstring = "";
			while (str != null) {
				xmlstring += str;
				str = stdin.readLine();
			}

			XStream xstream = initXStream();
			// The path is recorded before the empty check, so an empty file still gives save a
			// target while the list keeps its earlier value.
			config_file = configfile;
			if(xmlstring.trim().equals("")){
				return;
			}
			// Replaces the whole list rather than merging into it.
			taskList = (ArrayList) xstream.fromXML(xmlstring);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取已经加载过的任務引擎的配置对象
	 * @return
	 */
	public static List getTaskList() {
		if (taskList == null) {
			taskList = new ArrayList();
		}
		return taskList;
	}

	/**
	 * 获取 数据库连接名
	 * @return Returns the database.
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * 获取 数据源的Id
	 * @return Returns the id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置 数据库连接名
	 * @param string 
	 * 					The database to set.
	 */
	public void setDatabase(String string) {
		database = string;
	}

	/**
	 * 设置数据源的Id
	 * @param string
	 */
	public void setId(String string) {
		id = string;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return id;
	}

	/**
	 * 通过引擎Id获取数据源
	 * @param domain 引擎ID
	 * @return 数据源
	 */
	public static TaskConfig getConfig(String domain) {
		if (domain == null)
			return null;

		// Calling getTaskList in the loop condition ensures taskList is non-null before the direct
		// get; the first matching id wins.
		for (int i = 0; i < getTaskList().size(); i++) {
			TaskConfig c = (TaskConfig) taskList.get(i);
			if (c.getId().equals(domain)) {
				return c;
			}
		}

		return null;

	}

	/**
	 * 修改引擎对应的数据源和引擎ID
	 * @param oldid 任务引擎ID
	 * @param newid 任务引擎ID
	 * @param database 数据源名称
	 * @return 是否成功
	 * @throws BPMException
	 */
	public static boolean updateDomain(String oldid, String newid,
			String database) throws BPMException {

		// The shared entry is changed in place, so any caller holding this object sees the new id
		// and database.
		TaskConfig config = getConfig(oldid);
		if (config == null)
			return false;

		config.setId(newid);
		config.setDatabase(database);

		// The file is rewritten before the engine call, so the change stays saved even if
		// initEngine throws.
		save();

		WAPIFactory.initEngine("workitem");

		return true;
	}

	private static void save() {
		try {
			// Truncates and rewrites the whole file, using the platform default charset for the
			// bytes.
			FileOutputStream file = new FileOutputStream(config_file);

			XStream xstream = initXStream();

			String xml = xstream.toXML(taskList);

			file.write(xml.getBytes());
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建带有别名设置的XStream
	 * @return XStream对象
	 */
	private static XStream initXStream() {
		XStream xstream = new XStream();
		// Load and save both build XStream here, so the task_config and task aliases always match
		// between reading and writing.
		xstream.alias("task_config", ArrayList.class);
		xstream.alias("task", TaskConfig.class);
		return xstream;
	}

	/**
	 * 新增引擎ID与数据源的关系
	 * 
	 * @param domain
	 *            引擎ID
	 * @param database 数据源名称
	 */
	public static String add(String domain, String database) {
		if (domain == null) {
			domain = getUnifyName();
		}

		// A duplicate id returns null without saving; this lookup also guarantees taskList exists
		// before the add below.
		TaskConfig c = getConfig(domain);
		if (c != null) {
			return null;
		}

		TaskConfig config = new TaskConfig();

		config.setDatabase(database);
		config.setId(domain);

		taskList.add(config);

		save();

		return domain;
	}

	/**
	 * 生成一个尚未使用的引擎名
	 * @return 引擎名
	 */
	private static String getUnifyName() {
		// Tries Task_1, Task_2 and so on; with Task_1 and Task_2 taken it returns Task_3.
		String prefix = "Task_";
		int n = 1;
		while (true) {
			String name = prefix + n;
			if (getConfig(name) == null)
				return name;

			n++;
		}
	}

	/**
	 * 移除TaskConfig
	 * @param domain
	 */
	public static void remove(String domain) {
		if (domain == null)
			return;

		for (int i = 0; i < getTaskList().size(); i++) {
			TaskConfig c = (TaskConfig) taskList.get(i);
			if (c.getId().equals(domain)) {
				// Only the first matching entry is removed, and the file is saved at once.
				taskList.remove(i);
				save();
				return;
			}
		}
	}

	public String getRoleConfig() throws BPMException {
		// For id Task_1 this gives the engine home followed by /task_Task_1_role.config.
		return EngineConfig.getEngineHome() + "/task_" + id + "_role.config";
	}

}
