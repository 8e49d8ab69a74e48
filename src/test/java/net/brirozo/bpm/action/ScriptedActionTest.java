package net.brirozo.bpm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.execute.ReadyNode;
import net.brirozo.bpm.util.StringUtil;

import org.junit.Test;

public class ScriptedActionTest {

    /**
     * Ids come in the case's ready-list order, so the string comparisons below also check that
     * order.
     */
    private static List readyIds(BPMCase theCase) {
        List ids = new ArrayList();
        for (int i = 0; i < theCase.getReadyActivityList().size(); i++) {
            ids.add(((ReadyNode) theCase.getReadyActivityList().get(i)).getId());
        }
        return ids;
    }

    private static Map amount(int value) {
        Map data = new HashMap();
        data.put("amount", Integer.valueOf(value));
        return data;
    }

    @Test
    public void nodeActionSetsDataWhenTheNodeFinishesAndTheConditionRoutesByIt() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("act_route.xml", "act_route_job");
        // The case starts with amount 20; the job actions run in this process work from that
        // value.
        long caseId = EngineTestSupport.startCase(processId, "5001", amount(20));
        assertEquals("[fill]", readyIds(engine.getCase(caseId)).toString());
        assertEquals(Integer.valueOf(20), engine.getCase(caseId).getDataMap().get("amount"));

        engine.finishActivity("5002", caseId, "fill", null, null, new HashMap(), null);
        BPMCase theCase = engine.getCase(caseId);
        // Finishing fill ran the node action, which moved amount from 20 to 520; the condition
        // routes on the new value, so big becomes ready.
        assertEquals(Integer.valueOf(520), theCase.getDataMap().get("amount"));
        assertEquals("[big]", readyIds(theCase).toString());
        // the node variable the start action emptied takes the value; the case gets no such variable
        assertEquals("done", theCase.getNodeDataMap("fill").get("memo"));
        assertFalse(theCase.getDataMap().containsKey("memo"));
    }

    @Test
    public void onlyTheActionOfTheFiredEventRuns() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("act_route.xml", "act_route_event");
        long caseId = EngineTestSupport.startCase(processId, "5001", amount(20));
        // Only the action of the event this call fires may run: amount becomes 7, note is set, and
        // fill stays ready because the node did not finish.
        engine.zcdbActivity("5002", caseId, "fill", null, null, new HashMap(), null);
        BPMCase theCase = engine.getCase(caseId);
        assertEquals(Integer.valueOf(7), theCase.getDataMap().get("amount"));
        assertEquals("Activity saved for later", theCase.getDataMap().get("note"));
        assertEquals("[fill]", readyIds(theCase).toString());
    }

    @Test
    public void anActionThatDoesNotCompileIsReported() throws Exception {
        String processId = EngineTestSupport.deploy("act_bad.xml", "act_bad_compile");
        try {
            // The action fails to compile when the case starts, so the error comes from startCase,
            // not from deploy.
            EngineTestSupport.startCase(processId, "5001", null);
            fail("the action does not compile");
        } catch (BPMException e) {
            assertEquals("COMPILE_ERROR", e.getExceptionCode());
            // The message must quote the script line that failed to compile.
            assertTrue(e.getMessage(), e.getMessage().contains("amount = \"many\";"));
        }
    }

    @Test
    public void aRegisteredActionIsSavedAndImportedIntoScripts() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("act_import.xml", "act_import_registry");
        String implClass = StringUtil.class.getName();
        ActionManager manager = ActionManager.getActionManager();
        ActionComponent action = new ActionComponent();
        action.setName("StringUtil");
        action.setType("default");
        action.setImplClass(implClass);
        manager.addAction(action);
        // The finally block removes the action even when an assertion fails; otherwise later tests
        // would still import the class.
        try {
            manager.init();
            assertEquals("default", manager.findAction(implClass).getType());
            long caseId = EngineTestSupport.startCase(processId, "5001", null);
            assertEquals("a+b", engine.getCase(caseId).getDataMap().get("tag"));
        } finally {
            manager.removeAction(implClass);
        }
        // init after removal rebuilds the registry. The class must then be gone from both the
        // lookup and the import string.
        manager.init();
        assertNull(manager.findAction(implClass));
        assertFalse(manager.getActionImportStr().contains(implClass));
    }

    @Test
    public void scriptDateHelpersKeepEachThreadsDate() throws Exception {
        final List wrong = Collections.synchronizedList(new ArrayList());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Each thread has its own day, 2024-01-10 to 2024-04-13, so a value crossing threads
            // shows up as a mismatch.
            final String day = "2024-0" + (t + 1) + "-1" + t;
            threads[t] = new Thread() {
                public void run() {
                    // Each thread stops early once any thread has recorded a problem.
                    for (int i = 0; i < 2000 && wrong.isEmpty(); i++) {
                        try {
                            String back = Util.DateToString(Util.getDate(day));
                            if (!day.equals(back)) {
                                wrong.add(day + " came back as " + back);
                            }
                        } catch (RuntimeException e) {
                            // Exceptions are recorded, because a throw inside a thread would not
                            // fail the test.
                            wrong.add(e);
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        assertTrue(wrong.toString(), wrong.isEmpty());
    }
}
