/*
 * Serializable base record of one work item: who performs, owns, finished, entrusted or was
 * delegated it; which case, process and activity it belongs to; its state and can* permission
 * flags; its dates; and its data maps. Fields are protected and mostly exposed through getters
 * only, so subclasses or code in this package set them. The only setters here are for name, case
 * name and sort. itemDataMap is the only field given an initial value, an empty HashMap, while
 * dataMap and saveDataMap start as null.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 工作项: 一个活动分派给一个参与者的一份待办.
 * 子类(net.brirozo.bpm.task.WorkitemInfo 及其 DAO 类)提供设置方法和持久化.
 *
 * 状态(state)的取值见 WorkItemManager 的各操作:
 * 2 完成, 3/8 公共(待领取), 4 暂停, 5 待审核, 7 待办, ...
 */
public class WorkItem implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -5185127391467302301L;

    /** 工作项ID */
    protected Long id;
    /** 流程实例ID */
    protected long caseId;
    /** 工作项名称(活动名称) */
    protected String Name;
    /** 流程实例名称 */
    protected String caseName;
    /** 流程模板名称 */
    protected String processName;
    /** 流程模板ID */
    protected String processId;
    /** 执行者 */
    protected String performer;
    /** 拥有者 */
    protected String owner;
    /** 完成者 */
    protected String finisher;
    /** 委托人 */
    protected String entruster;
    /** 被委托人 */
    protected String delegater;
    /** 引擎域 */
    protected String EngineDomain;
    /** 任务域 */
    protected String TaskDomain;
    /** 活动ID */
    protected String activityId;
    /** 活动名称 */
    protected String activityName;
    /** 备注 */
    protected String note;
    /** 操作状态: 以逗号分隔的日志动作 */
    protected String actionState;

    /** 状态 */
    protected int state;
    /** 级别 */
    protected int level;
    /** 排序号 */
    protected int sort;
    /** 可以处理 */
    protected int canDo;
    /** 可以分配 */
    protected int canAssign;
    /** 可以审核 */
    protected int canReview;
    /** 可以领取 */
    protected int canClaim;
    /** 可以回退 */
    protected int canReturn;
    /** 可以委托(被委托) */
    protected int canDelegate;
    /** 可以重新分配 */
    protected int canReAssign;
    /** 可以委托 */
    protected int canEntrust;

    /** 期限 */
    protected Date deadline;
    /** 创建时间 */
    protected Date createDate;
    /** 更新时间 */
    protected Date updateDate;

    /** 工作项的数据 */
    protected Map dataMap;
    /** 保存的数据 */
    protected Map saveDataMap;
    /** 工作项持久化的全部数据(dataMap, saveDataMap, logList ...) */
    protected Map itemDataMap = new HashMap();

    /**
     * Leaves every field at its default: id and dates null, numbers 0, dataMap and saveDataMap
     * null, itemDataMap empty.
     */
    public WorkItem() {
    }

    public Long getId() {
        return id;
    }

    public long getCaseId() {
        return caseId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        // Writes the capitalized field Name, which getName also reads.
        Name = name;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getProcessName() {
        return processName;
    }

    public String getProcessId() {
        return processId;
    }

    public String getPerformer() {
        return performer;
    }

    public String getOwner() {
        return owner;
    }

    public String getFinisher() {
        return finisher;
    }

    public String getEntruster() {
        return entruster;
    }

    public String getDelegater() {
        return delegater;
    }

    public String getEngineDomain() {
        return EngineDomain;
    }

    public String getTaskDomain() {
        return TaskDomain;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getNote() {
        return note;
    }

    public String getActionState() {
        return actionState;
    }

    public int getState() {
        return state;
    }

    public int getLevel() {
        return level;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * 当前用户能否处理该工作项
     */
    public boolean isCanDo() {
        // Exactly 1 means allowed, and 0, 2 or any other value returns false. The other can*
        // getters return their raw int instead.
        return canDo == 1;
    }

    public int getCanAssign() {
        return canAssign;
    }

    public int getCanReview() {
        return canReview;
    }

    public int getCanClaim() {
        return canClaim;
    }

    public int getCanReturn() {
        return canReturn;
    }

    public int getCanDelegate() {
        return canDelegate;
    }

    public int getCanReAssign() {
        return canReAssign;
    }

    public int getCanEntrust() {
        return canEntrust;
    }

    public Date getDeadline() {
        return deadline;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public Map getDataMap() {
        // Returns the stored map itself, so changes made by the caller show up in this item.
        return dataMap;
    }

    public Map getSaveDataMap() {
        return saveDataMap;
    }

    public String toString() {
        // Prints id, name, case id and state, e.g. WorkItem[15,Approve,42,7]; the id prints as
        // null until it is assigned.
        return "WorkItem[" + id + "," + Name + "," + caseId + "," + state + "]";
    }
}
