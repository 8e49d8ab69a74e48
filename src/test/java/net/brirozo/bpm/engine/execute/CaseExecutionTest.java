package net.brirozo.bpm.engine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.junit.Test;

public class CaseExecutionTest {

    private static List readyIds(BPMCase theCase) {
        List ids = new ArrayList();
        for (int i = 0; i < theCase.getReadyActivityList().size(); i++) {
            ids.add(((ReadyNode) theCase.getReadyActivityList().get(i)).getId());
        }
        return ids;
    }

    @Test
    public void caseRunsThroughAndSplitAndJoinToItsEndAndHistory() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("parallel.xml", "case_parallel");
        long caseId = EngineTestSupport.startCase(processId, "5001", null);
        assertEquals(CaseInfo.STATE_RUNNING, engine.getCaseInfo("5001", caseId).getState());
        // The split leaves two ready activities, b and c.
        assertEquals(2, readyIds(engine.getCase(caseId)).size());

        engine.finishActivity("5002", caseId, "b", null, null, new HashMap(), null);
        assertEquals("[c]", readyIds(engine.getCase(caseId)).toString());

        engine.finishActivity("5003", caseId, "c", null, null, new HashMap(), null);
        // A finished case leaves the running cases and is only found in history.
        assertNull(engine.getCaseManager().getCase(caseId));
        BPMCase history = engine.getCaseManager().getHistoryCase(caseId);
        assertEquals(CaseInfo.STATE_FINISHED, history.getState());
        assertEquals("end", history.getEndStatusId());
        String log = engine.getCaseLogXML("5001", caseId);
        // The log must record the join and the end with S="3", and b with A="8".
        assertTrue(log, log.contains("<F N=\"join\" S=\"3\"/>"));
        assertTrue(log, log.contains("<L A=\"8\" N=\"b\""));
        assertTrue(log, log.contains("<F N=\"end\" S=\"3\"/>"));
    }

    @Test
    public void runningCasesMoveToTheNewVersionOfTheirProcess() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("parallel.xml", "case_replace");
        long first = EngineTestSupport.startCase(processId, "5001", null);
        long second = EngineTestSupport.startCase(processId, "5001", null);
        // The index is read before the update, since replacing the process gives running cases a
        // new index.
        String oldIndex = engine.getCase(first).getProcessIndex();
        // the new version has an activity d between the join and the end
        ProcessDefManager defManager = WAPIFactory.getProcessDefManager(EngineTestSupport.DOMAIN);
        // The new version puts activity d between the join and the end by replacing link l6 and
        // adding l7.
        defManager.updateProcessInDev("admin", BPMProcess.fromXML(EngineTestSupport.xml("parallel.xml", processId)
                .replace("<link type=\"11\" id=\"l6\" from=\"join\" to=\"end\"/>", "<node type=\"6\" id=\"d\" name=\"D\">"
                        + "<actor role=\"Actor\" partyType=\"Member\" partyId=\"5004\" accountId=\"1001\" condition=\"0\"/></node>"
                        + "<link type=\"11\" id=\"l6\" from=\"join\" to=\"d\"/><link type=\"11\" id=\"l7\" from=\"d\" to=\"end\"/>")));
        defManager.setProcessInDevReady("admin", processId, false);
        String newIndex = ((BPMProcess) defManager.getProcessInReady("admin", processId)).getIndex();
        assertTrue(!newIndex.equals(oldIndex));

        // Both running cases move to the new index, not just the one whose index was looked up.
        engine.replaceProcessByProcessIndex("admin", oldIndex, processId);
        assertEquals(newIndex, engine.getCase(first).getProcessIndex());
        assertEquals(newIndex, engine.getCase(second).getProcessIndex());
        // A null data map is accepted when finishing an activity.
        engine.finishActivity("5002", second, "b", null, null, null, null);
        engine.finishActivity("5003", second, "c", null, null, null, null);
        assertEquals("[d]", readyIds(engine.getCase(second)).toString());
    }

    @Test
    public void cancelAndSuspendChangeTheStateAndOnlyReadyActivitiesFinish() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("parallel.xml", "case_states");
        long caseId = EngineTestSupport.startCase(processId, "5001", null);
        try {
            // The join is not a ready activity, so finishing it is refused.
            engine.finishActivity("5002", caseId, "join", null, null, null, null);
            fail("the join is not a ready activity");
        } catch (BPMException e) {
            assertEquals("READYACTIVITY_NOT_EXITE_IN_CASE", e.getExceptionCode());
        }

        engine.suspendCase("5001", caseId, true);
        assertEquals(CaseInfo.STATE_SUSPENDED, engine.getCase(caseId).getState());
        // A suspended case refuses to finish activities with the same code as an activity that is
        // not ready.
        try {
            engine.finishActivity("5002", caseId, "b", null, null, null, null);
            fail("a suspended case does not move");
        } catch (BPMException e) {
            assertEquals("READYACTIVITY_NOT_EXITE_IN_CASE", e.getExceptionCode());
        }
        engine.suspendCase("5001", caseId, false);
        engine.finishActivity("5002", caseId, "b", null, null, null, null);

        BPMCase theCase = engine.getCase(caseId);
        // Cancelling removes the case from the running cases; history keeps it with the cancel
        // state.
        engine.cancelCase("5001", theCase, engine.getProcess(theCase.getProcessIndex()));
        assertNull(engine.getCaseManager().getCase(caseId));
        assertEquals(CaseInfo.STATE_CANCEL, engine.getCaseManager().getHistoryCase(caseId).getState());
    }

    @Test
    public void finishedActivityIsTakenBackWhileTheJoinWaitsAndCasesAreListedByStartDate() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("parallel.xml", "case_takeback");
        // Set one second back, so the case's start time falls inside the range even with a coarse
        // clock.
        Date before = new Date(System.currentTimeMillis() - 1000);
        long caseId = EngineTestSupport.startCase(processId, "5001", null);
        engine.finishActivity("5002", caseId, "b", null, null, null, null);

        BPMCase theCase = engine.getCase(caseId);
        BPMProcess process = engine.getProcess(theCase.getProcessIndex());
        BPMExecute execute = EngineTestSupport.execute();
        // The join is still waiting for c, so b, which was already finished, can be taken back.
        // The calls return 1 for c and 0 for b, and b becomes ready again after c.
        assertEquals(1, execute.takeBackActivity("5003", process, theCase, process.getActivityById("c")));
        assertEquals(0, execute.takeBackActivity("5002", process, theCase, process.getActivityById("b")));
        assertEquals("[c, b]", readyIds(engine.getCase(caseId)).toString());

        // Cases started between before and now include this one. Starting the range at now with no
        // end finds none.
        List cases = engine.getCaseList("admin", null, processId, null, null, null, before, new Date(), 0, 0, 10);
        assertEquals(1, cases.size());
        assertEquals(caseId, ((CaseInfo) cases.get(0)).getId());
        assertEquals(0, engine.getCaseList("admin", null, processId, null, null, null, new Date(), null, 0, 0, 10)
                .size());
    }

    @Test
    public void updatingARunningProcessKeepsItsStoredStateAndCreateDate() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("parallel.xml", "case_update_process");
        String index = engine.getCase(EngineTestSupport.startCase(processId, "5001", null)).getProcessIndex();
        // The process is marked finished first, so the test can check that the update keeps the
        // stored state.
        engine.getProcessPool().finishProcessState(index);
        DataUtil data = new DataUtil(engine.getDatabase());
        long created = ((ProcessInRunningDAO) data.load(index, ProcessInRunningBLOBDAO.class)).getCreateDate2();
        // Waits so that a create date rewritten by the update would differ from the stored one.
        Thread.sleep(20);

        engine.updateRunningProcess(engine.getProcess(index));
        ProcessInRunningDAO stored = (ProcessInRunningDAO) data.load(index, ProcessInRunningBLOBDAO.class);
        assertEquals(StateEnum.processState.finished.ordinal(), stored.getState());
        assertEquals(created, stored.getCreateDate2());
    }
}
