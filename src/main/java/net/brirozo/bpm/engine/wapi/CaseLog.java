/*
 * One run-log entry of a case, holding an action code, node, note, time and a list of
 * CaseDetailLog entries for that node. toXML writes the entry as an L element under the given
 * parent and then has each detail entry append itself beneath it. That loop casts every list
 * element, so the list must hold only CaseDetailLog objects or a ClassCastException is thrown.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.brirozo.bpm.xml.StringXMLElement;

/**
 * 流程实例的一条运行日志，包含若干条节点的详细日志(CaseDetailLog)
 */
public class CaseLog implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * Untyped list; a null list is allowed, and toXML then writes an L element with no children.
     */
    protected List detailLogList;
    protected int action;
    protected long caseId;
    protected Date datetime;
    protected String nodeId;
    protected String note;
    protected String nodeName;

    public CaseLog() {
    }

    public List getDetailLogList() {
        return detailLogList;
    }

    public int getAction() {
        return action;
    }

    public Date getDatetime() {
        return datetime;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNote() {
        return note;
    }

    public String toString() {
        return action + " " + nodeId + " " + detailLogList;
    }

    public void toXML(StringXMLElement element) {
        StringXMLElement retNode = element.addElement("L");
        retNode.addAttribute("A", action);
        retNode.addAttribute("N", nodeId);
        retNode.addAttribute("NN", nodeName);
        retNode.addAttribute("U", note);
        // D holds the time in epoch milliseconds and is omitted when no time was recorded; A, N,
        // NN and U are written even when their values are null or zero.
        if (datetime != null) {
            retNode.addAttribute("D", datetime.getTime());
        }
        if (detailLogList != null) {
            for (int i = 0; i < detailLogList.size(); i++) {
                ((CaseDetailLog) detailLogList.get(i)).toXML(retNode);
            }
        }
    }
}
