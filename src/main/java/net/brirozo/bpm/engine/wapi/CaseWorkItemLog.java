package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;
import java.util.List;

import net.brirozo.bpm.xml.StringXMLElement;

/**
 * 流程实例中一个工作项的日志: 工作项的概要和它的操作日志列表(WorkItemLog).
 */
public class CaseWorkItemLog implements Serializable {

    public static final long serialVersionUID = 1L;

    /** 流程实例ID */
    protected long caseId;
    /** 工作项ID */
    protected long workitemId;
    /** 工作项名称 */
    protected String workitemName;
    /** 工作项排序号 */
    protected int workitemSort;
    /** 操作日志(WorkItemLog)列表 */
    protected List logList;
    /** 节点(活动)ID */
    protected String nodeId;
    /** 批次 */
    protected long batch;
    /** 操作状态 */
    protected String actionState;
    /** 工作项创建时间(毫秒) */
    protected long itemCreateDate;
    /** 工作项更新时间(毫秒) */
    protected long itemUpdateDate;
    /** 执行者 */
    protected String performer;

    public CaseWorkItemLog() {
    }

    public long getCaseId() {
        return caseId;
    }

    public long getWorkitemId() {
        return workitemId;
    }

    public String getWorkitemName() {
        return workitemName;
    }

    public int getWorkitemSort() {
        return workitemSort;
    }

    public List getLogList() {
        return logList;
    }

    public String getNodeId() {
        return nodeId;
    }

    public long getBatch() {
        return batch;
    }

    public String getActionState() {
        return actionState;
    }

    public long getItemCreateDate() {
        return itemCreateDate;
    }

    public long getItemUpdateDate() {
        return itemUpdateDate;
    }

    public String getPerformer() {
        return performer;
    }

    public void setPerformer(String performer) {
        this.performer = performer;
    }

    public String toString() {
        return workitemId + " " + nodeId + " " + performer + " " + logList;
    }

    /**
     * 输出为 &lt;I C="流程实例" I="工作项" N="节点" NN="名称" P="执行者" S="排序" B="批次"
     * AS="操作状态" CD="创建时间" UD="更新时间"&gt; 下挂每条日志 &lt;L .../&gt;
     */
    public void toXML(StringXMLElement element) {
        // Numeric attributes are written even when zero. String attributes are passed as they are,
        // null or not, and what a null becomes depends on StringXMLElement.
        StringXMLElement retNode = element.addElement("I");
        retNode.addAttribute("C", caseId);
        retNode.addAttribute("I", workitemId);
        retNode.addAttribute("N", nodeId);
        retNode.addAttribute("NN", workitemName);
        retNode.addAttribute("P", performer);
        retNode.addAttribute("S", workitemSort);
        retNode.addAttribute("B", batch);
        retNode.addAttribute("AS", actionState);
        retNode.addAttribute("CD", itemCreateDate);
        retNode.addAttribute("UD", itemUpdateDate);
        if (logList != null) {
            for (int i = 0; i < logList.size(); i++) {
                Object log = logList.get(i);
                if (log instanceof WorkItemLog) {
                    ((WorkItemLog) log).toXML(retNode);
                }
            }
        }
    }
}
