/*
 * A Quartz job that completes a timed activity. It reads caseId, nodeId and domain from the job
 * data map, then asks that domain's engine to finish the node as the timer user.
 */
package net.brirozo.bpm.engine.timer;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.ProcessEngine;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class StartActivityJob implements Job {
	private static final String TIMER_USER = "Activity_SysTimer";

	public void execute(JobExecutionContext context)throws JobExecutionException {
		JobDataMap map = context.getJobDetail().getJobDataMap();
		if(map == null)
			return ;
		String caseId = map.getString("caseId");
		String nodeId = map.getString("nodeId");
		String domain = map.getString("domain");
		try {
			ProcessEngine engine = WAPIFactory.getProcessEngine(domain);
			// A domain with no engine ends the job without error.
			if(engine == null)
				return ;
			// caseId must hold a long; otherwise parseLong throws an unchecked exception.
			engine.finishActivity(TIMER_USER, Long.parseLong(caseId), nodeId, null, null, null, null);
		} catch (BPMException e) {
			throw new JobExecutionException();
		}
	}

}
