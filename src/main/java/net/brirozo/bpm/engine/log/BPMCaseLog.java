/*
 * Builds one log entry of a case. The constructor stamps the current time and passes the entry to
 * the case through addCaseLog, and setters then fill in its action, node and note. Detail entries
 * go into a list that is created on first add, and clearDetailLog removes those recorded for one
 * node.
 */
package net.brirozo.bpm.engine.log;

import java.util.ArrayList;
import java.util.Date;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.wapi.CaseDetailLog;
import net.brirozo.bpm.engine.wapi.CaseLog;

public class BPMCaseLog extends CaseLog{
	public static final long serialVersionUID = 1;
	public BPMCaseLog(BPMCase theCase){
		setDatetime(new Date());
		// The entry is handed to the case before any of its other fields are set.
		theCase.addCaseLog(this);
	}
	public void addDetailLog(CaseDetailLog detailLog){
		// Null details are ignored, so the list never holds null.
		if(detailLog == null) return;
		if(detailLogList == null){
			detailLogList = new ArrayList();
		}
		detailLogList.add(detailLog);
	}
	public void setAction(int value){
		action = value;
	}
	/**
	 * 将要被删除
	 */
	@Deprecated
	public void setCaseId(int value){
		caseId = value;
	}
	public void setDatetime(Date date){
		datetime = date;
	}
	public void setNodeId(String value){
		nodeId = value;
	}
	public void setNote(String value){
		note = value;
	}
	public void setNodeName(String value){
		nodeName = value;
	}
	public void clearDetailLog(BPMAbstractNode node){
		if(detailLogList == null || detailLogList.size() == 0){
			return;
		}
		// Walks backwards so a removal does not shift entries not yet visited; with size 3 and
		// matches at 1 and 2, index 2 goes first, then 1.
		for(int i=detailLogList.size()-1;i>=0;i--){
			CaseDetailLog detailLog = (CaseDetailLog)detailLogList.get(i);
			String nodeId = detailLog.nodeId;
			// Entries with a null nodeId never match; a node whose id is null makes this throw
			// NullPointerException.
			if(node.getId().equals(nodeId)){
				detailLogList.remove(i);
			}
		}
	}
}
