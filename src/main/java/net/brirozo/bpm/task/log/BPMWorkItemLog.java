/*
 * Creates a work item log entry stamped with the current time and the item's note. The action
 * keeps its inherited value until setAction is called.
 */
package net.brirozo.bpm.task.log;

import net.brirozo.bpm.engine.wapi.WorkItemLog;
import net.brirozo.bpm.task.WorkitemInfo;

public class BPMWorkItemLog extends WorkItemLog {
	public static final long serialVersionUID = 1L;
	
	public BPMWorkItemLog(WorkitemInfo item){
		this.datetime = new java.util.Date();
		this.note = item.getNote();
	}
	public void setAction(int action) {
		this.action = action;
	}
	public void setDatetime(java.util.Date datetime) {
		this.datetime = datetime;
	}
	public void setNote(String note) {
		this.note = note;
	}
}
