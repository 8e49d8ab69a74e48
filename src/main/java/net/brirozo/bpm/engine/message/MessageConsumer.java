/*
 * Holds a persisted subscription that waits for a message: either an event activity in a running
 * case (TYPE_CASE), or a process status where a new case can start (TYPE_PROCESS). checkCondition
 * looks up the engine or definition, the case, the process and the node. It stores them in fields
 * and then tests the message data against the node's condition. For TYPE_CASE, run reuses those
 * fields, so checkCondition must succeed before run. cancel works from the stored ids alone. The
 * paired "2" accessors turn dates into epoch milliseconds for storage.
 */
package net.brirozo.bpm.engine.message;

import java.io.Serializable;
import java.util.Date;

import net.brirozo.bpm.definition.BPMEventActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMStatus;
import net.brirozo.bpm.definition.MessageNode;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ActionRunner;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.wapi.Message;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

public class MessageConsumer implements Serializable {
	
	public static final long serialVersionUID = 1;
	
	public static final String className ="net.brirozo.bmp.engine.message.MessageConsumer";
	
	private long id;
	
	private String desc;
	private String messageId;
	private Date deadlineTime;
	private Date createDate;
	/**
	 * Any value other than the two constants gets the "未知" label and takes the process branch in
	 * checkCondition and run.
	 */
	private int type;
	//类型为消息实例节点
	public static final int TYPE_PROCESS = 1;
	//类型为消息触发节点
	public static final int TYPE_CASE = 2;

	private String domain;
	
	private String processId;
	
	private String nodeId;
	
	private String caseId;
	
	private BPMCase theCase;
	
	private BPMProcess process;
	
	private MessageNode messageNode;
	
	private ProcessEngineImpl  engine;
	
	private BPMEventActivity activity ;

	public String getCaseId() {
		return caseId;
		
	}

	public Date getDeadlineTime() {
		return deadlineTime;
	}
	public long getDeadlineTime2() {
		// 0 means no deadline in both directions, so null becomes 0 and 0 becomes null, including
		// a real time of 0 ms.
		if(deadlineTime==null) return 0;
		return deadlineTime.getTime();
	}
    public String getDesc() {
        return desc;
    }
    public String getDomain() {
        return domain;
    }
    public long getId() {
        return id;
    }
    public String getMessageId() {
        return messageId;
    }
    public String getNodeId() {
        return nodeId;
    }
    public String getProcessId() {
        return processId;
    }
    public int getType() {
        return type;
    }
    public String getTypeName(){
    	if(type==TYPE_CASE) return "活动";
    	if(type==TYPE_PROCESS) return "流程";
    	return "未知";
    }
    public void setCaseId(String value) {
        caseId = value;
    }
    public void setDeadlineTime(Date date) {
        deadlineTime = date;
    }
    public void setDeadlineTime2(long date) {
    	if(date==0) deadlineTime = null;
        else deadlineTime = new Date(date);
    }
    public void setDesc(String value) {
        desc = value;
    }
    public void setDomain(String value) {
        domain = value;
    }
    public void setId(long value) {
        id = value;
    }
    public void setMessageId(String value) {
        messageId = value;
    }
    public void setNodeId(String value) {
        nodeId = value;
    }
    		
    public void setProcessId(String value) {
    	processId = value;
    }
    public void setType(int value) {
        type = value;
    }
    
    public boolean checkCondition(Message msg) throws BPMException{
    	if(type == TYPE_CASE){
			// Each lookup in turn can stop the check with false: engine by domain, then the case
			// by caseId read as a long, then the process by the case's process index, then the
			// node by nodeId. A non-numeric caseId throws NumberFormatException, and a node that
			// is not a BPMEventActivity throws ClassCastException.
			engine = (ProcessEngineImpl) WAPIFactory.getProcessEngine(domain);
			if(engine == null) return false;
			theCase = engine.getCase(Long.parseLong(caseId));
			if(theCase == null) return false;
			process = engine.getProcess(theCase.getProcessIndex());
			if(process == null) return false;
			activity = (BPMEventActivity)  process.getActivityById(nodeId);
			if(activity == null) return false;	
			messageNode = activity.getMessageNode();
			String condition = messageNode.getCondition();
			// A null or empty condition passes without evaluation. Otherwise ActionRunner
			// evaluates it against the message's data map.
			if(condition == null || condition.equals("")){
				return true;
			}
			return ActionRunner.getConditionValue(domain,process,theCase,messageNode,condition,msg.getDataMap());
    	}else{
    		// The process branch reads the definition in its ready state as "admin" and requires a
    		// status with id nodeId.
    		ProcessDefManager processDef = WAPIFactory.getProcessDefManager(domain);
    		if(processDef == null) return false;
    		process = (BPMProcess) processDef.getProcessInReady("admin",processId);
    		if(process == null) return false;	    		
    		BPMStatus status = process.getStatusById(nodeId);
    		if(status == null) return false;
    		// With the condition held empty, a found status makes the check pass.
    		String condition="";
    		if(condition == null || condition.equals("")){
    			return true;
    		}
    		
    		return ActionRunner.getConditionValue(domain,process,null,messageNode,condition,msg.getDataMap());
    	}
    }
    public void run(Message msg) throws BPMException{
    	// Reuses the engine cached by checkCondition, or fetches it by domain.
    	if(engine == null){
    		engine = (ProcessEngineImpl) WAPIFactory.getProcessEngine(domain);
    	}	
    	if(type == TYPE_CASE){
    		// The message actions run on the cached case first, and only then is the waiting
    		// activity finished as "admin".
    		ActionRunner.RunMessage(domain,engine.getContext(),process,theCase,messageNode,msg.getDataMap());
    		engine.finishActivity("admin",process,theCase,activity,null,null,null,null);
    	}else{
    		// Starts a new case at nodeId with the message data, then loads it by the returned id.
    		long caseId = engine.runCase("admin", processId,"", msg.getDataMap(),nodeId,null,false);
    		BPMCase newCase = engine.getCase(caseId);
    		if(messageNode != null)//流程的开始状态没有消息节点
    			ActionRunner.RunMessage(domain,engine.getContext(),process,newCase,messageNode,msg.getDataMap());
    	}
    }   
    public void cancel() throws BPMException{
    	if(engine == null){
    		engine = (ProcessEngineImpl) WAPIFactory.getProcessEngine(domain);
    	}
    	// Only TYPE_CASE needs work here. It finishes the activity through the case id and node id
    	// rather than cached objects, so no earlier checkCondition call is needed.
    	if(type == TYPE_CASE){
    		engine.finishActivity("admin",Long.valueOf(Long.parseLong(caseId)), nodeId,null,null,null,null);
    	}  	
    }
    

	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date date) {
		createDate = date;
	}

	public long getCreateDate2() {
		// A missing create date reports the current time, so two calls can return different
		// values.
		if(createDate == null) return new Date().getTime();
		return createDate.getTime();
	}

	public void setCreateDate2(long date) {
		// Unlike setDeadlineTime2, 0 is kept as the epoch date rather than turned into null.
		createDate = new Date(date);
	}
}
