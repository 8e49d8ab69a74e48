package net.brirozo.bpm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.database.TableKey;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.BPMExecute;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.engine.wapi.WorkItem;
import net.brirozo.bpm.engine.wapi.WorkItemManager;
import net.brirozo.bpm.role.RoleManager;

import org.junit.Test;

/**
 * Work items through the manager the start hands to WAPIFactory. Activity "a" of task_review.xml goes to
 * the two members of department 2002 (5002, 5003), then "b" to 5004. Calls the engine makes behind its licence
 * check are made here through BPMExecute.
 */
public class WorkItemManagerTest {

    private static WorkItemManager manager() throws Exception {
        EngineTestSupport.engine();
        return WAPIFactory.getWorkItemManager("Task_1");
    }

    /** Deploys task_review.xml as processId, activity "a" in the given process mode and with extra attributes. */
    private static String deploy(String processId, String mode, String attributes) throws Exception {
        EngineTestSupport.engine();
        ProcessDefManager defManager = WAPIFactory.getProcessDefManager(EngineTestSupport.DOMAIN);
        // Either replacement changes nothing if its text is missing from task_review.xml. The
        // attributes land on the "Review A" activity, that is "a". Each test uses its own
        // processId so its cases stay apart.
        defManager.addProcessInDev(EngineTestSupport.xml("task_review.xml", processId)
                .replace("processMode=\"single\"", "processMode=\"" + mode + "\"")
                .replace("name=\"Review A\"", "name=\"Review A\" " + attributes));
        defManager.setProcessInDevReady("admin", processId, false);
        return processId;
    }

    /** The case's items in the user's pending list. */
    private static List<WorkItem> pending(WorkItemManager manager, String user, long caseId) throws Exception {
        List<WorkItem> items = new ArrayList<WorkItem>();
        // The pending list holds items of every case of the user, hence the filter by case id.
        for (Object o : manager.getWorkItemList(user, 0, 0)) {
            if (((WorkItem) o).getCaseId() == caseId) {
                items.add((WorkItem) o);
            }
        }
        return items;
    }

    /** Performer/state of each finished item of the case, finished between the epoch and now. */
    private static String history(WorkItemManager manager, long caseId) throws Exception {
        List list = manager.getHistoryWorkitemList(null, null, null, null, null, null, caseId, null, null, null,
                new Date(0), new Date(), 0, 0, 0, false);
        List<String> items = new ArrayList<String>();
        for (Object o : list) {
            items.add(((WorkItem) o).getPerformer() + "/" + ((WorkItem) o).getState());
        }
        // Sorting keeps the assertions independent of the history query's order, e.g. "[5002/2,
        // 5003/1]".
        Collections.sort(items);
        return items.toString();
    }

    /** What engine.finishActivity(user, process, case, activity, ...) does after its licence check. */
    private static void finishActivityBehindCheck(String user, long caseId, String activityId) throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        BPMCase theCase = engine.getCase(caseId);
        BPMProcess process = engine.getProcess(theCase.getProcessIndex());
        // Finishing the items alone leaves the case at "a"; "b" is created only after this call.
        EngineTestSupport.execute().FinishActivity(user, process, theCase, process.getActivityById(activityId), null,
                null, new HashMap(), null);
    }

    private static List<Long> ids(List items) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : items) {
            ids.add(((WorkItem) o).getId());
        }
        return ids;
    }

    /** The case's item log has an item whose actions are these, with its log entries. */
    private static void assertLogged(String log, String actions) {
        assertTrue(log, log.matches("(?s).*AS=\"" + actions + "\"[^>]*><L A=\"0\".*"));
    }

    private static void assertCode(String code, BPMException e) {
        assertEquals(e.getMessage(), code, e.getExceptionCode());
    }

    @Test
    public void readyActivityGivesEachParticipantAnItemAndTheFirstToFinishMovesTheCaseOn() throws Exception {
        WorkItemManager manager = manager();
        long caseId = EngineTestSupport.startCase(deploy("task_job", "competition", ""), "5001", null);
        WorkItem item = pending(manager, "5002", caseId).get(0);
        WorkItem other = pending(manager, "5003", caseId).get(0);
        assertEquals("a", item.getActivityId());
        // Before anyone finishes, 5003's item of the same activity is listed with state 7.
        assertEquals(7, other.getState());

        manager.finishWorkItem("5002", item.getId(), null, null, new HashMap(), null);
        // In competition mode the first finished item removes the others from their pending lists.
        // History then records them with state 1, as for the cancelled item of the finishNum case.
        assertTrue(pending(manager, "5003", caseId).isEmpty());
        assertEquals("[5002/2, 5003/1]", history(manager, caseId));
        assertEquals("Review A", manager.getHistortyWorkItemInfo("5002", item.getId()).getActivityName());

        finishActivityBehindCheck("5002", caseId, "a");
        assertEquals("b", pending(manager, "5004", caseId).get(0).getActivityId());
        String log = manager.getCaseWorkItemLogXML("5001", caseId);
        assertTrue(log, log.contains("I=\"" + item.getId() + "\" N=\"a\" NN=\"Review A\" P=\"5002\""));
        assertLogged(log, "0,5");
        assertLogged(log, "0,21");
        assertTrue(log, log.contains("N=\"b\" NN=\"Approve B\" P=\"5004\""));
    }

    @Test
    public void allModeFinishesTheActivityOnlyWithTheNeededShareOfItems() throws Exception {
        WorkItemManager manager = manager();
        long caseId = EngineTestSupport.startCase(deploy("task_all", "all", ""), "5001", null);
        manager.finishWorkItem("5002", pending(manager, "5002", caseId).get(0).getId(), null, null, new HashMap(), null);
        // In all mode the other item stays pending after one finish, and the activity is finished
        // only after both items.
        assertEquals(7, pending(manager, "5003", caseId).get(0).getState());
        assertEquals("[5002/2]", history(manager, caseId));
        manager.finishWorkItem("5003", pending(manager, "5003", caseId).get(0).getId(), null, null, new HashMap(), null);
        assertEquals("[5002/2, 5003/2]", history(manager, caseId));
        finishActivityBehindCheck("5003", caseId, "a");
        assertEquals(1, pending(manager, "5004", caseId).size());

        // one item of two is enough when finishNum2/finishNum is 1/2: the other is cancelled
        caseId = EngineTestSupport.startCase(deploy("task_half", "all", "finishNum=\"2\" finishNum2=\"1\""), "5001",
                null);
        manager.finishWorkItem("5003", pending(manager, "5003", caseId).get(0).getId(), null, null, new HashMap(), null);
        assertTrue(pending(manager, "5002", caseId).isEmpty());
        assertEquals("[5002/1, 5003/2]", history(manager, caseId));
    }

    @Test
    public void returnedItemIsPublicAndOnlyItsOwnerClaimsIt() throws Exception {
        WorkItemManager manager = manager();
        long caseId = EngineTestSupport.startCase(deploy("task_public", "single", ""), "5001", null);
        Long id = pending(manager, "5002", caseId).get(0).getId();

        // Assigning changes the performer. The owner stays 5002, who can no longer act on the
        // item.
        manager.assignWorkItem("5002", id, "5007");
        assertEquals("5007", pending(manager, "5007", caseId).get(0).getPerformer());
        WorkItem owned = pending(manager, "5002", caseId).get(0);
        assertEquals("5002", owned.getOwner());
        assertFalse(owned.isCanDo());

        manager.returnWorkItem("5007", id);
        assertTrue(pending(manager, "5007", caseId).isEmpty());
        // Once returned, the item leaves 5007's list and shows in the public list, and only its
        // owner may claim it back.
        assertEquals("[" + id + "]",
                ids(manager.getPublicWorkItemList("5003", null, null, caseId, null, new Date(0), new Date(), 0, 0)).toString());
        try {
            manager.claimWorkItem("5003", id);
            fail("5003 does not own the item");
        } catch (BPMException e) {
            assertCode("ACCESS_DENY", e);
        }
        manager.claimWorkItem("5002", id);
        WorkItem claimed = pending(manager, "5002", caseId).get(0);
        assertEquals(7, claimed.getState());
        assertTrue(claimed.isCanDo());
        assertLogged(manager.getCaseWorkItemLogXML("5001", caseId), "0,13,8,3");
    }

    @Test
    public void entrustIsRefusedUnlessTheAclGrantsIt() throws Exception {
        WorkItemManager manager = manager();
        // The ACL is checked first, so the refusal below comes from the ACL and not from the
        // setup.
        assertFalse(Acl.checkACL(RoleManager.getTaskManager("Task_1"), "task_reviewer", "WorkItem", "WorkItem.Entrust"));
        long caseId = EngineTestSupport.startCase(deploy("task_acl", "single", ""), "5001", null);
        Long id = pending(manager, "5002", caseId).get(0).getId();
        try {
            manager.entrustWorkItem("5002", id, "5004");
            fail("the actors' role does not grant WorkItem.Entrust");
        } catch (BPMException e) {
            assertCode("ACCESS_DENY", e);
        }
        assertTrue(pending(manager, "5004", caseId).isEmpty());

        // admin is allowed to entrust. Afterwards the new performer is reported as the entruster.
        manager.entrustWorkItem("admin", id, "5004");
        WorkItem entrusted = pending(manager, "5004", caseId).get(0);
        assertEquals("5004", entrusted.getEntruster());
        assertTrue(entrusted.isCanDo());
    }

    @Test
    public void missingItemIsReported() throws Exception {
        WorkItemManager manager = manager();
        try {
            // No item has id -1.
            manager.finishWorkItem("5002", Long.valueOf(-1), null, null, new HashMap(), null);
            fail();
        } catch (BPMException e) {
            assertCode("WORKITEM_NOT_EXITE", e);
        }
    }

    @Test
    public void suspendAndReviewTakeTheItemOutOfThePendingListAndBack() throws Exception {
        WorkItemManager manager = manager();
        long caseId = EngineTestSupport.startCase(deploy("task_states", "single", ""), "5001", null);
        Long id = pending(manager, "5002", caseId).get(0).getId();
        manager.suspendWorkItem("5002", id, true);
        assertTrue(pending(manager, "5002", caseId).isEmpty());
        // Suspending and resuming are both recorded in the action state.
        manager.suspendWorkItem("5002", id, false);
        assertEquals("0,10,11", pending(manager, "5002", caseId).get(0).getActionState());

        WorkitemDAO item = (WorkitemDAO) manager.getWorkItemInfo("5002", id);
        // State 5 with an owner puts the item in that owner's review list and takes it out of the
        // performer's pending list.
        item.setState(5);
        item.setOwner("5001");
        manager.updateWorkItem(item);
        assertTrue(pending(manager, "5002", caseId).isEmpty());
        assertTrue(ids(manager.getReviewWorkItemList("5001", 0, 0)).contains(id));
        // Rejecting the review returns the item to 5002 with state 4.
        manager.reviewWorkItem("5001", id, false);
        assertEquals(4, pending(manager, "5002", caseId).get(0).getState());

        // The item is read again so that the update starts from the row as the review left it.
        item = (WorkitemDAO) manager.getWorkItemInfo("5002", id);
        item.setState(5);
        manager.updateWorkItem(item);
        // Accepting the review finishes the item.
        manager.reviewWorkItem("5001", id, true);
        assertEquals("[5002/2, 5003/1]", history(manager, caseId));
    }

    @Test
    public void stopEndsEveryItemOfTheCaseAndKeepsTheirLogs() throws Exception {
        WorkItemManager manager = manager();
        long caseId = EngineTestSupport.startCase(deploy("task_stop", "all", ""), "5001", null);
        Long id = pending(manager, "5002", caseId).get(0).getId();
        // The read is logged as well, ahead of the stop.
        manager.readWorkItem("5002", id, null);
        // Stopping ends every item of the case, including 5003's.
        manager.stopWorkItem("5002", id, null, null, new HashMap(), null);
        assertEquals("[5002/2, 5003/2]", history(manager, caseId));
        String log = manager.getCaseWorkItemLogXML("5001", caseId);
        assertLogged(log, "0,26,24");
        assertLogged(log, "0,22");
    }

    @Test
    public void delegateListIsReadThroughWorkitemDataUtilPageByPage() throws Exception {
        EngineTestSupport.engine();
        WorkItemManagerImpl manager = (WorkItemManagerImpl) WAPIFactory.getWorkItemManager("Task_1");
        long caseId = EngineTestSupport.startCase(deploy("task_util", "competition", ""), "5001", null);
        for (Object o : manager.getWorkItemList(null, null, null, null, caseId, null, null, null, null, null, 0, 0, 0, 0,
                false)) {
            // Both items of the case go to 5006, which gives two delegate pages of one item each.
            manager.replaceUser("5001", ((WorkItem) o).getId(), null, null, null, "5006");
        }
        List<Long> pages = ids(manager.getDelegateWorkItemList("5006", 0, 1));
        pages.addAll(ids(manager.getDelegateWorkItemList("5006", 1, 1)));
        assertEquals(2, pages.size());
        // Two distinct ids show that the second page neither repeats nor skips an item.
        assertEquals(2, new HashSet<Long>(pages).size());
    }

    @Test
    public void listsMarkEachReadyItemDoableAndPageAfterTheirFilters() throws Exception {
        WorkItemManager manager = manager();
        String processId = deploy("task_lists", "competition", "");
        EngineTestSupport.startCase(processId, "5001", null);
        long caseId = EngineTestSupport.startCase(processId, "5001", null);
        manager.finishWorkItem("5002", pending(manager, "5002", caseId).get(0).getId(), null, null, new HashMap(), null);
        finishActivityBehindCheck("5002", caseId, "a");
        // a page of one "b" item, though the first case's "a" items come first; the ready items are doable
        List page = manager.getWorkItemList(null, null, processId, null, 0L, null, "b", null, null, null, null, null, 0,
                0, 0, 1, false);
        // The filter on "b" is applied before paging, so even with a page size of 1 the page holds
        // the second case's item.
        assertEquals(caseId, ((WorkItem) page.get(0)).getCaseId());
        assertTrue(((WorkItem) manager.getWorkItemList(null, null, processId, null, caseId, null, "b", null, "5004",
                null, null, null, 0, 0, 0, 0, false).get(0)).isCanDo());
        assertTrue(((WorkItem) manager.getWorkItemList(null, null, processId, null, caseId, null, "5004", null, null,
                null, 0, 0, 0, 0, false).get(0)).isCanDo());

        // the same lists without a DAO, through WorkitemDataUtil
        BPMWorkItemList noDao = new BPMWorkItemList(EngineTestSupport.engine().getDatabase());
        RoleManager roles = RoleManager.getTaskManager("Task_1");
        assertTrue(((WorkItem) noDao.getWorkItemList(roles, null, null, processId, null, caseId, null, "5004", null,
                null, null, 0, 0, 0, 0, false).get(0)).isCanDo());
        assertTrue(((WorkItem) noDao.getWorkItemList(roles, null, null, processId, null, caseId, null, "b", null,
                "5004", null, null, null, 0, 0, 0, 0, false).get(0)).isCanDo());

        // the second page of one review item is the second item
        for (Object o : manager.getWorkItemList(null, null, processId, null, 0L, null, null, null, null, null, 0, 0, 0,
                0, false)) {
            // Every item of the process is put into 5009's review list.
            WorkitemDAO item = (WorkitemDAO) manager.getWorkItemInfo("5001", ((WorkItem) o).getId());
            item.setState(5);
            item.setOwner("5009");
            manager.updateWorkItem(item);
        }
        List<Long> review = ids(manager.getReviewWorkItemList("5009", 0, 2));
        // The page of size one at index 1 equals the second item of a page of size two.
        assertEquals(review.subList(1, 2), ids(manager.getReviewWorkItemList("5009", 1, 1)));
    }

    @Test
    public void itemListWithoutDaoCancelsOnlyTheOtherItemsAndFailsABatchAsAWhole() throws Exception {
        WorkItemManager manager = manager();
        BPMWorkItemList noDao = new BPMWorkItemList(EngineTestSupport.engine().getDatabase());
        long caseId = EngineTestSupport.startCase(deploy("task_nodao", "competition", ""), "5001", null);
        WorkitemDAO kept = (WorkitemDAO) manager.getWorkItemInfo("5002", pending(manager, "5002", caseId).get(0).getId());
        WorkitemDAO copy = new WorkitemDAO();
        // This copies the stored item under a fresh key from TableKey.
        kept.clone2(copy);
        copy.setId(TableKey.getKey("workitem_run"));
        try {
            // The copy comes first, so its insert is undone when the kept item fails. The batch is
            // stored as a whole or not at all.
            noDao.addItems(Arrays.asList(copy, kept));
            fail("the kept item is stored already");
        } catch (BPMException e) {
            assertEquals(1, pending(manager, "5002", caseId).size());
        }

        // cancelling the batch but the kept item
        noDao.canceItems(noDao.getWorkItemByBatch(kept.getBatch()), kept);
        // The kept item stays pending and 5003's item is cancelled.
        assertEquals(kept.getId(), pending(manager, "5002", caseId).get(0).getId());
        assertEquals("[5003/1]", history(manager, caseId));
    }

    @Test
    public void readingASessionFlowItemLogsItInTheSession() throws Exception {
        WorkItemManager manager = manager();
        ProcessDefManager defManager = WAPIFactory.getProcessDefManager(EngineTestSupport.DOMAIN);
        // Every "workflow" in quotes in the file becomes "sessionflow".
        defManager.addProcessInDev(EngineTestSupport.xml("task_review.xml", "task_session").replace("\"workflow\"",
                "\"sessionflow\""));
        defManager.setProcessInDevReady("admin", "task_session", false);
        Map data = new HashMap();
        EngineTestSupport.startCase("task_session", "5001", data);
        // A session case comes back in data under SESSION_DATA.
        BPMCase session = (BPMCase) data.get(BPMExecute.SESSION_DATA);
        // Item id 0 is looked up within the session case.
        manager.readWorkItem("5001", Long.valueOf(0), session);
        assertEquals("26", manager.getWorkItemInfo(session).getActionState());
    }
}
