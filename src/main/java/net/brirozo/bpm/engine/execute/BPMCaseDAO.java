/*
 * Serializable subclass of BPMCase that adds only a serial version UID and a className constant.
 */
package net.brirozo.bpm.engine.execute;

import java.io.Serializable;

/**
 * 封装数据库中保存的case操作
 */
public class BPMCaseDAO extends BPMCase implements Serializable {
	public static final long serialVersionUID = 1L;
	public static final String className = "net.brirozo.BPMCase";
}
