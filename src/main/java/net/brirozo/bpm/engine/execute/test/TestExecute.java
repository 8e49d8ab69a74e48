/*
 * JUnit 3 test that starts the process engine, takes the engine for domain Engine_1 and builds a
 * BPMExecute on the same process pool and case manager it keeps in fields. The case scenario gets
 * case ids from StartCase and loads each case from the case manager. For the second case it
 * finishes the first ready activity through BPMExecute.FinishActivity, then reloads and prints the
 * case. check then requires that no activity is ready and that the first ready status is an end
 * node.
 */
package net.brirozo.bpm.engine.execute.test;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMEnd;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.BPMExecute;
import net.brirozo.bpm.engine.execute.CaseManager;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.execute.ProcessPool;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

public class TestExecute extends TestCase{
	BPMExecute execute;
	ProcessPool processes;
	CaseManager caseManager;
	String domain = "Engine_1";
	public TestExecute(String name) throws BPMException {
		super(name);
		// The engine is set up with a null argument before any engine is looked up for the domain.
		WAPIFactory.initEngine(null);
		ProcessEngineImpl engine = (ProcessEngineImpl) WAPIFactory.getProcessEngine(domain);
		caseManager = engine.getCaseManager();
		processes = engine.getProcessPool();
		// The ProcessPool and CaseManager handed in here are the same objects the test later
		// queries.
		execute = new BPMExecute(engine.getDomain(), null, engine.getDatabase(), processes, caseManager, engine.getListener());
	}
	public void testCacheOrg() throws BPMException{
	}
	private long StartCase(String processId){
		return 0;
	
	}
	public void atestStartCase() throws BPMException{
		String user = "user";
		String processId = "test1";
		long caseId = StartCase(processId);
		BPMCase theCase = caseManager.getCase(caseId);
		check(theCase);
		System.out.println();
	
        processId = "test2";
        caseId = StartCase(processId);
        theCase = caseManager.getCase(caseId);
        // Throws if the case has no ready activity, and also if the first entry is not a
        // BPMActivity.
        BPMActivity activity = (BPMActivity)  theCase.getReadyActivityList().get(0);
        // Passed in empty and printed after the call, so the output shows whatever FinishActivity
        // put into it.
        Map returnData = new HashMap();
        execute.FinishActivity(user,caseId, activity.getId(),null,null,returnData,null);
        System.out.println("FinishActivity return Data:"+returnData);
        // Reloaded after FinishActivity so that check sees the case's state after the step.
        theCase = caseManager.getCase(caseId);
        printCase(theCase);
        check(theCase);
        
	}
	private void printCase(BPMCase theCase){
		System.out.println("ReadyActivity:"+theCase.getReadyActivityList());
		System.out.println("ReadyStatus:"+theCase.getReadyStatusList());
		System.out.println("dataMap:"+theCase.getDataMap());
		
	}
	private void check(BPMCase theCase) throws BPMException{
		// Any activity still ready means the case has not reached its end.
		if(theCase.getReadyActivityList().size()!=0) throw new BPMException("SYSTEM_ERROR");
        // The cast throws ClassCastException unless the first ready status is a BPMEnd; an empty
        // list throws IndexOutOfBoundsException.
        BPMEnd end = (BPMEnd) theCase.getReadyStatusList().get(0);
        
	}
}
