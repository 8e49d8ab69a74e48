/*
 * Quartz job that fires a deadline event for one activity of a running case: it reads the domain,
 * case, process index, node and deadline number from the job's data map, resolves the engine, case
 * and process in that order, and hands the chosen event to ActionRunner. If the engine, case or
 * process cannot be found, it returns quietly and no actions run.
 */
package net.brirozo.bpm.engine.timer;

import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.event.Event;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ActionRunner;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CreateDeadlineEventJob implements Job {
	private static final String TIMER_USER = "Deadline_SysTimer";

	public void execute(JobExecutionContext context)throws JobExecutionException {
		JobDataMap map = context.getJobDetail().getJobDataMap();
	    String processIndex = map.getString("processIndex");
	    String nodeId = map.getString("nodeId");
	    String domain = map.getString("domain");
	    // caseId and num are parsed before the try block, so a missing or non-numeric value leaves
	    // as a runtime exception, not a JobExecutionException.
	    long caseId = Long.parseLong(map.getString("caseId"));
	    int num = Integer.parseInt(map.getString("num"));
	    try {
			ProcessEngineImpl engine = (ProcessEngineImpl)WAPIFactory.getProcessEngine(domain);
			if(engine == null)
				return ;
			BPMCase theCase = engine.getCase(caseId);
			if(theCase == null)
				return ;
			// The process is looked up through the case's own process index; the processIndex
			// value read from the job data is not used here.
			BPMProcess process = engine.getProcess(theCase.getProcessIndex());
			if(process == null)
				return ;
			BPMActivity activity = process.getActivityById(nodeId);			
			// event 15 for the first deadline, 16 otherwise
			int EventId = 0;
			if(num == 1)
				EventId = Event.WORKITEM_MESSAGE1;
			else
				EventId = Event.WORKITEM_MESSAGE2;
			ActionRunner.Run(domain, engine.getContext(), EventId, process, theCase, activity);
			
		} catch (BPMException e) {
			// Any BPMException raised during lookup or action execution is reported to Quartz as a
			// plain JobExecutionException.
			throw new JobExecutionException();
		}	    
	}

}
