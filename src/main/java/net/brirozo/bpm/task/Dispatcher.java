/*
 * Turns engine lifecycle callbacks into workitem operations. When a human activity becomes ready,
 * a "sessionflow" process gets a single in-memory workitem placed in the case data map. Other
 * processes resolve their actors to users through getUserList and Acl, persist one workitem per
 * user under a shared batch id, and raise WORKITEM_ASSIGNED. The case-level callbacks (finish,
 * cancel, suspend, resume, replace) look up the domain's WorkItemManagerImpl through EngineConfig
 * and WAPIFactory and delegate to it. Activities that are not human activities are ignored, and
 * the callback returns true.
 */
package net.brirozo.bpm.task;

import com.rentedex.v3x.common.organization.sharemodel.User;
import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;
import com.rentedex.v3x.util.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.database.TableKey;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.engine.api.ExecuteListener;
import net.brirozo.bpm.engine.event.Event;
import net.brirozo.bpm.engine.event.EventListenerManager;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ActionRunner;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.wapi.ProcessEngine;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.event.BPMEvent;
import net.brirozo.bpm.event.RunEvent;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Dispatcher implements ExecuteListener {
	/**
	 * Key under which the sessionflow branch stores its in-memory workitem in the case data map;
	 * any code reading that workitem back must use the same key.
	 */
	public static final String WORKITEM_DATA = "@$#JOINWORK_WORKITEM_DATA%$#";

	private static Log log = LogFactory.getLog(Dispatcher.class);
	/**
	 * Delegates with isUseAdditionUserIds false, so performers come from the cached candidates or
	 * from actor resolution rather than from the id string stored on the party.
	 */
	@SuppressWarnings("unchecked")
	public boolean onActivityReady(String engineDomain, BPMProcess process, BPMCase theCase,
			BPMActivity activity, Boolean isSendMessage) throws BPMException {
		return onActivityBackReady(engineDomain, process, theCase, activity, isSendMessage, false);
	}

	/**
	 * Returns true when workitems were created or the activity is not human, and false when there
	 * are no actors or no user matched, in which case nothing is stored. With isUseAdditionUserIds
	 * true, users are rebuilt from the comma-joined ids an earlier dispatch stored on the first
	 * actor's party.
	 */
	@SuppressWarnings("unchecked")
	public boolean onActivityBackReady(String engineDomain, BPMProcess process, BPMCase theCase,
			BPMActivity activity, boolean isSendMessage, boolean isUseAdditionUserIds) throws BPMException {
		BPMHumenActivity humenActivity = check(activity);
		ProcessEngine engine = WAPIFactory.getProcessEngine(engineDomain);
		if (humenActivity == null) {
			return true;
		}
		// Sessionflow items get no table key and no persistence: id is 0, the performer is the
		// case starter, and the state is 7, as for stored items.
		if (process.getFlowType().equals("sessionflow")) {
			Map dataMap = theCase.getDataMap();
			WorkitemDAO workitem = new WorkitemDAO();
			workitem.setActivityId(activity.getId());
			workitem.setHumenActivity(humenActivity);
			workitem.setCaseId(theCase.getId());
			workitem.setCanDo(1);
			workitem.setCreateDate(new Date());
			workitem.setCaseName(theCase.getName());
			workitem.setActivityName(activity.getName());
			workitem.setId(0L);
			workitem.setName(activity.getName());
			workitem.setPerformer(theCase.getStartUser());
			workitem.setProcessId(process.getId());
			workitem.setProcessName(process.getName());
			workitem.setProcessIndex(process.getIndex());
			workitem.setEngineDomain(engineDomain);
			workitem.setState(7);
			dataMap.put(WORKITEM_DATA, workitem);
			dataMap.put("isSendMessage", isSendMessage);
			// A sessionflow item raises WORKITEM_ADDED through ActionRunner.Run, not the
			// WORKITEM_ASSIGNED item event used for stored items.
			ActionRunner.Run(engineDomain, engine.getContext(), Event.WORKITEM_ADDED, process, theCase, humenActivity);
			return true;
		}
		DomainConfig engineConfig = EngineConfig.getConfig(engineDomain);

		WorkFlowOrgManager workFlowOrgManager = WorkFlowOrgManager.getWorkFlowOrgManager(engineConfig.getId());
		RoleManager roleManager = RoleManager.getTaskManager(engineConfig.getTask());
		List<BPMActor> actors = humenActivity.getActorList();
		// Because this check comes first, the later get(0) calls on the actor list, in the warning
		// and after creation, always have an element.
		if ((actors == null) || (actors.size() == 0)) {
			log.warn("没有Actor!!" + process.getId() + "," + theCase.getId() + "," + humenActivity.getId());

			return false;
		}
		// A candidate list cached by an earlier getUserList call takes precedence; it is cached
		// only when no actor needed a runtime value.
		List userList = humenActivity.getCandidateList();
		if ((userList == null) || (userList.isEmpty())) {
			userList = getUserList(engineDomain, workFlowOrgManager, roleManager, humenActivity, theCase, process, "WorkItem.Do", isUseAdditionUserIds);
		}
		if ((userList == null) || (userList.isEmpty())) {
			log.warn("没有匹配到人!!" + process.getId() + "," + theCase.getId() + "," + humenActivity.getId() + "," + ((BPMActor)humenActivity.getActorList().get(0)).getParty());

			return false;
		}
		int itemNum = userList.size();
		WorkItemManagerImpl itemManager = (WorkItemManagerImpl)WAPIFactory.getWorkItemManager(engineConfig.getTask());
		long batch = 0L;
		List<WorkitemDAO> workitems = new ArrayList(itemNum);
		List<String> actorStr = new ArrayList(itemNum);
		// Every item takes a fresh key from "workitem_run", and the first key becomes the batch
		// for all of them. For example, three users receiving keys 501, 502 and 503 get batch 501,
		// itemNum 3 and sort 0, 1 and 2.
		for (int i = 0; i < itemNum; ++i) {
			WorkitemDAO workitem = new WorkitemDAO();
			try {
				workitem.setId(TableKey.getKey("workitem_run"));
			} catch (DatabaseException e) {
				throw new BPMException(e);
			}

			if (i == 0) {
				batch = workitem.getId();
			}
			workitem.setBatch(batch);
			workitem.setItemNum(itemNum);
			workitem.init(process.getName(), process.getId(), process.getIndex(), theCase.getName(), theCase.getId(), humenActivity);

			workitem.setEngineDomain(engineDomain);
			workitem.setDataMap(theCase.getNodeDataMap(humenActivity.getId()));
			workitem.setPerformer(((User)userList.get(i)).getId());
			workitem.setState(7);
			workitem.setSort(i);
			workitems.add(workitem);
			actorStr.add(workitem.getPerformer());
		}

		// All items are stored in one call before the assignment event is raised.
		itemManager.addWorkItems(workitems);
		BPMActor actor = actors.get(0);
		// Stores the performer ids joined with ",", for example "u1,u2", on the first actor's
		// party; this is the string getUserList reads back when isUseAdditionUserIds is true.
		actor.getParty().setAddition(Strings.join(actorStr, ","));
		Map extendDatas = new HashMap();
		extendDatas.put("workitems", workitems);
		WorkitemDAO workitem0 = workitems.get(0);
		// The event is raised once, for the first workitem, with the whole list passed under
		// "workitems" in extendDatas.
		ActionRunner.RunItem(Event.WORKITEM_ASSIGNED, engine.getContext(), process, theCase, (BPMHumenActivity)activity, workitem0.getDataMap(), workitem0, 0, true, null, Boolean.valueOf(isSendMessage), extendDatas);

		return true;
	}

	/**
	 * Overload that always passes isSendMessage as true.
	 */
	public boolean onActivityReady(String engineDomain, BPMProcess process, BPMCase theCase, BPMActivity activity) throws BPMException {
		return onActivityReady(engineDomain, process, theCase, activity, Boolean.valueOf(true));
	}

	/**
	 * Returns an empty list when the activity has no actor list. With isUseAdditionUserIds, users
	 * come only from the first actor's stored addition string. Otherwise each actor is either kept
	 * as is or expanded from its runtime value before Acl resolves the whole list to users.
	 */
	public static List getUserList(String domain, WorkFlowOrgManager workFlowOrgManager, RoleManager roleManager, BPMHumenActivity humenActivity, BPMCase theCase, BPMProcess process, String action, boolean isUseAdditionUserIds) throws BPMException {
		List list = new ArrayList();
		List actorList = humenActivity.getActorList();
		if (actorList == null) {
			return list;
		}
		if (isUseAdditionUserIds) {
			BPMActor actor = (BPMActor)actorList.get(0);
			String addition = actor.getParty().getAddition();
			return workFlowOrgManager.getUserListByAddition(addition);
		}

		boolean hasVar = false;
		for (int i = 0; i < actorList.size(); ++i) {
			BPMActor actor = (BPMActor)actorList.get(i);

			// Actors whose isConstant() is true take their value from ActionRunner.getActorValue.
			// That string is split on ";", and each non-blank piece becomes a new actor copying
			// name, type, role, condition and include-child. For example, "a;;b" yields two
			// actors, "a" and "b"; a null value adds nothing.
			if (actor.isConstant()) {
				hasVar = true;
				Object object = ActionRunner.getActorValue(domain, process, theCase, humenActivity, actor);
				if (object != null) {
					String actorId = object.toString();
					String[] actorArray = getActorArray(actorId);
					for (int j = 0; j < actorArray.length; ++j) {
						if (!(actorArray[j].trim().equals(""))) {
							BPMActor newActor = new BPMActor(actorArray[j], actor.getName(), actor.getType(), actor.getRoleId(), actor.getCondition(), actor.isIncludeChild(), null);
							list.add(newActor);
						}
					}
				}
			} else {
				list.add(actor);
			}
		}
		// Acl resolves the combined actor list for the "WorkItem" resource and the given action.
		List userList = Acl.getUserList(workFlowOrgManager, roleManager, list, "WorkItem", action, humenActivity, theCase, process);
		// The result is cached on the activity only when no actor was resolved at runtime, because
		// getActorValue depends on the case.
		if (!(hasVar)) {
			humenActivity.setCandidateList(userList);
		}
		return userList;
	}

	/**
	 * Splits on ";" without trimming; an empty string yields a single empty element, which the
	 * caller skips as blank.
	 */
	public static String[] getActorArray(String actorId) {
		return actorId.split(";");
	}

	/**
	 * Any other object type gives null, which callers treat as nothing to do.
	 */
	private BPMHumenActivity check(BPMActivity activity) {
		if (activity.getBPMObjectType() == ObjectName.BPMHumenActivity) {
			return (BPMHumenActivity)activity;
		}
		return null;
	}

	private String getUserId(List list) {
		String retStr = "";
		if ((list == null) || (list.size() == 0)) {
			return retStr;
		}
		for (int i = 0; i < list.size(); ++i) {
			User user = (User)list.get(i);
			if (i != 0) {
				retStr = retStr + ";";
			}
			retStr = retStr + user.getId();
		}
		return retStr;
	}

	public boolean onActivityRemove(String engineDomain,
			BPMProcess process, BPMCase theCase, BPMActivity activity)
			throws BPMException {
		BPMHumenActivity humenActivity = check(activity);
		if (humenActivity == null) {
			return true;
		}
		DomainConfig engineConfig = EngineConfig.getConfig(engineDomain);
		WorkItemManagerImpl itemManager = (WorkItemManagerImpl)WAPIFactory.getWorkItemManager(engineConfig.getTask());
		// Clearing the cached candidates makes the next ready event resolve users again.
		humenActivity.setCandidateList(null);
		itemManager.removeItemByActivity(engineDomain, process, theCase, humenActivity);
		return true;
	}

	public boolean onCaseFinish(String domain, BPMProcess process,
			BPMCase theCase) throws BPMException {
		// PROCESS_FINISHED is raised with the case under "_case" before the engine finishes the
		// process.
		RunEvent runEvent = BPMEvent.createRunEvent(Event.PROCESS_FINISHED, null, theCase, null, null, null);
		Map sysDataMap = new HashMap();
		sysDataMap.put("_case", theCase);
		EventListenerManager.onEvent(runEvent, sysDataMap);

		ProcessEngine engine = WAPIFactory.getProcessEngine(domain);
		engine.finishProcess(process);
		// For a sessionflow subprocess case, the parent's workitem, whose id is stored on the
		// case, is finished as the case starter. It receives the return data that the subprocess
		// definition derives from the case data map and the end status.
		if ((theCase.getSubProcess() == 1) && (process.getFlowType().equals("sessionflow"))) {
			DomainConfig engineConfig = EngineConfig.getConfig(domain);
			WorkItemManagerImpl itemManager = (WorkItemManagerImpl)WAPIFactory.getWorkItemManager(engineConfig.getTask());
			BPMCase parentCase = theCase.getParentCase();
			BPMSubProcess subProcess = theCase.getSubProcessDef();
			itemManager.finishWorkItem(theCase.getStartUser(), Long.valueOf(theCase.getWorkitemId()), null, null, subProcess.getReturnDataMap(theCase.getDataMap(), theCase.getEndStatusId()), parentCase);
		}
		return true;
	}

	public boolean onCaseCancel(String engineDomain, BPMProcess process,
			BPMCase theCase) throws BPMException {
		DomainConfig engineConfig = EngineConfig.getConfig(engineDomain);
		WorkItemManagerImpl itemManager = (WorkItemManagerImpl)WAPIFactory.getWorkItemManager(engineConfig.getTask());
		itemManager.cancelWorkItemByCase(engineDomain, theCase, process);
		return true;
	}

	public boolean onCaseResume(String engineDomain, BPMProcess process,
			BPMCase theCase) throws BPMException {
		DomainConfig engineConfig = EngineConfig.getConfig(engineDomain);
		WorkItemManagerImpl itemManager = (WorkItemManagerImpl)WAPIFactory.getWorkItemManager(engineConfig.getTask());
		// false resumes the case's workitems; onCaseSuspend passes true.
		itemManager.suspendWorkItemByCase(engineDomain, theCase, false);
		return true;
	}

	public boolean onCaseSuspend(String engineDomain, BPMProcess process,
			BPMCase theCase) throws BPMException {
		DomainConfig engineConfig = EngineConfig.getConfig(engineDomain);
		WorkItemManagerImpl itemManager = (WorkItemManagerImpl)WAPIFactory.getWorkItemManager(engineConfig.getTask());
		itemManager.suspendWorkItemByCase(engineDomain, theCase, true);
		return true;
	}

	public boolean onCaseReplaceProcess(String engineDomain,
			BPMProcess process, BPMCase theCase) throws BPMException {
		DomainConfig engineConfig = EngineConfig.getConfig(engineDomain);
		WorkItemManagerImpl itemManager = (WorkItemManagerImpl)WAPIFactory.getWorkItemManager(engineConfig.getTask());
		itemManager.caseReplaceProcess(engineDomain, theCase, process);
		return true;
	}
}
