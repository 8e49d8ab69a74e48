/*
 * One operation log entry of a work item, holding an action number, a time and a note. It writes
 * itself as a single L element under a parent element; CaseWorkItemLog.toXML calls this for each
 * entry.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;
import java.util.Date;

import net.brirozo.bpm.xml.StringXMLElement;

/**
 * 工作项的一条操作日志: 动作编号(见 task.log.Recorder)、时间和备注.
 * 日志列表随工作项的数据(itemDataMap 的 "logList")一起保存.
 */
public class WorkItemLog implements Serializable {

    public static final long serialVersionUID = 1L;

    /** 动作编号 */
    protected int action;
    /** 发生时间 */
    protected Date datetime;
    /** 备注 */
    protected String note;

    public WorkItemLog() {
    }

    public int getAction() {
        return action;
    }

    public Date getDatetime() {
        return datetime;
    }

    public String getNote() {
        return note;
    }

    public String toString() {
        return action + " " + datetime;
    }

    /**
     * 输出为 &lt;L A="动作" D="毫秒时间" U="备注"/&gt;
     */
    public void toXML(StringXMLElement element) {
        StringXMLElement retNode = element.addElement("L");
        retNode.addAttribute("A", action);
        // D, the time in epoch milliseconds, is skipped when no time is set. U is written after it
        // in every case, so the attribute order is A, D, U.
        if (datetime != null) {
            retNode.addAttribute("D", datetime.getTime());
        }
        retNode.addAttribute("U", note);
    }
}
