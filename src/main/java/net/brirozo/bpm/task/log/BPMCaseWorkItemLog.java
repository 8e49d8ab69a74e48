/*
 * Builds a case work item log record by copying the case, work item, node, batch, state, performer
 * and timestamps of a WorkitemInfo into the inherited CaseWorkItemLog fields.
 */
package net.brirozo.bpm.task.log;

import net.brirozo.bpm.engine.wapi.CaseWorkItemLog;
import net.brirozo.bpm.task.WorkitemInfo;

public class BPMCaseWorkItemLog extends CaseWorkItemLog {
	 public static final long serialVersionUID = 1L;
	 
	 /**
	  * Every field is read from the item here, so the item must be non-null. The setters below can
	  * later overwrite only the case id, node id, work item id and name.
	  */
	 public BPMCaseWorkItemLog(WorkitemInfo item){
		 this.caseId = item.getCaseId();
		 this.workitemId = item.getId();
		 this.workitemName = item.getName();
		 this.workitemSort = item.getSort();
		 this.logList = item.getLogList();
		 this.nodeId = item.getActivityId();
		 this.batch = item.getBatch();
		 this.actionState = item.getActionState();
		 super.setPerformer(item.getPerformer());
		 this.itemCreateDate = item.getCreateDate2();
		 this.itemUpdateDate = item.getUpdateDate2();
	 }

	public void setCaseId(int caseId) {
		this.caseId = caseId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setWorkitemId(int workitemId) {
		this.workitemId = workitemId;
	}

	public void setWorkitemName(String workitemName) {
		this.workitemName = workitemName;
	}
	 
	//perfomer 在父类中直接set
}
