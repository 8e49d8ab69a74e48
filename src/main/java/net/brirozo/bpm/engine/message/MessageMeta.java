package net.brirozo.bpm.engine.message;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title: JWBPM
 * </p>
 * 
 * <p>
 * Description: 消息元数据: 一种消息的编号、名称和它携带的数据字段(MessageDataMeta)。
 * 事件节点和消息启动节点按编号引用消息, ActionRunner 按数据字段生成消息的条件和处理方法。
 * </p>
 */
public class MessageMeta {
	/** 消息编号 */
	String id;

	/** 消息名称 */
	String name;

	/** 描述 */
	String desc;

	/** 消息携带的数据字段, MessageDataMeta 的列表 */
	List dataList;

	public MessageMeta() {
	}

	public MessageMeta(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String value) {
		desc = value;
	}

	/**
	 * @return 数据字段(MessageDataMeta)的列表, 没有字段时为空列表
	 */
	public List getDataList() {
		if (dataList == null) {
			dataList = new ArrayList();
		}
		return dataList;
	}

	public String toString() {
		return id;
	}
}
