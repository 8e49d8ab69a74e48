package net.brirozo.bpm.engine.execute;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.database.TableKey;
import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMAndRouter;
import net.brirozo.bpm.definition.BPMEventActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMStatus;
import net.brirozo.bpm.definition.BPMTransition;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.engine.event.Event;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.log.Recorder;
import net.brirozo.bpm.engine.message.MessageConsumer;
import net.brirozo.bpm.engine.message.MessageQueueManager;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.Utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 流程case的执行类(状态机)，每次调用时新建。
 * 启动case，完成、终止、暂存活动，经过and路由、条件路由和状态流转到结束节点，
 * 取消、暂停和恢复case，撤销、取回、删除和加签活动。
 */
public class BPMExecute {

    private static final Log log = LogFactory.getLog(BPMExecute.class);

    public static String ense = "ense";

    /** 会话流程在数据中保存case的键 */
    public static final String SESSION_DATA = "#@$BRIROZO_SESSION_DATA$#@";

    private String domain;
    private Map context;
    private ProcessPool processPool;
    private CaseManager caseManager;
    private ExecutListnerList listener;

    /** 本次执行是否结束了case */
    private boolean caseFinished;

    public BPMExecute(String domain, Map context, String database, ProcessPool processPool,
            CaseManager caseManager, ExecutListnerList listener) {
        this.domain = domain;
        this.context = context;
        this.processPool = processPool;
        this.caseManager = caseManager;
        this.listener = listener;
    }

    /**
     * 启动一个case，返回case的id
     */
    public long StartCase(WorkFlowOrgManager workFlowOrgManager, RoleManager roleManager, String userId,
            String processId, String caseName, Map dataMap, String startStatus, String linkId,
            boolean isSubProcess) throws BPMException {
        BPMProcess process = getReadyProcess(processId);
        BPMStatus status;
        // A null or empty startStatus starts from the process start node; otherwise the named
        // status is used as the starting point.
        if (startStatus == null || startStatus.equals("")) {
            status = process.getStart();
        } else {
            status = process.getStatusById(startStatus);
        }
        if (status == null) {
            throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] { startStatus, process.getIndex() });
        }
        // Subprocess starts skip this check; only other starts need Process.Start on the starting
        // status.
        if (!isSubProcess
                && !status.checkACL(workFlowOrgManager, roleManager, userId, "Process", "Process.Start")) {
            throw new BPMException("ACCESS_DENY", new Object[] { userId });
        }
        boolean isSession = isSession(process);
        CaseRunDAO theCase = new CaseRunDAO();
        try {
            // The id comes from the case_run key even for session flows, which are never added to
            // caseManager.
            theCase.setId(TableKey.getKey("case_run"));
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
        theCase.setName(caseName == null || caseName.equals("") ? process.getName() : caseName);
        theCase.setProcessId(process.getId());
        theCase.setProcessIndex(process.getIndex());
        theCase.setProcessName(process.getName());
        theCase.setType(process.getType());
        theCase.setStartUser(userId);
        theCase.setStartDate(new Date());
        theCase.setUpdateDate(new Date());
        theCase.setState(CaseInfo.STATE_RUNNING);
        theCase.setSubProcess(isSubProcess ? 1 : 0);
        // Case data is set up before the case is stored or handed to any action below.
        DataManager.InitCaseData(theCase, process, status, dataMap);
        // Session flows keep the case only in the caller's dataMap under SESSION_DATA. With a null
        // dataMap this method keeps no reference to it.
        if (isSession) {
            if (dataMap != null) {
                dataMap.put(SESSION_DATA, theCase);
            }
        } else {
            caseManager.addCase(theCase);
        }

        // The start status is logged as reached and finished at once. leaveNode then moves on, and
        // it may finish automatic activities or even reach an end node before returning.
        Recorder recorder = new Recorder(domain, process, theCase);
        recorder.StartCase(userId, status, linkId);
        ActionRunner.RunCase(domain, context, Event.PROCESS_STARTED, process, theCase);
        recorder.onNodeReady(status);
        recorder.onNodeFinished(status);
        ActionRunner.Run(domain, context, Event.ACTIVITY_FINISHED, process, theCase, status, null, linkId);
        leaveNode(userId, process, theCase, status, linkId, recorder);
        // The case is saved once after all automatic steps, so the stored case already shows its
        // first waiting activities or its finished state.
        save(process, theCase);
        return theCase.getId();
    }

    /**
     * 完成活动(按case的id)
     */
    public void FinishActivity(String userId, long caseId, String activityId, String statusId, String nextLinkId,
            Map dataMap, Object sessionData) throws BPMException {
        BPMCase theCase = getCase(caseId, sessionData);
        BPMProcess process = getProcess(theCase);
        FinishActivity(userId, process, theCase, getActivity(process, theCase, activityId), statusId, nextLinkId,
                dataMap, sessionData);
    }

    /**
     * 完成活动：设置数据，执行完成事件，流转到下一个节点
     */
    public void FinishActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity,
            String statusId, String nextLinkId, Map dataMap, Object sessionData) throws BPMException {
        checkReady(theCase, activity);
        // setCaseData may accept null input only when the caller names the next link.
        boolean isInputDataCanBeNull = nextLinkId != null && !nextLinkId.equals("");
        DataManager.setCaseData(theCase, process, activity, dataMap, isInputDataCanBeNull);
        DataManager.ReturnCaseData(theCase, activity, dataMap);
        theCase.setLastPerformer(userId);
        Recorder recorder = new Recorder(domain, process, theCase);
        finishNode(userId, process, theCase, activity, statusId, nextLinkId, recorder);
        save(process, theCase);
    }

    /**
     * 终止活动(按case的id)
     */
    public void StopActivity(String userId, long caseId, String activityId, String statusId, String nextLinkId,
            Map dataMap, Object sessionData) throws BPMException {
        BPMCase theCase = getCase(caseId, sessionData);
        BPMProcess process = getProcess(theCase);
        StopActivity(userId, process, theCase, getActivity(process, theCase, activityId), statusId, nextLinkId,
                dataMap, sessionData);
    }

    /**
     * 终止活动：在此活动处结束整个case，其余准备态的活动被移去
     */
    public void StopActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity,
            String statusId, String nextLinkId, Map dataMap, Object sessionData) throws BPMException {
        checkReady(theCase, activity);
        // Input data may be null when stopping.
        DataManager.setCaseData(theCase, process, activity, dataMap, true);
        theCase.setLastPerformer(userId);
        Recorder recorder = new Recorder(domain, process, theCase);
        // The stopped activity is removed first, so it is logged as stopped and not again as
        // removed by removeAllReady.
        removeReady(theCase, activity.getId());
        recorder.StopActivity(activity);
        recorder.onNodeStoped(activity);
        ActionRunner.Run(domain, context, Event.ACTIVITY_STOP, process, theCase, activity, statusId, nextLinkId);
        removeAllReady(process, theCase, recorder);
        // The case ends on the first end node in the list. With no end node, finishCase still runs
        // with null.
        BPMStatus end = process.getEnds().isEmpty() ? null : (BPMStatus) process.getEnds().get(0);
        finishCase(process, theCase, end, recorder);
        save(process, theCase);
    }

    /**
     * 暂存待办(按case的id)
     */
    public void zcdbActivity(String userId, long caseId, String activityId, String statusId, String nextLinkId,
            Map dataMap, Object sessionData) throws BPMException {
        BPMCase theCase = getCase(caseId, sessionData);
        BPMProcess process = getProcess(theCase);
        zcdbActivity(userId, process, theCase, getActivity(process, theCase, activityId), statusId, nextLinkId,
                dataMap, sessionData);
    }

    /**
     * 暂存待办：保存数据，活动保持准备态
     */
    public void zcdbActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity,
            String statusId, String nextLinkId, Map dataMap, Object sessionData) throws BPMException {
        checkReady(theCase, activity);
        DataManager.setCaseData(theCase, process, activity, dataMap, true);
        theCase.setLastPerformer(userId);
        Recorder recorder = new Recorder(domain, process, theCase);
        // Nothing is taken out of the ready list, so the activity can still be finished later.
        recorder.zcdbActivity(activity);
        recorder.onNodeZcdb(activity);
        ActionRunner.Run(domain, context, Event.ACTIVITY_ZCDB, process, theCase, activity, statusId, nextLinkId);
        save(process, theCase);
    }

    /**
     * 取回已完成的活动：移去其后已准备的活动，活动重新处于准备态(事项由事项管理恢复)
     */
    public void _takeBackActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity,
            String statusId, String nextLinkId, Map dataMap, Object sessionData) throws BPMException {
        // Only the case state is checked here. Unlike takeBackActivity, the activity may already
        // be ready, and nodes after it may already be handled.
        if (theCase.getState() != CaseInfo.STATE_RUNNING) {
            throw new BPMException("READYACTIVITY_NOT_EXITE_IN_CASE",
                    new Object[] { activity.getId(), new Long(theCase.getId()) });
        }
        Recorder recorder = new Recorder(domain, process, theCase);
        removeNextReady(process, theCase, activity, recorder);
        recorder._takeBackActivity(activity);
        recorder.onNodeTakeBack(activity);
        // The activity is added only if absent, so this path never lists it twice.
        if (!isReady(theCase, activity.getId())) {
            theCase.getReadyActivityList().add(new ReadyNode(activity));
        }
        save(process, theCase);
    }

    /**
     * 已办取回：活动之后的活动都还没有处理时，移去其中已准备的活动并使活动重新处于准备态。
     * 返回0表示成功，1表示活动不能取回
     */
    public int takeBackActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity)
            throws BPMException {
        // The method returns 1 when the case is not running, when the activity is still ready, or
        // when any node after it has been handled.
        if (theCase.getState() != CaseInfo.STATE_RUNNING || isReady(theCase, activity.getId())
                || !canTakeBack(theCase, activity)) {
            return 1;
        }
        Recorder recorder = new Recorder(domain, process, theCase);
        removeNextReady(process, theCase, activity, recorder);
        recorder._takeBackActivity(activity);
        recorder.onNodeTakeBack(activity);
        // No duplicate check is needed, because the guard above returns 1 whenever the activity is
        // already ready.
        theCase.getReadyActivityList().add(new ReadyNode(activity));
        listener.onActivityBackReady(domain, process, theCase, activity, true, true);
        save(process, theCase);
        return 0;
    }

    /**
     * 待办撤销：移去准备态的活动，其前面已完成的活动重新处于准备态。
     * 返回0表示成功，1表示活动不在准备态，-1表示前面没有可以退回的活动
     */
    public int withdrawActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity)
            throws BPMException {
        if (theCase.getState() != CaseInfo.STATE_RUNNING || !isReady(theCase, activity.getId())) {
            return 1;
        }
        List previous = new ArrayList();
        // Predecessors are followed back through and-routers, condition routers and statuses;
        // other non-activity predecessors stop the search.
        findPrevious(activity, previous);
        if (previous.isEmpty()) {
            return -1;
        }
        Recorder recorder = new Recorder(domain, process, theCase);
        // The current activity is removed before its predecessors are readied again.
        removeReady(theCase, activity.getId());
        listener.onActivityRemove(domain, process, theCase, activity);
        recorder.CancelActivity(activity);
        recorder.clearLogDetail(activity);
        for (int i = 0; i < previous.size(); i++) {
            BPMActivity pre = (BPMActivity) previous.get(i);
            if (isReady(theCase, pre.getId())) {
                // 另一分支上仍处于准备态的活动不再重复准备
                continue;
            }
            recorder.onNodeTakeBack(pre);
            theCase.getReadyActivityList().add(new ReadyNode(pre));
            listener.onActivityBackReady(domain, process, theCase, pre, true, true);
        }
        save(process, theCase);
        return 0;
    }

    /**
     * 删除(减签)活动：准备态的活动被移去后流程继续流转，活动记为已删除。
     * frontad为true时删除的是尚未到达的活动，只记录删除状态。返回0表示成功
     */
    public int deleteActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity,
            boolean frontad) throws BPMException {
        // This is logged as cancelled and stopped even when frontad is true or the activity is not
        // ready.
        Recorder recorder = new Recorder(domain, process, theCase);
        recorder.CancelActivity(activity);
        recorder.onNodeStoped(activity);
        // Only a ready activity with frontad false is removed. The flow then continues from it as
        // if it had left normally, without finish actions.
        if (!frontad && isReady(theCase, activity.getId())) {
            removeReady(theCase, activity.getId());
            listener.onActivityRemove(domain, process, theCase, activity);
            leaveNode(userId, process, theCase, activity, null, recorder);
        }
        save(process, theCase);
        return 0;
    }

    /**
     * 加签：使给出的活动处于准备态
     */
    public void addReadyActivity(String userId, BPMProcess process, BPMCase theCase, List<BPMActivity> activities)
            throws BPMException {
        Recorder recorder = new Recorder(domain, process, theCase);
        for (int i = 0; i < activities.size(); i++) {
            // Each activity goes through readyNode, so automatic ones finish at once and ones
            // already ready are skipped. The case state is not checked.
            readyNode(userId, process, theCase, activities.get(i), recorder);
        }
        save(process, theCase);
    }

    /**
     * 取消准备态的活动
     */
    public void CancelActivity(String userId, Long caseId, String activityId) throws BPMException {
        // caseId must not be null, because longValue() is called on it.
        BPMCase theCase = getCase(caseId.longValue(), null);
        BPMProcess process = getProcess(theCase);
        BPMActivity activity = getActivity(process, theCase, activityId);
        checkReady(theCase, activity);
        Recorder recorder = new Recorder(domain, process, theCase);
        removeReady(theCase, activityId);
        listener.onActivityRemove(domain, process, theCase, activity);
        recorder.CancelActivity(activity);
        recorder.onNodeRemoved(activity);
        ActionRunner.Run(domain, context, Event.ACTIVITY_CANCELED, process, theCase, activity);
        save(process, theCase);
    }

    /**
     * 把case的准备态节点从oldNodeId改为newNodeId
     */
    public void setReadyNode(String userId, Long caseId, String oldNodeId, String newNodeId) throws BPMException {
        BPMCase theCase = getCase(caseId.longValue(), null);
        BPMProcess process = getProcess(theCase);
        BPMActivity oldActivity = getActivity(process, theCase, oldNodeId);
        checkReady(theCase, oldActivity);
        // Activities are looked up first and statuses second, so the new node may be either.
        BPMAbstractNode newNode = process.getActivityById(newNodeId);
        if (newNode == null) {
            newNode = process.getStatusById(newNodeId);
        }
        if (newNode == null) {
            throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] { newNodeId, process.getIndex() });
        }
        Recorder recorder = new Recorder(domain, process, theCase);
        // The old node is removed before the new one is readied. When both ids are the same, it is
        // readied again rather than skipped as already ready.
        removeReady(theCase, oldNodeId);
        listener.onActivityRemove(domain, process, theCase, oldActivity);
        recorder.SetReadyNode(oldActivity, newNodeId);
        recorder.onNodeRemoved(oldActivity);
        readyNode(userId, process, theCase, newNode, recorder);
        save(process, theCase);
    }

    /**
     * 取消case，返回0
     */
    public int CancelCase(String userId, BPMCase theCase, BPMProcess process) throws BPMException {
        // Only finished or cancelled cases are refused, so a suspended case can still be
        // cancelled.
        if (theCase.getState() == CaseInfo.STATE_FINISHED || theCase.getState() == CaseInfo.STATE_CANCEL) {
            throw new BPMException("CASE_NOT_EXITE", new Object[] { new Long(theCase.getId()) });
        }
        Recorder recorder = new Recorder(domain, process, theCase);
        // The list is copied before clearing so each removed activity can still be logged.
        List ready = new ArrayList(theCase.getReadyActivityList());
        theCase.getReadyActivityList().clear();
        for (int i = 0; i < ready.size(); i++) {
            BPMActivity activity = process.getActivityById(((ReadyNode) ready.get(i)).getId());
            // Ready ids with no matching activity are dropped without a log entry.
            if (activity != null) {
                recorder.CancelActivity(activity);
                recorder.onNodeRemoved(activity);
            }
        }
        MessageQueueManager.getMessageManager().cancelConsumerByCase(String.valueOf(theCase.getId()), null);
        theCase.setState(CaseInfo.STATE_CANCEL);
        theCase.setUpdateDate(new Date());
        ActionRunner.RunCase(domain, context, Event.PROCESS_CANCELED, process, theCase);
        save(process, theCase);
        // The listener is called after save, so it sees the stored cancelled state.
        listener.onCaseCancel(domain, process, theCase);
        return 0;
    }

    /**
     * 暂停(isSuspend为true)或恢复case
     */
    public void SuspendCase(String userId, Long caseId, boolean isSuspend) throws BPMException {
        BPMCase theCase = getCase(caseId.longValue(), null);
        BPMProcess process = getProcess(theCase);
        // Suspend only works from running and resume only from suspended. Any other state returns
        // quietly, with no event and no save.
        int from = isSuspend ? CaseInfo.STATE_RUNNING : CaseInfo.STATE_SUSPENDED;
        if (theCase.getState() != from) {
            return;
        }
        theCase.setState(isSuspend ? CaseInfo.STATE_SUSPENDED : CaseInfo.STATE_RUNNING);
        theCase.setUpdateDate(new Date());
        ActionRunner.RunCase(domain, context, isSuspend ? Event.PROCESS_SUSPEND : Event.PROCESS_RESUME, process,
                theCase);
        save(process, theCase);
        if (isSuspend) {
            listener.onCaseSuspend(domain, process, theCase);
        } else {
            listener.onCaseResume(domain, process, theCase);
        }
    }

    // ----------------------------------------------------------------------------------

    /**
     * 从已生效的流程中取得流程，并加入流程池
     */
    private BPMProcess getReadyProcess(String processId) throws BPMException {
        ProcessDefManager processDef = WAPIFactory.getProcessDefManager(domain);
        BPMProcess process = null;
        // A ready definition from the domain's ProcessDefManager takes priority and is put into
        // the pool. The pool's running process is used only when no ready one is found.
        if (processDef != null) {
            process = (BPMProcess) processDef.getProcessInReady("admin", processId);
        }
        if (process == null) {
            process = processPool.getRunningProcess(processId);
            if (process == null) {
                throw new BPMException("START_PROCESS_NOT_FOUND", new Object[] { processId });
            }
            return process;
        }
        processPool.addRunningProcess(process);
        return process;
    }

    private BPMCase getCase(long caseId, Object sessionData) throws BPMException {
        // A non-null sessionData is cast to BPMCase and used as the case, and caseId is then not
        // looked up.
        BPMCase theCase = sessionData != null ? (BPMCase) sessionData : caseManager.getCase(new Long(caseId));
        if (theCase == null) {
            throw new BPMException("CASE_NOT_EXITE", new Object[] { new Long(caseId) });
        }
        return theCase;
    }

    private BPMProcess getProcess(BPMCase theCase) throws BPMException {
        // The process is found by the index stored in the case. If the pool does not hold it,
        // PROCESS_NOT_EXITE_IN_RUN is thrown.
        BPMProcess process = processPool.getRunningProcess(theCase.getProcessIndex());
        if (process == null) {
            throw new BPMException("PROCESS_NOT_EXITE_IN_RUN", new Object[] { theCase.getProcessIndex() });
        }
        return process;
    }

    private BPMActivity getActivity(BPMProcess process, BPMCase theCase, String activityId) throws BPMException {
        BPMActivity activity = process.getActivityById(activityId);
        if (activity == null) {
            throw new BPMException("READYACTIVITY_NOT_EXITE_IN_CASE",
                    new Object[] { activityId, new Long(theCase.getId()) });
        }
        return activity;
    }

    private boolean isSession(BPMProcess process) {
        // Only the exact flow type "sessionflow" marks a session flow; save() never passes such
        // cases to caseManager.
        return "sessionflow".equals(process.getFlowType());
    }

    private boolean isReady(BPMCase theCase, String nodeId) {
        List list = theCase.getReadyActivityList();
        for (int i = 0; i < list.size(); i++) {
            if (((ReadyNode) list.get(i)).getId().equals(nodeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 运行中的case里活动必须处于准备态
     */
    private void checkReady(BPMCase theCase, BPMActivity activity) throws BPMException {
        if (theCase.getState() != CaseInfo.STATE_RUNNING || !isReady(theCase, activity.getId())) {
            throw new BPMException("READYACTIVITY_NOT_EXITE_IN_CASE",
                    new Object[] { activity.getId(), new Long(theCase.getId()) });
        }
    }

    private void removeReady(BPMCase theCase, String nodeId) {
        List list = theCase.getReadyActivityList();
        // The loop walks backwards so removing by index skips no entry. Every entry with the id is
        // removed, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (((ReadyNode) list.get(i)).getId().equals(nodeId)) {
                list.remove(i);
            }
        }
    }

    /**
     * 移去case所有准备态的活动
     */
    private void removeAllReady(BPMProcess process, BPMCase theCase, Recorder recorder) throws BPMException {
        // The list is cleared before the callbacks, so listeners already see a case with no ready
        // activities.
        List ready = new ArrayList(theCase.getReadyActivityList());
        theCase.getReadyActivityList().clear();
        for (int i = 0; i < ready.size(); i++) {
            BPMActivity activity = process.getActivityById(((ReadyNode) ready.get(i)).getId());
            if (activity != null) {
                listener.onActivityRemove(domain, process, theCase, activity);
                recorder.onNodeRemoved(activity);
                // Only event activities hold a message consumer that must be cancelled.
                if (activity.getBPMObjectType() == ObjectName.BPMEventActivity) {
                    MessageQueueManager.getMessageManager().cancelConsumerByCase(String.valueOf(theCase.getId()),
                            activity.getId());
                }
            }
        }
    }

    /**
     * 移去活动之后(经过路由)处于准备态的活动，有移去的返回true
     */
    private boolean removeNextReady(BPMProcess process, BPMCase theCase, BPMAbstractNode node, Recorder recorder)
            throws BPMException {
        boolean removed = false;
        List links = node.getDownTransitions();
        // A node with no down transitions has nothing after it to remove.
        if (links == null) {
            return false;
        }
        for (int i = 0; i < links.size(); i++) {
            BPMAbstractNode next = ((BPMTransition) links.get(i)).getTo();
            int type = next.getBPMObjectType();
            // Routers, start and status nodes are passed through to the nodes after them.
            if (type == ObjectName.BPMAndRouter || type == ObjectName.BPMConRouter
                    || type == ObjectName.BPMStart || type == ObjectName.BPMStatus) {
                removed |= removeNextReady(process, theCase, next, recorder);
            } else if (next instanceof BPMActivity && isReady(theCase, next.getId())) {
                removeReady(theCase, next.getId());
                listener.onActivityRemove(domain, process, theCase, (BPMActivity) next);
                recorder.clearLogDetail(next);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * 节点之后(经过路由)的活动和结束节点都处于准备态或者还没有到达时返回true
     */
    private boolean canTakeBack(BPMCase theCase, BPMAbstractNode node) {
        List links = node.getDownTransitions();
        // Null links count as nothing handled after the node, so the result is true.
        for (int i = 0; links != null && i < links.size(); i++) {
            BPMAbstractNode next = ((BPMTransition) links.get(i)).getTo();
            int type = next.getBPMObjectType();
            if (type == ObjectName.BPMAndRouter || type == ObjectName.BPMConRouter
                    || type == ObjectName.BPMStart || type == ObjectName.BPMStatus) {
                if (!canTakeBack(theCase, next)) {
                    return false;
                }
            } else if (!isReady(theCase, next.getId()) && !Utils.isThisState(theCase, next.getId(), 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 找出节点之前(经过路由)的活动
     */
    private void findPrevious(BPMAbstractNode node, List result) {
        List links = node.getUpTransitions();
        if (links == null) {
            return;
        }
        for (int i = 0; i < links.size(); i++) {
            BPMAbstractNode pre = ((BPMTransition) links.get(i)).getFrom();
            int type = pre.getBPMObjectType();
            // Start nodes are not followed back here, unlike in removeNextReady and canTakeBack.
            if (type == ObjectName.BPMAndRouter || type == ObjectName.BPMConRouter || type == ObjectName.BPMStatus) {
                findPrevious(pre, result);
            } else if (pre instanceof BPMActivity && !result.contains(pre)) {
                result.add(pre);
            }
        }
    }

    /**
     * 完成节点并流转到下一个节点
     */
    private void finishNode(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity,
            String statusId, String nextLinkId, Recorder recorder) throws BPMException {
        // The activity is removed from the ready list before moving on. A loop back to it then
        // readies it again instead of being skipped as already ready.
        removeReady(theCase, activity.getId());
        recorder.FinishActivity(activity, statusId, nextLinkId, userId);
        recorder.onNodeFinished(activity);
        ActionRunner.Run(domain, context, Event.ACTIVITY_FINISHED, process, theCase, activity, statusId, nextLinkId);
        // A non-empty statusId overrides both nextLinkId and the normal down transitions.
        if (statusId != null && !statusId.equals("")) {
            // 直接跳到选择的状态
            BPMStatus status = process.getStatusById(statusId);
            if (status == null) {
                throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] { statusId, process.getIndex() });
            }
            readyNode(userId, process, theCase, status, recorder);
        } else {
            leaveNode(userId, process, theCase, activity, nextLinkId, recorder);
        }
    }

    /**
     * 沿节点的下游连线流转：指定了连线时只走该连线；and路由走全部连线；
     * 条件路由按条件选择第一条成立的连线，都不成立时走没有条件的连线；其他节点走第一条连线
     */
    private void leaveNode(String userId, BPMProcess process, BPMCase theCase, BPMAbstractNode node,
            String nextLinkId, Recorder recorder) throws BPMException {
        List links = node.getDownTransitions();
        List chosen = new ArrayList();
        // Priority order is: named link, and-split, condition router, then the first link. A named
        // link that does not exist is an error, not a fallback.
        if (nextLinkId != null && !nextLinkId.equals("")) {
            BPMTransition link = node.getDownTransitionById(nextLinkId);
            if (link == null) {
                throw new BPMException("LINK_NOT_EXITE", new Object[] { nextLinkId, node.getId(), process.getId() });
            }
            chosen.add(link);
        } else if (links != null && node.getSplitMode() == BPMAbstractNode.SPLITMODE_AND) {
            chosen.addAll(links);
        } else if (links != null && node.getBPMObjectType() == ObjectName.BPMConRouter) {
            // When no condition holds and there is no unconditional link, nothing is chosen and
            // the flow stops here without error.
            BPMTransition link = chooseLink(process, theCase, links);
            if (link != null) {
                chosen.add(link);
            }
        } else if (links != null && !links.isEmpty()) {
            // Any other node follows only its first link; a node with no links goes nowhere.
            chosen.add(links.get(0));
        }
        // Targets are readied in link order. Each readyNode may run further automatic steps, and
        // even end the case, before the next link is taken.
        for (int i = 0; i < chosen.size(); i++) {
            BPMTransition link = (BPMTransition) chosen.get(i);
            recorder.onTransition(link);
            readyNode(userId, process, theCase, link.getTo(), recorder);
        }
    }

    private BPMTransition chooseLink(BPMProcess process, BPMCase theCase, List links) throws BPMException {
        BPMTransition otherwise = null;
        // Links are tested in list order and the first true condition wins. Only the first
        // blank-condition link is kept as the fallback. For example, with [A blank, B false, C
        // true] this returns C, and with [A blank, B false] it returns A.
        for (int i = 0; i < links.size(); i++) {
            BPMTransition link = (BPMTransition) links.get(i);
            String condition = link.getFormCondition();
            if (condition == null || condition.trim().equals("")) {
                if (otherwise == null) {
                    otherwise = link;
                }
            } else if (ActionRunner.getConditionValue(domain, process, theCase, link, condition)) {
                return link;
            }
        }
        return otherwise;
    }

    /**
     * 到达节点：结束节点结束case，状态和路由直接流转，活动进入准备态
     */
    private void readyNode(String userId, BPMProcess process, BPMCase theCase, BPMAbstractNode node,
            Recorder recorder) throws BPMException {
        int type = node.getBPMObjectType();
        // Reaching any end node removes every other ready activity, including those on parallel
        // branches, and ends the case.
        if (type == ObjectName.BPMEnd) {
            removeAllReady(process, theCase, recorder);
            finishCase(process, theCase, (BPMStatus) node, recorder);
            return;
        }
        // A joining and-router waits while getFinishNumber is positive for this case. A starting
        // and-router, or a count of 0, passes on.
        if (type == ObjectName.BPMAndRouter && !((BPMAndRouter) node).isStartAnd()
                && ((BPMAndRouter) node).getFinishNumber(theCase) > 0) {
            // and合并：还有没有到达的分支
            return;
        }
        // These nodes never wait: they are logged as reached and finished, then left at once.
        if (type == ObjectName.BPMAndRouter || type == ObjectName.BPMConRouter
                || type == ObjectName.BPMStart || type == ObjectName.BPMStatus) {
            recorder.onNodeReady(node);
            recorder.onNodeFinished(node);
            ActionRunner.Run(domain, context, Event.ACTIVITY_FINISHED, process, theCase, node);
            leaveNode(userId, process, theCase, node, null, recorder);
            return;
        }
        BPMActivity activity = (BPMActivity) node;
        if (isReady(theCase, activity.getId())) {
            // 已处于准备态的活动不再重复准备
            return;
        }
        theCase.getReadyActivityList().add(new ReadyNode(activity));
        // Node data is set up only on the first arrival, so a returning activity keeps its earlier
        // data.
        if (theCase.getNodeDataMap(activity.getId()) == null) {
            theCase.setNodeDataMap(activity.getId(), DataManager.initMapData(activity));
        }
        recorder.onNodeReady(activity);
        ActionRunner.Run(domain, context, Event.ACTIVITY_STARTED, process, theCase, activity);
        // The message consumer is registered before the listener is asked whether to wait.
        if (type == ObjectName.BPMEventActivity) {
            addConsumer(theCase, (BPMEventActivity) activity);
        }
        boolean wait = listener.onActivityReady(domain, process, theCase, activity);
        // A plain BPMActivity finishes whatever the listener returns; for other types the
        // listener's answer decides.
        if (type == ObjectName.BPMActivity || !wait) {
            // 自动活动或者监听者不需要等待的活动直接完成
            recorder.onNodeRun(activity);
            ActionRunner.Run(domain, context, Event.ACTIVITY_RUN, process, theCase, activity);
            // This recursion may ready further nodes and reach an end node before the call
            // returns.
            finishNode(userId, process, theCase, activity, null, null, recorder);
        }
    }

    /**
     * 事件节点等待它的消息：登记消息订阅者
     */
    private void addConsumer(BPMCase theCase, BPMEventActivity activity) throws BPMException {
        MessageConsumer consumer = new MessageConsumer();
        consumer.setType(MessageConsumer.TYPE_CASE);
        // Without a messageNode, the consumer is registered with a null message id.
        consumer.setMessageId(activity.getMessageNode() == null ? null : activity.getMessageNode().getMessageId());
        consumer.setDomain(domain);
        consumer.setCaseId(String.valueOf(theCase.getId()));
        consumer.setNodeId(activity.getId());
        consumer.setProcessId(theCase.getProcessId());
        MessageQueueManager.getMessageManager().addConsumer(consumer);
    }

    /**
     * 结束case
     */
    private void finishCase(BPMProcess process, BPMCase theCase, BPMStatus end, Recorder recorder)
            throws BPMException {
        // end may be null when StopActivity finds no end node. The state still becomes finished,
        // but no end status id is set.
        if (end != null) {
            theCase.setEndStatusId(end.getId());
            theCase.getReadyStatusList().add(new ReadyNode(end));
            recorder.onNodeReady(end);
            recorder.onNodeFinished(end);
        }
        recorder.CaseFinished(end);
        theCase.setState(CaseInfo.STATE_FINISHED);
        theCase.setUpdateDate(new Date());
        ActionRunner.RunCase(domain, context, Event.PROCESS_FINISHED, process, theCase);
        // Notifying the listener is left to save(), so it runs after the finished case is stored.
        caseFinished = true;
    }

    /**
     * 保存case(会话流程不保存)，case结束时通知监听者
     */
    private void save(BPMProcess process, BPMCase theCase) throws BPMException {
        // The update date is set on every save, including session flows, which are not stored
        // here.
        theCase.setUpdateDate(new Date());
        if (!isSession(process)) {
            caseManager.save(theCase);
        }
        if (caseFinished) {
            // The flag is reset before notifying, so a later save on this instance does not report
            // the finish twice.
            caseFinished = false;
            listener.onCaseFinish(domain, process, theCase);
        }
    }
}
