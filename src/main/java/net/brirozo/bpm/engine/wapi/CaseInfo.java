/*
 * Serializable summary of one process instance (case): identifiers, starting user, dates and a
 * state code meant to be one of the STATE_ constants 1 to 5. Most fields are public and written
 * directly by callers. state is protected and has no setter here, so only this package or
 * subclasses can change it. A new instance starts at state 0, which matches none of the constants.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程实例(case)的信息描述
 */
public class CaseInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    /** 已创建，尚未运行 */
    public static final int STATE_NORMAL = 1;
    /** 运行中 */
    public static final int STATE_RUNNING = 2;
    /** 已结束 */
    public static final int STATE_FINISHED = 3;
    /** 已取消 */
    public static final int STATE_CANCEL = 4;
    /** 已暂停 */
    public static final int STATE_SUSPENDED = 5;

    public long id;
    public String caseName;
    public String processId;
    public String processIndex;
    public String processName;
    public String startUser;
    public Date startDate;
    public Date updateDate;
    protected int state;

    public CaseInfo() {
    }

    public long getId() {
        return id;
    }

    public String getCaseName() {
        return caseName;
    }

    public String getProcessId() {
        return processId;
    }

    public String getProcessName() {
        return processName;
    }

    public String getStartUser() {
        return startUser;
    }

    public int getState() {
        return state;
    }

    /**
     * Prints the case name, numeric id and raw state code, e.g. Leave(id:42 state:2) for a running
     * case.
     */
    public String toString() {
        return caseName + "(id:" + id + " state:" + state + ")";
    }
}
