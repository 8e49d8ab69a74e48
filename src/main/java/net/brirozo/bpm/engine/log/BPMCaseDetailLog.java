/*
 * Detail entry of a case log, holding a node id, an integer state and two optional text
 * attributes; the constructor sets the node id and state.
 */
package net.brirozo.bpm.engine.log;

import net.brirozo.bpm.engine.wapi.CaseDetailLog;

public class BPMCaseDetailLog extends CaseDetailLog{
	public static final long serialVersionUID = 1;
	public BPMCaseDetailLog(String nodeId,int state){
		setNodeId(nodeId);
		setState(state);
	}
	public void setNodeId(String value){
		nodeId = value;
	}
	
	public void setState(int value){
		this.state = value;
	}
	public void setAttri_1(String value){
		attri_1 = value;
	}
	public void setAttri_2(String value){
		attri_2 = value;
	}
}
