package net.brirozo.bpm.tag;

import net.brirozo.bpm.engine.wapi.FormData;

/**
 * <p>Description:数据标签的基类，按表单数据定义和值生成显示内容</p>
 */
public abstract class DataTag {

	private DataTag parentTag;

	public DataTag() {
	}

	public DataTag getParentTag() {
		return parentTag;
	}

	public void setParentTag(DataTag parentTag) {
		this.parentTag = parentTag;
	}

	/**
	 * 生成表单数据的显示内容.
	 * @param formdata 表单数据定义
	 * @param value 数据的值
	 * @return 显示内容（HTML）
	 */
	public abstract String createContext(FormData formdata, Object value);
}
