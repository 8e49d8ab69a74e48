/*
 * A Quartz job that starts a new case of a process on a timer. It reads processId, nodeId and
 * domain from the job data map and passes them to that domain engine's runCase.
 */
package net.brirozo.bpm.engine.timer;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.ProcessEngine;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class StartProcessJob implements Job {
	private static final String TIMER_USER = "Process_SysTimer";

	public void execute(JobExecutionContext context)throws JobExecutionException {
		JobDataMap map = context.getJobDetail().getJobDataMap();
		String processId = map.getString("processId");
		String nodeId = map.getString("nodeId");
		String domain = map.getString("domain");
		try {
			ProcessEngine engine = WAPIFactory.getProcessEngine(domain);
			engine.runCase("admin",processId, TIMER_USER, null, nodeId, null, false);
		} catch (BPMException e) {
			// The original BPMException is not attached as the cause.
			throw new JobExecutionException();
		}
	}
	
	

}
