/*
 * Work-item entity subclass that adds only a className constant.
 */
package net.brirozo.bpm.task;

/**
 * 工作项信息DAO类
 * @see net.brirozo.bpm.task.WorkitemInfo
 */
public class WorkitemInfoDAO extends WorkitemInfo {

    public static final String className = "net.brirozo.WorkitemInfo";
}
