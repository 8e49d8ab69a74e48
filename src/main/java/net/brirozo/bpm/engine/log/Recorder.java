/*
 * Records the progress of a workflow case into a single BPMCaseLog tied to that case. Recording is
 * on only when the process's flow type is "workflow"; otherwise every method returns at once. The
 * node and transition callbacks append BPMCaseDetailLog entries, each holding an element id and a
 * CaseDetailLog state. The case and activity methods instead overwrite the log's action code, node
 * id and node name, so the last such call decides what the log holds. clearLogDetail removes a
 * node's entries from this log and from every log the case keeps.
 */
package net.brirozo.bpm.engine.log;

import java.util.List;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMStatus;
import net.brirozo.bpm.definition.BPMTransition;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.wapi.CaseDetailLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Recorder {
	private static Log log = LogFactory.getLog("net.brirozo.engine.Log");
	
	private boolean isRecorder;
	/**
	 * Static, so one count is shared by all Recorder instances; only recording instances increase
	 * it.
	 */
	private static int id = 0;
	private BPMProcess process;
	private BPMCase theCase;
	private String domain;
	private BPMCaseLog caseLog;
	
	public Recorder(String domain,BPMProcess process,BPMCase theCase){
		// The flow type must be non-null. For other flow types, caseLog, domain, process and
		// theCase stay null, and the isRecorder guard in each method keeps them from being used.
		if(process.getFlowType().equals("workflow")){
			isRecorder = true;
			caseLog = new BPMCaseLog(theCase);
			this.domain = domain;
			this.process = process;
			this.theCase = theCase;
			id++;
		}else{
			isRecorder = false;	
		}
	}
	public void onNodeReady(BPMAbstractNode node) throws BPMException{
		if(!isRecorder) return;
		// Node events add one detail entry per call, keyed by the node id with the state for that
		// event.
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(node.getId(),CaseDetailLog.STATE_READY);
		caseLog.addDetailLog(detailLog);
	}
	/**
	 * run时记录一下
	 * @param node
	 */
	public void onNodeRun(BPMAbstractNode node) {
		if(!isRecorder) return;
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(node.getId(),CaseDetailLog.STATE_RUN);
		caseLog.addDetailLog(detailLog);	
	}
	/**
	 * finish_activity时记录一下finish环节
	 * @param node
	 */
	public void onNodeFinished(BPMAbstractNode node){
		if(!isRecorder) return;
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(node.getId(),CaseDetailLog.STATE_FINISHED);
		caseLog.addDetailLog(detailLog);	
	}
	/**
	 * finish_activity时记录一下finish环节
	 * @param node
	 */
	public void onNodeInformFinished(BPMAbstractNode node){
		if(!isRecorder) return;
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(node.getId(),CaseDetailLog.STATE_INFORM);
		caseLog.addDetailLog(detailLog);	
	}
	public void onNodeRemoved(BPMAbstractNode node){
		// Records nothing, even when recording is on.
		if(!isRecorder) return;
	}
	/**
	 * 暂停，恢复时记录一下
	 * @param node
	 */
	public void onNodeStoped(BPMAbstractNode node) {
		if(!isRecorder) return;
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(node.getId(),CaseDetailLog.STATE_STOP);
		caseLog.addDetailLog(detailLog);	
		
	}
	public void onNodeZcdb(BPMAbstractNode node) {
		if(!isRecorder) return;
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(node.getId(),CaseDetailLog.STATE_ZCDB);
		caseLog.addDetailLog(detailLog);	
	}

	public void onNodeTakeBack(BPMAbstractNode node) {
		if(!isRecorder) return;
		// A node that is taken back is logged with the same READY state that onNodeReady uses.
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(node.getId(),CaseDetailLog.STATE_READY);
		caseLog.addDetailLog(detailLog);	
	}
	public void clearLogDetail(BPMAbstractNode node){
		if(!isRecorder) return;
		// The current log is cleared first, so a case with no log list still has this node removed
		// here.
		caseLog.clearDetailLog(node);		
		List<BPMCaseLog> list = theCase.getCaseLogList();
		if(list == null){
			return;
		}
		// The loop walks from the last log back to the first and clears the node from each one.
		for(int i = list.size()-1;i>=0;i--){
			BPMCaseLog entry = list.get(i);
			entry.clearDetailLog(node);
		}
	}
	/**
	 * 跳转时记录一下发送环节
	 * @param link
	 */
	public void onTransition(BPMTransition link) {
		if(!isRecorder) return;
		// The link id shares the detail log with node ids and takes the RUN state.
		BPMCaseDetailLog detailLog = new BPMCaseDetailLog(link.getId(),CaseDetailLog.STATE_RUN);
		caseLog.addDetailLog(detailLog);	
	}	
	
	public void CaseFinished(BPMAbstractNode node) {
		if(!isRecorder) return;
		// Action 9 with an empty node id and name marks the whole case as finished.
		caseLog.setAction(9);
		caseLog.setNodeId("");
		caseLog.setNodeName("");
		
	}
	/**
	 * 在流程启动时加入此条记录
	 * @param startUserId
	 * @param status
	 */
	public void StartCase(String startUserId, BPMStatus status,String linkId) {
		if(!isRecorder) return;
		// Action 1 points the log at the start status, using that status's id and name.
		caseLog.setAction(1);
		caseLog.setNodeId(status.getId());
		caseLog.setNodeName(status.getName());
	}

	/**
	 * 记录一条logDetail,将要传递的最终结点，传递人
	 */
	public void FinishActivity(BPMActivity activity,String statusId,String nextLinkId,String userId) {
		if(!isRecorder) return;
		// the log action depends on the activity's object type
		if(activity.getBPMObjectType() == ObjectName.BPMHumenActivity){
			caseLog.setAction(8);		
		}else if(activity.getBPMObjectType() == ObjectName.BPMEventActivity){
			caseLog.setAction(7);	
		}else if(activity.getBPMObjectType() == ObjectName.BPMTimeActivity){
			caseLog.setAction(6);	
		}else if(activity.getBPMObjectType() == ObjectName.BPMSubProcess){
			caseLog.setAction(5);	
		}else{
			caseLog.setAction(2);
		}
		
		caseLog.setNodeId(activity.getId());
		caseLog.setNodeName(activity.getName());
		// The finishing user's id goes into the note field.
		caseLog.setNote(userId);
	}
	/**
	 *  删除active时记录一下,
	 */
	public void CancelActivity(BPMActivity activity) {
		if(!isRecorder) return;
		// Action 3 marks a cancelled activity.
		caseLog.setAction(3);
		caseLog.setNodeId(activity.getId());
		caseLog.setNodeName(activity.getName());
	}
	/**
	 * 暂停活动时记录一下
	 * @param activity
	 */
	public void StopActivity(BPMActivity activity) {
		if(!isRecorder) return;
		// Action 10 marks a stopped activity.
		caseLog.setAction(10);
		caseLog.setNodeId(activity.getId());
		caseLog.setNodeName(activity.getName());
	}
	public void zcdbActivity(BPMActivity activity) {
		if(!isRecorder) return;
		// Action 11 for zcdb.
		caseLog.setAction(11);
		caseLog.setNodeId(activity.getId());
		caseLog.setNodeName(activity.getName());
	}
	public void _takeBackActivity(BPMActivity activity) {
		if(!isRecorder) return;
		// Action 12 marks a taken-back activity.
		caseLog.setAction(12);
		caseLog.setNodeId(activity.getId());
		caseLog.setNodeName(activity.getName());
	}
	public void SetReadyNode(BPMActivity activity, String nextNodeId) {
		if(!isRecorder) return;
		// Action 4 with this activity as the node.
		caseLog.setAction(4);
		caseLog.setNodeId(activity.getId());
		caseLog.setNodeName(activity.getName());
	}	
	
}
