/*
 * Holds the message queue configuration as a lazily loaded singleton, read with XStream from
 * message.config in the engine home directory. init always installs a new instance and falls back
 * to an empty one when the file is missing, blank or unreadable, so getManager never returns null.
 * Each setter writes the whole configuration back to the file at once, and callers look up message
 * metadata by id through getMessageMetaById.
 */
package net.brirozo.bpm.engine.message;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.EngineConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: JWBPM
 * </p>
 * 
 * <p>
 * Description: 消息元数据管理器。读写引擎主目录下的 message.config (XStream):
 * 消息队列使用的数据库连接名、消息处理器(MessageWorker)的执行间隔(分钟, 0 为不执行)和消息元数据列表。
 * </p>
 * 
 * <pre>
 * &lt;message_config&gt;
 *   &lt;database&gt;bpm&lt;/database&gt;
 *   &lt;minutes&gt;1&lt;/minutes&gt;
 *   &lt;metas&gt;
 *     &lt;message&gt;
 *       &lt;id&gt;OrderArrived&lt;/id&gt;
 *       &lt;name&gt;Order arrived&lt;/name&gt;
 *       &lt;dataList&gt;
 *         &lt;data&gt;&lt;id&gt;orderNo&lt;/id&gt;&lt;name&gt;Order number&lt;/name&gt;&lt;type&gt;Text&lt;/type&gt;&lt;isArray&gt;false&lt;/isArray&gt;&lt;/data&gt;
 *       &lt;/dataList&gt;
 *     &lt;/message&gt;
 *   &lt;/metas&gt;
 * &lt;/message_config&gt;
 * </pre>
 */
public class MessageMetaManager {
	private static Log log = LogFactory.getLog(MessageMetaManager.class);

	private static final String CONFIG_FILE = "message.config";

	private static MessageMetaManager manager;

	/** 消息队列使用的数据库连接名 */
	String database;

	/** 消息处理器的执行间隔(分钟) */
	String minutes;

	/** 消息元数据(MessageMeta)列表 */
	List metas;

	/**
	 * 获取消息元数据管理器, 第一次调用时读取配置文件
	 * 
	 * @return 管理器, 配置文件不存在或不能读取时为一个空的管理器
	 */
	public synchronized static MessageMetaManager getManager() {
		// The first call loads the file under the class lock; later calls return the same instance
		// until init replaces it.
		if (manager == null) {
			init();
		}
		return manager;
	}

	/**
	 * (重新)读取配置文件
	 */
	public synchronized static void init() {
		MessageMetaManager loaded = null;
		try {
			File file = new File(getConfigFileName());
			if (file.exists()) {
				// Decodes the file as UTF-8, the same encoding save writes.
				Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				try {
					StringBuffer xml = new StringBuffer();
					char[] buffer = new char[4096];
					int len;
					while ((len = reader.read(buffer)) > 0) {
						xml.append(buffer, 0, len);
					}
					// A file that holds only whitespace leaves loaded null, which gives an empty
					// manager below.
					if (xml.toString().trim().length() > 0) {
						loaded = (MessageMetaManager) initXStream().fromXML(xml.toString());
					}
				} finally {
					reader.close();
				}
			} else {
				log.warn(file.getPath() + " does not exist");
			}
		} catch (Exception e) {
			log.error("Cannot read " + CONFIG_FILE, e);
		}
		if (loaded == null) {
			loaded = new MessageMetaManager();
		}
		manager = loaded;
	}

	private static XStream initXStream() {
		XStream xstream = new XStream();
		// Applies XStream's default security setup, then permits the three configuration classes
		// so they can be created from XML.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] { MessageMetaManager.class, MessageMeta.class,
				MessageDataMeta.class });
		// These aliases map the element names message_config, message and data to classes; save
		// writes the same names, so a saved file reads back in.
		xstream.alias("message_config", MessageMetaManager.class);
		xstream.alias("message", MessageMeta.class);
		xstream.alias("data", MessageDataMeta.class);
		return xstream;
	}

	private static String getConfigFileName() throws BPMException {
		return EngineConfig.getEngineHome() + File.separatorChar + CONFIG_FILE;
	}

	/**
	 * 保存配置文件
	 * 
	 * @throws BPMException
	 */
	public synchronized void save() throws BPMException {
		try {
			// Overwrites the file with database, minutes and the metas list.
			FileOutputStream out = new FileOutputStream(getConfigFileName());
			try {
				out.write(initXStream().toXML(this).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.error("Cannot write " + CONFIG_FILE, e);
			// A write failure is logged and also raised to the caller as a BPMException coded
			// IO_ERROR.
			throw new BPMException("IO_ERROR", e.getMessage());
		}
	}

	public String getDatabase() {
		return database;
	}

	/**
	 * 设置消息队列使用的数据库连接名并保存, 下次初始化消息队列时生效
	 */
	public void setDatabase(String value) throws BPMException {
		// The field changes before saving, so if save throws, the in-memory value is already
		// updated.
		database = value;
		save();
	}

	public String getMinutes() {
		return minutes;
	}

	/**
	 * 设置消息处理器的执行间隔(分钟)并保存, 下次初始化消息队列时生效
	 */
	public void setMinutes(String value) throws BPMException {
		minutes = value;
		save();
	}

	/**
	 * 按消息编号取消息元数据
	 * 
	 * @param id 消息编号
	 * @return 消息元数据, 没有时为null
	 */
	public MessageMeta getMessageMetaById(String id) {
		// A configuration without a metas element leaves metas null, and the method then returns
		// null; with duplicate ids the first match wins.
		if (id == null || metas == null) {
			return null;
		}
		for (int i = 0; i < metas.size(); i++) {
			MessageMeta meta = (MessageMeta) metas.get(i);
			if (id.equals(meta.getId())) {
				return meta;
			}
		}
		return null;
	}
}
