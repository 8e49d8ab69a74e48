/*
 * Holds one process instance: identity and process fields, dates and state, plus runtime data made
 * up of ready nodes, case data, per-node data, sub cases and logs. Those collections are also
 * registered in the caseObject map under six fixed keys. fillCaseObject must run again whenever
 * one of them is replaced by a new object. Parent case, subprocess definition and workitem id are
 * transient and live only in memory.
 */
package net.brirozo.bpm.engine.execute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.CaseLog;
import net.brirozo.bpm.engine.wapi.NodeInfo;

/**
 * 流程实例(case)
 * 可序列化的运行数据(准备态节点、数据、子case、日志)都保存在caseObject中，
 * 由各个DAO子类映射到数据库。
 */
public class BPMCase implements Serializable {

    public static final long serialVersionUID = 1L;

    protected long id;
    protected String caseName;
    protected String type;
    protected String processId;
    protected String processIndex;
    protected String processName;
    protected String startUser;
    protected Date startDate = new Date();
    protected Date updateDate = new Date();
    /**
     * A new case starts in the normal state, with both dates set to the moment of construction.
     */
    protected int state = CaseInfo.STATE_NORMAL;
    protected String lastPerformer;
    /** 1表示本case是作为子流程启动的 */
    protected int subProcess;
    /** 到达的结束状态 */
    protected String endStatusId;

    /**
     * The values are the same list and map objects as the fields below, not copies, so an addition
     * through either path is seen by both.
     */
    protected Map caseObject;
    protected Map dataMap;
    protected Map nodeDataMap;
    protected List readyStatusList;
    protected List readyActivityList;
    protected List subCaseList;
    protected List caseLogList;

    /** 会话流程中使用的父case和子流程定义，不保存 */
    private transient BPMCase parentCase;
    private transient BPMSubProcess subProcessDef;
    private transient long workitemId;

    public BPMCase() {
        dataMap = new HashMap();
        nodeDataMap = new HashMap();
        readyStatusList = new ArrayList();
        readyActivityList = new ArrayList();
        subCaseList = new ArrayList();
        caseLogList = new ArrayList();
        // Runs last, after every collection exists, so none of the six keys maps to null.
        fillCaseObject();
    }

    /**
     * 将运行数据放回caseObject
     */
    protected void fillCaseObject() {
        // An existing map is reused: entries under other keys are kept, and the six keys are
        // overwritten with the current field objects.
        if (caseObject == null) {
            caseObject = new HashMap();
        }
        caseObject.put("status", readyStatusList);
        caseObject.put("datamap", dataMap);
        caseObject.put("subdatamap", nodeDataMap);
        caseObject.put("activity", readyActivityList);
        caseObject.put("subCase", subCaseList);
        caseObject.put("caseLog", caseLogList);
    }

    public void fillData() throws BPMException {
        // Only re-registers the current collections; nothing here throws the declared exception.
        fillCaseObject();
    }

    /**
     * 复制另一个case的全部内容
     */
    public void copy(BPMCase other) {
        // Fields and collections are taken over by reference, so both cases afterwards add to the
        // same lists and maps.
        id = other.id;
        caseName = other.caseName;
        type = other.type;
        processId = other.processId;
        processIndex = other.processIndex;
        processName = other.processName;
        startUser = other.startUser;
        startDate = other.startDate;
        updateDate = other.updateDate;
        state = other.state;
        lastPerformer = other.lastPerformer;
        subProcess = other.subProcess;
        endStatusId = other.endStatusId;
        dataMap = other.getDataMap();
        // Only the node data map gets a fallback; the other collections are taken as they are,
        // null included.
        nodeDataMap = other.nodeDataMap != null ? other.nodeDataMap : new HashMap();
        readyStatusList = other.getReadyStatusList();
        readyActivityList = other.getReadyActivityList();
        subCaseList = other.getSubCaseList();
        caseLogList = other.getCaseLogList();
        // Clearing caseObject makes fillCaseObject build a new map, so this case never writes into
        // the other case's caseObject.
        caseObject = null;
        fillCaseObject();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * getName and getCaseName read and write the same field.
     */
    public String getName() {
        return caseName;
    }

    public void setName(String name) {
        this.caseName = name;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessIndex() {
        return processIndex;
    }

    public void setProcessIndex(String processIndex) {
        this.processIndex = processIndex;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getStartUser() {
        return startUser;
    }

    public void setStartUser(String startUser) {
        this.startUser = startUser;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public long getStartDate2() {
        // Gives the millisecond form of startDate, with null read as 0. The setter always creates
        // a new Date.
        return startDate == null ? 0 : startDate.getTime();
    }

    public void setStartDate2(long time) {
        startDate = new Date(time);
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public long getUpdateDate2() {
        return updateDate == null ? 0 : updateDate.getTime();
    }

    public void setUpdateDate2(long time) {
        updateDate = new Date(time);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * case是否已经结束
     */
    public boolean isFinished() {
        return state == CaseInfo.STATE_FINISHED;
    }

    public String getLastPerformer() {
        return lastPerformer;
    }

    public void setLastPerformer(String lastPerformer) {
        this.lastPerformer = lastPerformer;
    }

    public int getSubProcess() {
        return subProcess;
    }

    public void setSubProcess(int subProcess) {
        this.subProcess = subProcess;
    }

    public String getEndStatusId() {
        return endStatusId;
    }

    public void setEndStatusId(String endStatusId) {
        this.endStatusId = endStatusId;
    }

    public Map getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map dataMap) {
        // Null is replaced by an empty map, and the map is re-registered so caseObject refers to
        // the new object.
        this.dataMap = dataMap != null ? dataMap : new HashMap();
        fillCaseObject();
    }

    /**
     * 得到case数据中指定的数据
     */
    public Object getData(String dataId) {
        return dataMap.get(dataId);
    }

    /**
     * 得到节点级的数据
     */
    public Map getNodeDataMap(String nodeId) {
        // Returns null both when no node data exists at all and when this node has none.
        if (nodeDataMap == null) {
            return null;
        }
        return (Map) nodeDataMap.get(nodeId);
    }

    public void setNodeDataMap(String nodeId, Map map) {
        // Passing null removes the node's entry instead of storing null.
        if (map == null) {
            nodeDataMap.remove(nodeId);
        } else {
            nodeDataMap.put(nodeId, map);
        }
    }

    public List getReadyStatusList() {
        return readyStatusList;
    }

    /**
     * 准备态的活动列表，元素为ReadyNode
     */
    public List getReadyActivityList() {
        return readyActivityList;
    }

    public List getSubCaseList() {
        return subCaseList;
    }

    public void addSubCase(SubCaseInfo subCase) {
        subCaseList.add(subCase);
    }

    /**
     * 已启动的子case数量
     */
    public int getStartSubProcessNum() {
        // Counts every entry in the sub-case list; a null list counts as 0.
        return subCaseList == null ? 0 : subCaseList.size();
    }

    public List getCaseLogList() {
        return caseLogList;
    }

    public void addCaseLog(CaseLog caseLog) {
        caseLogList.add(caseLog);
    }

    public CaseLog getLastCaseLog() {
        // Logs are appended in order, so the last element is the newest; null when none exist.
        if (caseLogList == null || caseLogList.isEmpty()) {
            return null;
        }
        return (CaseLog) caseLogList.get(caseLogList.size() - 1);
    }

    public BPMCase getParentCase() {
        return parentCase;
    }

    public void setParentCase(BPMCase parentCase) {
        this.parentCase = parentCase;
    }

    public BPMSubProcess getSubProcessDef() {
        return subProcessDef;
    }

    public void setSubProcessDef(BPMSubProcess subProcessDef) {
        this.subProcessDef = subProcessDef;
    }

    public long getWorkitemId() {
        return workitemId;
    }

    public void setWorkitemId(long workitemId) {
        this.workitemId = workitemId;
    }

    public BPMCaseInfo createCaseInfo() {
        return new BPMCaseInfo(this);
    }

    public NodeInfo createNodeInfo(BPMAbstractNode node) {
        // Only id, name and description are copied, all from the definition node; nothing is taken
        // from the case.
        NodeInfo info = new NodeInfo();
        info.id = node.getId();
        info.name = node.getName();
        info.desc = node.getDesc();
        return info;
    }

    public String toString() {
        return "Case: id=" + id + " name=" + caseName + " state=" + state;
    }
}
