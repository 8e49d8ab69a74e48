package net.brirozo.bpm.engine.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.execute.ReadyNode;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.junit.Test;

/**
 * Timer nodes in running cases: TimerManager (an execute listener) schedules a StartActivityJob on the
 * Quartz scheduler, which finishes the node through the by-case-id finishActivity.
 */
public class TimerNodeTest {

    private static final String DOMAIN = EngineTestSupport.DOMAIN;

    /** Deploys timer_node.xml as processId with its timer node at the absolute time at (epoch ms). */
    private static String deploy(String processId, long at) throws Exception {
        EngineTestSupport.engine();
        WAPIFactory.getProcessDefManager(DOMAIN).addProcessInDev(
                EngineTestSupport.xml("timer_node.xml", processId).replace("day=\"AT\"", "day=\"" + at + "\""));
        WAPIFactory.getProcessDefManager(DOMAIN).setProcessInDevReady("admin", processId, false);
        return processId;
    }

    private static List caseJobs(long caseId) throws Exception {
        // Timer-node jobs of this one case, with every other filter null and paging 0, 0.
        return TimerManager.getTimerManager().getTimerJob(TimerJobInfo.JOB_TYPE_TIMENODE, caseId, null, null, null, 0, 0);
    }

    /** Waits up to timeoutMillis for the case to leave the running cases; true when it did. */
    private static boolean waitForEnd(ProcessEngineImpl engine, long caseId, long timeoutMillis) throws Exception {
        // The deadline is wall-clock time, so a scheduler that never fires gives false instead of
        // hanging; the case is checked every 100 ms.
        long until = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < until) {
            if (engine.getCaseManager().getCase(Long.valueOf(caseId)) == null) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static String ready(ProcessEngineImpl engine, long caseId) throws Exception {
        BPMCase theCase = engine.getCase(Long.valueOf(caseId));
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < theCase.getReadyActivityList().size(); i++) {
            ids.append(((ReadyNode) theCase.getReadyActivityList().get(i)).getId());
        }
        return ids.toString();
    }

    @Test
    public void timerNodeFinishesWhenItsTimeComes() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        // Two seconds ahead is long enough to see the job before it fires and well inside the 10 s
        // wait.
        long at = System.currentTimeMillis() + 2000;
        long caseId = EngineTestSupport.startCase(deploy("timer_soon", at), "5001", null);
        assertEquals("wait", ready(engine, caseId));
        List jobs = caseJobs(caseId);
        assertEquals(1, jobs.size());
        TimerJobInfo job = (TimerJobInfo) jobs.get(0);
        // Job names are domain.caseId.nodeId, the same key that removeTimeJob and fireTimeJob
        // take.
        assertEquals(DOMAIN + "." + caseId + ".wait", job.getName());
        // The fire time is the configured epoch ms exactly.
        assertEquals(at, job.getNextFireDate().getTime());

        assertTrue(waitForEnd(engine, caseId, 10000));
        BPMCase history = engine.getCaseManager().getHistoryCase(Long.valueOf(caseId));
        assertEquals(CaseInfo.STATE_FINISHED, history.getState());
        assertEquals("end", history.getEndStatusId());
        // A fired job no longer appears for the case.
        assertEquals(0, caseJobs(caseId).size());
    }

    @Test
    public void removedOrCancelledJobDoesNotFireAFiredJobFinishesAtOnceAndAPastTimeDoesNotWait() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        TimerManager timer = TimerManager.getTimerManager();
        long removed = EngineTestSupport.startCase(deploy("timer_removed", System.currentTimeMillis() + 1500),
                "5001", null);
        // The job is removed by name from the case group before its 1.5 s are up.
        assertTrue(timer.removeTimeJob(DOMAIN + "." + removed + ".wait", TimerManager.CASE_GROUP));
        assertEquals(0, caseJobs(removed).size());

        String later = deploy("timer_later", System.currentTimeMillis() + 3600000);
        long cancelled = EngineTestSupport.startCase(later, "5001", null);
        BPMCase theCase = engine.getCase(Long.valueOf(cancelled));
        engine.cancelCase("5001", theCase, engine.getProcess(theCase.getProcessIndex()));
        // Cancelling the case drops its pending timer job.
        assertEquals(0, caseJobs(cancelled).size());

        long fired = EngineTestSupport.startCase(later, "5001", null);
        // The time is an hour away, so only this manual fire can finish the node; a second fire
        // finds no job and gives false.
        assertTrue(timer.fireTimeJob(DOMAIN + "." + fired + ".wait", TimerManager.CASE_GROUP));
        assertEquals(CaseInfo.STATE_FINISHED,
                engine.getCaseManager().getHistoryCase(Long.valueOf(fired)).getState());
        assertFalse(timer.fireTimeJob(DOMAIN + "." + fired + ".wait", TimerManager.CASE_GROUP));
        // fireTimeJob took 3 s: the removed job's time has passed without finishing its node
        assertEquals("wait", ready(engine, removed));

        // A time already passed does not wait: the case is in history straight after the start and
        // no job is kept.
        long past = EngineTestSupport.startCase(deploy("timer_past", System.currentTimeMillis() - 1000), "5001", null);
        assertNotNull(engine.getCaseManager().getHistoryCase(Long.valueOf(past)));
        assertEquals(0, caseJobs(past).size());
    }

    private static long deadlineJobMinutes(long caseId, String name, long start) throws Exception {
        List jobs = TimerManager.getTimerManager().getTimerJob(TimerJobInfo.JOB_TYPE_DEADLINE, caseId, null, null, null, 0, 0);
        for (int i = 0; i < jobs.size(); i++) {
            TimerJobInfo job = (TimerJobInfo) jobs.get(i);
            if (job.getName().equals(DOMAIN + "." + caseId + "." + name)) {
                // Minutes from start to fire, rounded so the few ms between start and scheduling
                // drop out, e.g. 3,000,020 ms gives 50; -1 when no job has that name.
                return Math.round((job.getNextFireDate().getTime() - start) / 60000.0);
            }
        }
        return -1;
    }

    @Test
    public void humanNodeWithADealTermGetsItsReminderAndDeadlineJobs() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("timer_deadline.xml", "timer_deadline");
        long start = System.currentTimeMillis();
        long caseId = EngineTestSupport.startCase(processId, "5001", null);
        // Node b gets two jobs, b1 and b2, at 50 and 60 minutes.
        assertEquals(50, deadlineJobMinutes(caseId, "b1", start));
        assertEquals(60, deadlineJobMinutes(caseId, "b2", start));

        start = System.currentTimeMillis();
        engine.finishActivity("5002", Long.valueOf(caseId), "b", null, null, null, null);
        assertEquals(30, deadlineJobMinutes(caseId, "c1", start));
        // Once b is finished, node c gets only a c1 job.
        assertEquals(-1, deadlineJobMinutes(caseId, "c2", start));

        BPMCase theCase = engine.getCase(Long.valueOf(caseId));
        engine.cancelCase("5001", theCase, engine.getProcess(theCase.getProcessIndex()));
        // Cancelling the case removes deadline jobs as well.
        assertEquals(-1, deadlineJobMinutes(caseId, "c1", start));
    }
}
