package net.brirozo.bpm.engine.subprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.execute.ReadyNode;
import net.brirozo.bpm.engine.execute.SubCaseInfo;
import net.brirozo.bpm.engine.execute.SubProcessDAO;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.role.RoleManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sub-process nodes. The engine is not licensed, so ExecuteSubProcess's runCase is refused and the node
 * waits; the test then does, behind the check, what runCase does for the sub-case (BPMExecute.StartCase
 * as a sub-process) and what ExecuteSubProcess.onActivityReady does with the id it returns (the
 * SubProcessDAO relation under "domain%_&caseId" and the SubCaseInfo on the parent). Ending the
 * sub-cases then runs the engine's own code: ExecuteSubProcess.onCaseFinish.
 */
public class SubProcessTest {

    private static final String DOMAIN = EngineTestSupport.DOMAIN;

    /**
     * Ready node ids in list order, for comparing with text such as [sub].
     */
    private static List readyIds(BPMCase theCase) {
        List ids = new ArrayList();
        for (int i = 0; i < theCase.getReadyActivityList().size(); i++) {
            ids.add(((ReadyNode) theCase.getReadyActivityList().get(i)).getId());
        }
        return ids;
    }

    @BeforeClass
    public static void deploy() throws Exception {
        EngineTestSupport.deploy("sub_child.xml", "sub_child");
        EngineTestSupport.deploy("sub_parent.xml", "sub_parent");
        WAPIFactory.getProcessDefManager(DOMAIN).addProcessInDev(EngineTestSupport.xml("sub_parent.xml",
                "sub_parent_two").replace("subCaseNum=\"1\"", "subCaseNum=\"2\""));
        WAPIFactory.getProcessDefManager(DOMAIN).setProcessInDevReady("admin", "sub_parent_two", false);
    }

    /**
     * The child test expects amount 7 to be mapped into the sub-case.
     */
    private static long startParent(String parentId) throws Exception {
        Map data = new HashMap();
        data.put("amount", Integer.valueOf(7));
        return EngineTestSupport.startCase(parentId, "5001", data);
    }

    /** ExecuteSubProcess.onActivityReady for sub-case index of number, past runCase's licence check. */
    private static long startSubCase(ProcessEngineImpl engine, long parentId, int index, int number)
            throws Exception {
        BPMCase parent = engine.getCase(parentId);
        BPMSubProcess node = (BPMSubProcess) engine.getProcess(parent.getProcessIndex()).getActivityById("sub");
        Map data = node.getInputDataMap(parent.getDataMap(), parent.getNodeDataMap("sub"));
        // These keys tie the child to its parent case and to its position index among number
        // sub-cases.
        data.put("_parentCaseId", Long.valueOf(parentId));
        data.put("_subCaseIndex", Integer.valueOf(index));
        data.put("_subCaseNumber", Integer.valueOf(number));
        data.put("appName", parent.getData("appName"));
        // The final true starts the case as a sub-process, which getSubProcess later reads back as
        // 1.
        long childId = EngineTestSupport.execute().StartCase(WorkFlowOrgManager.getWorkFlowOrgManager(DOMAIN),
                RoleManager.getManager(DOMAIN), parent.getStartUser(), node.getSubProcessId(), parent.getName(),
                data, node.getStartStatusId(), null, true);
        SubProcessDAO dao = new SubProcessDAO(engine.getDatabase());
        // When the child ends, onCaseFinish finds its parent through this row; without it the
        // parent never moves on.
        dao.setId(DOMAIN + "%_&" + childId);
        dao.setChildcase(childId);
        dao.setChilddomain(DOMAIN);
        dao.setParentcase(parentId);
        dao.setParentdomain(DOMAIN);
        dao.setActivityId("sub");
        dao.add();
        SubCaseInfo info = new SubCaseInfo();
        info.activityId = "sub";
        info.caseId = childId;
        info.domain = DOMAIN;
        // The parent tracks open sub-cases in this list, and updateCase stores it so the next
        // getCase sees it.
        parent.addSubCase(info);
        engine.updateCase(parent);
        return childId;
    }

    private static void finishChild(ProcessEngineImpl engine, long childId, String answer) throws Exception {
        Map data = new HashMap();
        data.put("answer", answer);
        // User 5002 completes the child's work node; answer is the value that comes back to the
        // parent as result.
        engine.finishActivity("5002", Long.valueOf(childId), "work", null, null, data, null);
    }

    @Test
    public void subCaseGetsTheMappedDataAndItsEndReturnsDataAndMovesTheParentOn() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        long parentId = startParent("sub_parent");
        assertEquals("[sub]", readyIds(engine.getCase(parentId)).toString());
        // runCase refuses the sub-case (no licence): the node waits, also when told whether to send messages
        BPMCase waiting = engine.getCase(parentId);
        BPMProcess process = engine.getProcess(waiting.getProcessIndex());
        assertTrue(engine.getListener().onActivityReady(DOMAIN, process, waiting,
                (BPMActivity) process.getActivityById("sub"), Boolean.TRUE));

        long childId = startSubCase(engine, parentId, 0, 1);
        BPMCase child = engine.getCase(childId);
        assertEquals(Integer.valueOf(7), child.getDataMap().get("amount"));
        assertEquals(1, child.getSubProcess());

        finishChild(engine, childId, "approved");
        assertEquals(CaseInfo.STATE_FINISHED, engine.getCaseManager().getHistoryCase(childId).getState());
        // The parent has left the running cases, so getCase gives null and the case is found in
        // history instead.
        assertNull(engine.getCaseManager().getCase(parentId));
        BPMCase parent = engine.getCaseManager().getHistoryCase(parentId);
        assertEquals(CaseInfo.STATE_FINISHED, parent.getState());
        assertEquals("approved", parent.getDataMap().get("result"));
    }

    @Test
    public void parentWaitsForAllItsSubCasesAndIgnoresThemOnceCancelled() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        long parentId = startParent("sub_parent_two");
        long first = startSubCase(engine, parentId, 0, 2);
        long second = startSubCase(engine, parentId, 1, 2);
        assertEquals(Integer.valueOf(1), engine.getCase(second).getDataMap().get("_subCaseIndex"));

        finishChild(engine, first, "first");
        BPMCase parent = engine.getCase(parentId);
        // With one of two sub-cases done, the parent stays on sub and keeps only the second child
        // in its list.
        assertEquals("[sub]", readyIds(parent).toString());
        assertEquals(1, parent.getSubCaseList().size());
        assertEquals(second, ((SubCaseInfo) parent.getSubCaseList().get(0)).caseId);
        // The first child's answer is copied to the parent at once, before the last sub-case ends.
        assertEquals("first", parent.getDataMap().get("result"));

        finishChild(engine, second, "second");
        parent = engine.getCaseManager().getHistoryCase(parentId);
        assertEquals(CaseInfo.STATE_FINISHED, parent.getState());
        assertEquals("second", parent.getDataMap().get("result"));

        long cancelledId = startParent("sub_parent_two");
        long orphan = startSubCase(engine, cancelledId, 0, 2);
        parent = engine.getCase(cancelledId);
        // The parent is cancelled while the orphan is still running.
        engine.cancelCase("5001", parent, engine.getProcess(parent.getProcessIndex()));
        finishChild(engine, orphan, "late");
        parent = engine.getCaseManager().getHistoryCase(cancelledId);
        assertEquals(CaseInfo.STATE_CANCEL, parent.getState());
        // The late answer is not copied into the cancelled parent.
        assertEquals("", parent.getDataMap().get("result"));
    }
}
