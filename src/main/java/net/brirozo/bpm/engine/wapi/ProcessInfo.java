package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;
import java.util.Date;

/**
 * 这是一个代表流程定义的概要信息的封装
 */
public class ProcessInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    /** 流程的index（生效版本的标识），开发中的流程可能没有 */
    public String id;
    public String processId;
    public String name;
    public String desc;
    /** 流程分类 */
    public String type;
    /** workflow 或 sessionflow */
    public String flowType;
    public String flowTypeName;
    public Date createDate;
    public Date updateDate;
    private int sortIndex;

    /** 流程检查是否通过，只在 *WithCheckInfo 的查询中设置 */
    public boolean checkOK = true;
    /** 流程检查的结果说明，检查通过时为null */
    public String checkInfo;

    public ProcessInfo() {
    }

    public String toString() {
        return name + "(processId:" + processId + " index:" + id + ")";
    }

    public String getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getType() {
        return type;
    }

    public String getFlowType() {
        return flowType;
    }

    public String getFlowTypeName() {
        return flowTypeName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean isCheckOK() {
        return checkOK;
    }

    public String getCheckInfo() {
        return checkInfo;
    }
}
