/*
 * Serves as the entry point for work-item operations of the process engine. Queries are passed to
 * a BPMWorkItemList together with the RoleManager. State changes (finish, stop, zcdb, take back,
 * claim, entrust, assign, clone, cancel, suspend) load the item, its process definition and case,
 * write a log through Recorder, persist through the item list, fire item events through
 * ActionRunner, and then let the process engine advance or update the case. setItemlist and
 * setDomain must run first, because most methods use itemlist and the queries pass roleManager. A
 * non-null sessionData is the BPMCase itself; the current item is then read from its data map
 * rather than the store.
 */
package net.brirozo.bpm.task;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.database.TableKey;
import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMAndRouter;
import net.brirozo.bpm.definition.BPMEnd;
import net.brirozo.bpm.definition.BPMFormdatas;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMObject;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.definition.BPMTransition;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.engine.event.Event;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ActionRunner;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.BPMExecute;
import net.brirozo.bpm.engine.execute.DataManager;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.execute.ReadyNode;
import net.brirozo.bpm.engine.wapi.Activity;
import net.brirozo.bpm.engine.wapi.DelegaterInfo;
import net.brirozo.bpm.engine.wapi.FormDatas;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.ProcessEngine;
import net.brirozo.bpm.engine.wapi.Status;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.engine.wapi.WorkItem;
import net.brirozo.bpm.engine.wapi.WorkItemManager;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.task.log.BPMCaseWorkItemLog;
import net.brirozo.bpm.task.log.Recorder;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工作项管理，现在实际的工作项管理都是大部分采用提供的外部类进行处理，这个类起到一个入口作用
 */
public class WorkItemManagerImpl implements WorkItemManager 
{    
    /**
     * 工作项管理接口
     */
    private BPMWorkItemList itemlist;
    
    /**
     * RoleManager对象
     */
    private RoleManager roleManager;
    
    /**
     *  给CaseWorkItemLog排序
     */
    private static class WorkitemSortComparator implements Comparator<BPMCaseWorkItemLog>,Serializable
    {
		private static final long serialVersionUID = 8637664922375620509L;

		/**
		 * Orders logs ascending by getWorkitemSort. It uses relational comparisons rather than
		 * subtraction, so extreme int values cannot overflow the result; for example sorts 3 and 5
		 * give -1, and equal sorts give 0.
		 */
		public int compare(BPMCaseWorkItemLog o1, BPMCaseWorkItemLog o2) {
            int i1 = o1.getWorkitemSort();
            int i2 = o2.getWorkitemSort();
            if(i1>i2)
                return 1;
            else if(i1<i2)
                return -1;
            else
                return 0;
        }
    }

    /**
     * 类初始化
     * @param itemlist BPMWorkItemList
     */
	public void setItemlist(BPMWorkItemList itemlist) 
    {
		// Must be injected before use: every query and most state changes below read this field,
		// so calling them with it unset fails on the first access.
		this.itemlist = itemlist;
	}

	/**
	 * log日志
	 */
	private static Log log = LogFactory.getLog("net.brirozo.Task");
  
    /**
     * 查询用户(和用户所关联的Role)的状态为要处理、处理中、已委托、已驳回(有撤销任务权限)工作项
     * @param userId 用户id
     * @param begin the module be the first number
     * @param length the length for return the list
     * @return 符合条件工作项列表
     * @exception BPMException 异常错误
     */
    public List getWorkItemList(String userId, int begin, int length)
                                throws BPMException                            
    {
        // roleManager is the one resolved by setDomain; the item list receives it so it can take
        // the user's roles into account, as the Javadoc describes.
        return itemlist.getWorkItemList(roleManager, userId,begin,length);
    }
    
    /**
     * 查询用户(和用户所关联的Role)的状态为要处理、处理中、已委托、已驳回(有撤销任务权限)工作项
     * @param userId 用户id
     * @param name -- 名称
     * @param processId -- 流程ID
     * @param processName -- 流程名称（模版名称）
     * @param caseId -- caseId
     * @param caseName -- case名称
     * @param performer -- 当前处理人code
     * @param owner -- 工作项的所属人code集合
     * @param createDateAfter -- 工作项创建日期之后的日期（含）
     * @param createDateBefor -- 工作项创建日期之前的日期（含）
     * @param state -- 工作项的状态
     * @param level -- 工作项的重要级别
     * @param begin -- 查询开始的位置
     * @param length -- 查询的返回结果数量
     * @param isNeedItemDataMap -- 是否需要返回时获取dataMap
     * @return 符合条件的工作项列表
     * @exception BPMException 异常错误
     */
    public List getWorkItemList(String userId, String name, String processId, String processName, Long caseId, 
            String caseName, String performer, String owner, Date createDateAfter, Date createDateBefor, int state, 
            int level, int begin, int length, boolean isNeedItemDataMap) throws BPMException  
    {
        // caseId is unboxed with longValue, so a null caseId throws NullPointerException before
        // the query runs; callers wanting no case filter must pass a real Long.
        return itemlist.getWorkItemList(roleManager, userId, name, processId, processName, caseId.longValue(), 
                caseName, performer, owner, createDateAfter, createDateBefor, state, level, begin, length, isNeedItemDataMap);
    }
    
    /**
     * 查询用户(和用户所关联的Role)的状态为正常继续、暂停、结束、撤销的工作项
     * @param userId 用户id
     * @param name -- 名称
     * @param processId -- 流程ID
     * @param processName -- 流程名称（模版名称）
     * @param caseId -- caseId
     * @param caseName -- case名称
     * @param performer -- 当前处理人code
     * @param owner -- 工作项的所属人code集合
     * @param createDateAfter -- 工作项创建日期之后的日期（含）
     * @param createDateBefor -- 工作项创建日期之前的日期（含）
     * @param state -- 工作项的状态
     * @param level -- 工作项的重要级别
     * @param begin -- 查询开始的位置
     * @param length -- 查询的返回结果数量
     * @param isNeedItemDataMap -- 是否需要返回时获取dataMap
     * @return 符合条件的工作项列表
     * @exception BPMException 异常错误
     */
    public List getHisWorkItemList(String userId, String name, String processId, String processName, Long caseId,
            String caseName, String performer, String owner, Date createDateAfter, Date createDateBefor, int state, 
            int level, int begin, int length, boolean isNeedItemDataMap) throws BPMException
    {
        // Unlike the active-item overload above, caseId is handed on as a Long without unboxing,
        // so this method itself does not fail on a null caseId.
        return itemlist.getHisWorkItemList(roleManager, userId, name, processId, processName, caseId, caseName,
                performer, owner, createDateAfter, createDateBefor, state, level, begin, length, isNeedItemDataMap);
    }
    
    /**
     * 查询某个节点的最后处理人的名称ID
     * @param caseId -- caseId
     * @param activityId -- 节点ID
     * @return 最后处理节点的Id
     */
    public String getLastPerformerOfActivity(Long caseId, String activityId) throws BPMException                          
    {
        // Pure delegation; the lookup of the last performer for the activity in the case happens
        // entirely in the item list.
        return itemlist.getLastPerformerOfActivity(caseId, activityId);
    }
    
    /**
     * 查询用户(和用户所关联的Role)的状态为要处理、处理中、已委托、已驳回(有撤销任务权限)工作项
     * @param userId 用户id
     * @param name -- 名称
     * @param processId -- 流程ID
     * @param processName -- 流程名称（模版名称）
     * @param caseId -- caseId
     * @param caseName -- case名称
     * @param activityId -- 流程节点ID
     * @param activityName -- 流程节点名称
     * @param performer -- 当前处理人code
     * @param owner -- 工作项的所属人code集合
     * @param createDateAfter -- 工作项创建日期之后的日期（含）
     * @param createDateBefor -- 工作项创建日期之前的日期（含）
     * @param state -- 工作项的状态
     * @param level -- 工作项的重要级别
     * @param begin -- 查询开始的位置
     * @param length -- 查询的返回结果数量
     * @param isNeedItemDataMap -- 是否需要返回时获取dataMap
     * @return 符合条件的工作项列表
     */
    public List getWorkItemList(String userId, String name, String processId, String processName,Long caseId,
            String caseName, String activityId, String activityName, String performer, String owner, 
            Date createDateAfter, Date createDateBefor, int state, int level, int begin, int length, boolean isNeedItemDataMap) throws BPMException 
    {
        // Same unboxing rule as the other active-item query: a null caseId raises
        // NullPointerException here rather than meaning "any case".
        return itemlist.getWorkItemList(roleManager, userId, name, processId, processName, caseId.longValue(), 
                caseName, activityId, activityName, performer,owner, createDateAfter, createDateBefor, state, level, begin, length, isNeedItemDataMap);
    }

    /**
     * 查询用户(和用户所关联的Role)的状态为要处理、处理中、已委托、已驳回(有撤销任务权限)工作项
     * @param userId 用户id
     * @param caseId case id
     * @param activities 已处理的节点列表
     * @return 符合条件工作项列表
     * @exception BPMException 异常错误
     */
    public List getHistoryWorkItemList(String userId, Long caseId, List<BPMHumenActivity> activities) throws BPMException
    {
        // The caller supplies the list of activities; the item list uses it together with the user
        // and role manager to select items of that case.
        return itemlist.getHistoryWorkItemList(roleManager, userId, caseId, activities);
    }
    
    /**
     * 查询用户(和用户所关联的Role)的状态为要处理、处理中、已委托、已驳回(有撤销任务权限)工作项
     * @param userId 用户id
     * @param processId -- 流程ID
     * @param processName -- 流程名称（模版名称）
     * @param caseId -- caseId
     * @param caseName -- case名称
     * @param createDateAfter -- 工作项创建日期之后的日期（含）
     * @param createDateBefor -- 工作项创建日期之前的日期（含）
     * @param begin -- 查询开始的位置
     * @param length -- 查询的返回结果数量
     * @return 符合条件工作项列表
     * @exception BPMException 异常错误
     */
    public List getPublicWorkItemList(String userId, String processId, String processName, Long caseId, String caseName,
                                        Date createDateAfter, Date createDateBefor, int begin, int length)
                                        throws BPMException
    {
        // Filters are passed through unchanged; caseId stays boxed here, so null reaches the item
        // list as is.
        return itemlist.getPublicWorkItemList(roleManager, userId, processId, processName, caseId, caseName, 
                createDateAfter, createDateBefor, begin, length);
    }
    
    /**
     * 查询用户(和用户所关联的Role)的状态为要处理、处理中、已委托、已驳回(有撤销任务权限)工作项
     * @param userId 用户id
     * @param begin the module be the first number
     * @param length the length for return the list
     * @return 符合查询条件工作项列表
     * @exception BPMException 异常错误
     */
    public List getPublicWorkItemList(String userId, int begin, int length)
                                        throws BPMException
    {
        // Shorthand for the filtered overload: every text and date filter is null and the case id
        // is 0L, leaving only user, paging start and length.
        return itemlist.getPublicWorkItemList(roleManager, userId, null, null, 0L, null, null, null, begin, length);
    }
    
    /**
     * 根据case Id的工作项信息
     * @param performer -- 当前处理人
     * @param caseId -- case id
     * @param sessionData -- sessionData
     * @return WorkItem 工作项
     * @exception BPMException 异常错误
     */
    public WorkItem getCanDoWorkItemByCase(String performer,Long caseId,Object sessionData) throws BPMException 
    {
        // A case id of 0 returns null before any session or store lookup; a null caseId instead
        // throws NullPointerException on unboxing.
        if(caseId.longValue()==0) return null;
        // With session data the item lives inside the BPMCase, not the store: a finished case
        // yields null, otherwise the object stored under Dispatcher.WORKITEM_DATA is returned
        // without an isCanDo check.
        if(sessionData != null){
            BPMCase theCase = (BPMCase)sessionData;
            if(theCase.isFinished())
                return null;
            
            return (WorkItem)theCase.getDataMap().get(Dispatcher.WORKITEM_DATA);
        }
        // Store lookup: the performer is used both as the querying user and as the performer
        // filter, with state 7, level 0, begin and length 0, and no item data map.
        List list = itemlist.getWorkItemList(roleManager, performer,
                                        null,null,null,caseId.longValue(),null,    //caseId
                                        performer,null,                                //owner=null 
                                        null, null,//createDate=null
                                        7,
                                        0,//level=0
                                        0 , 0, false);
        // Only an exact single match is accepted: a null list or more than one item both give
        // null, so the loop below sees at most one element.
        if(list==null || list.size() > 1)
            return null;
        
        // The single item is returned only when isCanDo is true; an empty list or a non-doable
        // item falls through to null.
        for(int i=0;i<list.size();i++){
            WorkItem item = (WorkItem)list.get(i);
            if(item.isCanDo())
                return item;
        }
        return null;
        
    }
    
    /**
     * 根据流程定义信息和case信息获取所有所能看到的工作项的信息，一般用在跟踪流程状态时
     * @param userId 用户id
     * @param begin the module be the first number
     * @param length the length for return the list
     * @return 符合条件工作项列表
     * @exception BPMException
     */
    public List getReviewWorkItemList(String userId, int begin, int length) throws BPMException 
    {
        return itemlist.getReviewWorkItemList(roleManager, userId, begin, length);
    }
    
    /**
     * 取得候选人列表
     * @param userId 用户id
     * @param itemId the workItemId
     * @return 候选人列表
     * @exception BPMException 异常错误
     */
    
    public List getCandidateList(String userId, Long itemId) throws BPMException 
    {
        // getWorkitem throws WORKITEM_NOT_EXITE for an unknown id, so the casts and lookups below
        // always have an item; the activity is resolved from the item's own process index.
        WorkitemDAO workitem = (WorkitemDAO)getWorkitem(itemId);
        BPMProcess process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
        BPMHumenActivity activity = (BPMHumenActivity)
                    process.getActivityById(workitem.getActivityId());
        // A candidate list configured on the activity definition wins; the organisation lookup
        // below runs only when the definition has none.
        List list = activity.getCandidateList();
        
        if(list == null)
        {
            // Fallback: resolves the domain configuration, its WorkFlowOrgManager and the live
            // case, then lets Dispatcher compute users that hold the "WorkItem.Do" right on this
            // activity.
            DomainConfig engineConfig = EngineConfig.getConfig(workitem.getEngineDomain());
            WorkFlowOrgManager workFlowOrgManager = WorkFlowOrgManager.getWorkFlowOrgManager(engineConfig.getId());
            BPMCase theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
            list =Dispatcher.getUserList(
                    workitem.getEngineDomain(),
                    workFlowOrgManager,
                    roleManager,
                    activity,
                    theCase, process,"WorkItem.Do", false);
        }
        // The result is copied into a new ArrayList, so a caller that changes the returned list
        // does not alter the activity's own candidate list.
        List return_list = new ArrayList();
        return_list.addAll(list);
        return return_list;
    }
    
    /**
     * 根据session对象中的流程case信息取得对应工作项信息
     * @param sessionData session对象中的流程case信息
     * @return 工作项对象
     */
    public WorkItem getWorkItemInfo(Object sessionData)
    {
        // Same session rule as getCanDoWorkItemByCase: no session or a finished case gives null,
        // otherwise the item kept under Dispatcher.WORKITEM_DATA in the case data map.
        if(sessionData == null)
            return null;
        
        BPMCase theCase = (BPMCase)sessionData;
        if(theCase.isFinished())
            return null;
        
        return (WorkItem)theCase.getDataMap().get(Dispatcher.WORKITEM_DATA);
    }

    /**
     * Id-based finish. Without session data the item is loaded and must be in state 7 or 4; with
     * session data the id is ignored and a null item is passed, so finishWorkItem2 takes the item
     * from the session case.
     */
    public void finishWorkItem(String userId, Long itemId, String statusId,
                                String nextLinkId, Map dataMap, Object sessionData)
                                                            throws BPMException 
    {
        WorkItem workitem = null;
        if(sessionData == null)
        {
            workitem = getWorkitem(itemId);
            if(workitem == null)
                throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
            // Any state other than 7 or 4 is rejected with WORKITEM_NOT_READY_STATE, carrying the
            // item id as message argument.
            if(workitem.getState() != 7 &&
                workitem.getState() != 4)
                throw new BPMException("WORKITEM_NOT_READY_STATE",new Object[]{new Long(itemId.longValue())});
        }
        
        finishWorkItem(userId, workitem, statusId, nextLinkId, dataMap, sessionData);
    }
    
    /**
     * BPMException passes through unchanged while any other exception, including runtime ones, is
     * wrapped, so callers only ever see BPMException from this entry.
     */
    public void finishWorkItem(String userId, WorkItem item, String statusId, String nextLinkId,
            Map dataMap, Object sessionData) 
        throws BPMException 
    {
        try 
        {
            finishWorkItem2(userId, item, statusId, nextLinkId, dataMap, sessionData);
        } catch(BPMException e)
        {
            throw e;
        } catch(Exception e)
        {
            throw new BPMException(e);
        }
    }
    
    /**
     * Decides whether form input may be incomplete. Example: nextLinkId "L2" that is a down
     * transition of the activity gives true; "L9" that is not one throws LINK_NOT_EXITE; null or
     * "" gives false.
     */
    private boolean isInputDataCanBeNull(String nextLinkId,BPMAbstractNode activity,BPMProcess process) throws BPMException
    {
        boolean isInputDataCanBeNull = false;
        // A null or empty link id means no route was chosen, so the default false is kept and
        // input data is checked strictly.
        if(nextLinkId != null && !nextLinkId.equals(""))
        {
            BPMTransition trans = activity.getDownTransitionById(nextLinkId);
            // An unknown link is an error rather than a false result; the message carries the link
            // id, the activity id and the process id in that order.
            if(trans == null)
                throw new BPMException(
                        "LINK_NOT_EXITE",
                        new Object[]
                          { nextLinkId,activity.getId(),process.getId()});
            
            isInputDataCanBeNull = true;
        }
        return isInputDataCanBeNull;
    }
    
    private void finishWorkItem2(String userId, WorkItem item, String statusId, String nextLinkId,
                                Map dataMap, Object sessionData) throws BPMException 
    {
        // The cast keeps the caller's object; in the session branch it may be null, in which case
        // workitem stays null even after item is replaced from the case.
        WorkitemDAO workitem = (WorkitemDAO)item;
        // Session branch: the whole case is held in memory, so the item is completed through the
        // engine by case id and nothing is saved here through itemlist.
        if(sessionData != null){
            BPMCase theCase = (BPMCase)sessionData;
            
            if(theCase.isFinished())
                return;                
            
            // When the caller passed no item, the one kept in the session case under
            // Dispatcher.WORKITEM_DATA is used; if that is also missing the call ends quietly.
            if(item == null)
                item = (WorkitemInfo)theCase.getDataMap().get(Dispatcher.WORKITEM_DATA);
            
            if(item == null)
                return;

            // The process is resolved from the session case's process index, and the activity from
            // the item's activity id within it.
            BPMProcess process = getProcess(item.getEngineDomain(),theCase.getProcessIndex());
            BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(item.getActivityId());

            // setItemData writes into this map, so a null data map is replaced by an empty HashMap
            // first.
            if(item.getDataMap() == null)
                ((WorkitemDAO)item).setDataMap(new HashMap());
            
            boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
            // Merges the caller's dataMap into the item's own data map for this activity, relaxing
            // checks when a valid next link was chosen.
            DataManager.setItemData(item.getDataMap(), dataMap, activity, process, isInputDataCanBeNull);
            
            // The finisher is set only when the caller passed the item itself; an item taken from
            // the session case is not marked.
            if(workitem != null)
                workitem.setFinisher(userId);
            
            ProcessEngine engine = WAPIFactory.getProcessEngine(item.getEngineDomain());
            //对Item运行结束动作
            ActionRunner.RunItem(Event.WORKITEM_FINISHED, engine.getContext(),process, theCase, activity, item.getDataMap(), item, 0, isInputDataCanBeNull,nextLinkId);
            // WORKITEM_FINISHED actions run before the engine completes the activity, so action
            // results in the item data are visible to the engine step.
            engine.finishActivity(userId,theCase.getId(),item.getActivityId(),
                     statusId, nextLinkId,dataMap,sessionData);
            
            // After the engine step, ReturnItemData is applied to the case data, the item data and
            // the caller's dataMap for this activity.
            DataManager.ReturnItemData(activity, theCase.getDataMap(), item.getDataMap(), dataMap);
            return ;
        }
        
        // Store branch: the case is loaded first because the process is resolved from the case's
        // process index, not from the item's.
        BPMCase theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
        BPMProcess process = getProcess(workitem.getEngineDomain(),theCase.getProcessIndex());
        BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(workitem.getActivityId());
        // The saved result map is built once, from the case data and item data for this activity;
        // later finishes and saves reuse the existing map.
        if(workitem.getSaveDataMap() == null){
          workitem.setSaveDataMap(DataManager.SaveItemData(activity, process, theCase.getDataMap(), workitem.getDataMap()));
        }
        boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
        // The caller's input is merged into the saved map, not into the item data map; finish
        // later folds the saved map into the item data.
        DataManager.setItemData(workitem.getSaveDataMap(), dataMap, activity, process, isInputDataCanBeNull);

        workitem.setFinisher(userId);
        //获取表单确认数据
        if(workitem.getDataMap() != null) {
            // The raw input map is parked under "col_form_context_data" so that finish can read
            // the SYS_AUTOSKIP flag from it.
            workitem.getDataMap().put("col_form_context_data",dataMap);
        }
        else{
            // Items without a data map get a new one holding only the parked input.
            Map tempMap = new HashMap();
            tempMap.put("col_form_context_data",dataMap);
            workitem.setDataMap(tempMap);
        }
        
        // finish temporarily removes the parked input while logging and persisting, then puts it
        // back, which is why it is removed again here.
        finish(userId,theCase, workitem, process, activity, statusId, nextLinkId);
        workitem.getDataMap().remove("col_form_context_data");
        // Same hand-back step as the session branch, run after the engine has processed the
        // activity.
        DataManager.ReturnItemData(activity, theCase.getDataMap(), workitem.getDataMap(), dataMap);
    }
    
    /**
     * Completes one stored item: merges saved data, runs finish actions, logs, moves the item
     * through itemlist, then lets finishActivity decide whether the activity closes. Used by
     * finishWorkItem2 and by a passing reviewWorkItem.
     */
    public void finish(String userId,BPMCase theCase, WorkitemDAO workitem, BPMProcess process,
                       BPMHumenActivity activity, String statusId,String nextLinkId)
        throws BPMException 
    {
        // The case remembers the performer of the item being finished before any action or engine
        // step runs.
        theCase.setLastPerformer(workitem.getPerformer());
        
        // Saved results are laid over the item data, so saved values win on equal keys. Example:
        // item data {a=1}, saved {a=2, b=3} gives {a=2, b=3}.
        Map itemDataMap = workitem.getDataMap();
        //对已存储的流程数据进行整理并获得
        if(itemDataMap != null)
        {
            Map saveData = workitem.getSaveDataMap();
            if(saveData != null)
                itemDataMap.putAll(saveData);
        }else 
        {
            // With no item data map, a new map is filled from the saved results and attached to
            // the item; if both are null, itemDataMap stays null.
            if (workitem.getSaveDataMap() != null)
            {
                itemDataMap = new HashMap();
                workitem.setDataMap(itemDataMap);
                itemDataMap.putAll(workitem.getSaveDataMap());
            } 
        }
        // Recomputed from the link id, so an unknown link still throws LINK_NOT_EXITE at this
        // stage.
        boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
        ProcessEngine engine = WAPIFactory.getProcessEngine(workitem.getEngineDomain());
        //对Item运行结束动作
        ActionRunner.RunItem(Event.WORKITEM_FINISHED, engine.getContext(),process, theCase, activity, itemDataMap, workitem, 0, isInputDataCanBeNull,nextLinkId);
        //暂时取出表单确认数据，根据是否为系统自动跳过记录不同的日志
        Map tempMap = new HashMap();
        // The parked input is taken out of the item data before logging and finishItem, and put
        // back afterwards; without parked input tempMap stays an empty map.
        if(workitem.getDataMap() != null && workitem.getDataMap().get("col_form_context_data") != null)
        {
            tempMap = (Map)workitem.getDataMap().get("col_form_context_data");
            workitem.getDataMap().remove("col_form_context_data");
        }
        // The flag is compared through toString, so both the String "1" and the Integer 1 select
        // the auto-finish log; any other value or no value selects the normal finish log.
        Object sysAutoFinishTag = tempMap.get("SYS_AUTOSKIP");
        if(sysAutoFinishTag != null && "1".equals(sysAutoFinishTag.toString()))
            Recorder.autoFinishItem(userId,workitem);
        else
            Recorder.finishItem(userId,workitem);
        // finishItem runs before finishActivity, so the batch query in finishActivity sees the
        // store after this item has been passed to finishItem.
        itemlist.finishItem(workitem);
        // Restores the parked input, or an empty map when none was found, so finishWorkItem2 can
        // remove the key afterwards.
        if(workitem.getDataMap() != null)
            workitem.getDataMap().put("col_form_context_data",tempMap);
        finishActivity(userId,theCase,workitem,process,activity,itemDataMap,statusId,nextLinkId,isInputDataCanBeNull);
    }
    
    /**
     * 在更新Item，如果还有其他的人没有操作完此Item，则不去处理
     * 是否结束本节点，当本节点人员都处理完毕后，将流程转入下一节点
     * 否则更新Case
     * @param userId -- 需调用流程引擎外部接口用户id
     * @param theCase 用户流程实例对象
     * @param workitem 可以编辑的工作项
     * @param process 流程定义对象
     * @param activity 流程节点定义对象
     * @param statusId 所选的节点状态id
     * @param nextLinkId 所选的下一个线路id
     * @param isInputDataCanBeNull 是否表单数据可以为空
     * @exception BPMException 异常错误
     */
    public void finishActivity(String userId,BPMCase theCase,WorkitemDAO workitem,BPMProcess process,
                               BPMHumenActivity activity,Map itemDataMap,
                               String statusId,String nextLinkId,boolean isInputDataCanBeNull) throws BPMException 
    {
        // Closes the activity when enough items of the batch are done. A batch of one (itemNum 1)
        // skips the batch query and completes the activity at once.
        ProcessEngineImpl engine = (ProcessEngineImpl)WAPIFactory.getProcessEngine(workitem.getEngineDomain());
        if(workitem.getItemNum() == 1)
        {
            engine.finishActivity(userId,process,theCase,activity,statusId,nextLinkId,itemDataMap,null);
            return ;
        }
        
        // The size of the batch list is treated as the number of items still open for this
        // activity.
        List sameBatchItemList = itemlist.getWorkItemByBatch(workitem.getBatch());
        int unFinishedNum  = sameBatchItemList.size();//未处理人员数量
        // Closes when nothing is open and finishNum is 0, when finishNum2*itemNum -
        // finishNum*(itemNum - open) is at most 0, or in single or competition mode. Example:
        // itemNum 4, finishNum 4, finishNum2 1, open 3 gives 4 - 4 = 0, so it closes.
        if((activity.getFinishNum() == 0 &&  unFinishedNum == 0)|| 
           (activity.getFinishNum2() * workitem.getItemNum() - activity.getFinishNum() * (workitem.getItemNum() - unFinishedNum) <= 0 ) ||
           activity.isSingleProcessMode() || 
           activity.isCompetitionProcessMode())
        {
            //取消其他的未处理完的详细的工作项
            if(!sameBatchItemList.isEmpty() && sameBatchItemList.size() > 0) {
                // WORKITEM_CANCELED actions fire once for the whole set of remaining items, then
                // canceItems cancels them with the finishing item as reference.
                ActionRunner.RunItem(Event.WORKITEM_CANCELED,
                        engine.getContext(),process, theCase, workitem.getHumenActivity(process), workitem.getDataMap(), workitem, 0, isInputDataCanBeNull,nextLinkId,Boolean.valueOf(true),sameBatchItemList);
            
                itemlist.canceItems(sameBatchItemList,workitem);
            }
                
            // After the remaining items are cancelled, the engine completes the activity with the
            // merged item data and no session data.
            engine.finishActivity(userId,process,theCase,activity,statusId,nextLinkId,itemDataMap,null);            
        }else
        {
            // Threshold not reached: only the case is saved, and the activity waits for further
            // items of the batch.
            engine.updateCase(theCase);
        }
    }
    
    /**
     * 查询workItem
     * @param itemId workItem id
     * @return workitem 工作项信息
     * @exception BPMException 异常错误
     */
    private WorkitemInfo getWorkitem(Long itemId) throws BPMException 
    {
        // Never returns null: an unknown id raises WORKITEM_NOT_EXITE with the id, so callers need
        // no null check of their own.
        WorkitemInfo workitem = itemlist.getWorkItemById(itemId);
        if(workitem == null){
            throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
        }
        return workitem;
    }
    
    public WorkItem getHistortyWorkItemInfo(String user,Long itemId) 
            throws BPMException 
    {
        //TODO: 添加user验证
        return getHistoryWorkitem(itemId);
    }
    
    private WorkitemInfo getHistoryWorkitem(Long itemId)
                                                                throws BPMException 
    {
        // Same contract as getWorkitem but against the history store; a missing id raises
        // WORKITEM_NOT_EXITE.
        WorkitemInfo workitem = itemlist.getHistoryWorkItemById(itemId);
        if(workitem == null){
            throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
        }
        return workitem;
    }
    /**
     * 登记一个工单（已签收）
     * @param userId -- 用户id
     * @param workitemId -- 工作项的id
     * @throws BPMException -- 异常错误
     */
    public void claimWorkItem(String userId, Long workitemId) throws BPMException {
        // Resolves the id (throwing if unknown) and hands the item to the object overload.
        WorkItem workitem = getWorkitem(workitemId);
        claimWorkItem(userId, workitem);
    }
    
    /**
     * 登记一个工单（已签收）
     * @param userId -- 用户id
     * @param workitem -- 工作项的id
     * @throws BPMException -- 异常错误
     */
    public void claimWorkItem(String userId, WorkItem workitem) throws BPMException 
    {
        // Claiming needs a stored WorkitemDAO; a null argument raises WORKITEM_NOT_EXITE.
        WorkitemDAO item = (WorkitemDAO)workitem;
        if(item == null){
            throw new BPMException("WORKITEM_NOT_EXITE");
        }
        item.getHumenActivity();
        
        // Only an item in state 8 can be claimed; any other state raises WORKITEM_STATE_ERROR
        // before the owner check.
        if(item.getState()!=8){
            throw new BPMException("WORKITEM_STATE_ERROR");
        }
        //判断权限
        if(Utils.userInString(userId,item.getOwner()) == false){
            throw new BPMException("ACCESS_DENY");       
        }
        
        // The claim log is written before itemlist applies the claim to the item.
        Recorder.claimItem(userId,item);
        itemlist.claimWorkItem(userId,item);
    }

    /**
     * 委托一个工单
     * @param userId  登陆用户id
     * @param workitemId -- 可以编辑工单的id
     * @param entruster -- 委托的用户
     * @throws BPMException -- 异常错误
     */
    public void entrustWorkItem(String userId, Long workitemId, String entruster)
            throws BPMException 
    {
        // Resolves the id (throwing if unknown) and delegates to the object overload.
        WorkItem workitem = getWorkitem(workitemId);
        entrustWorkItem(userId, workitem, entruster);
    }
    
    /**
     * 委托一个工单
     * @param userId  登陆用户id
     * @param workitem -- 可以编辑工单的id
     * @param entruster -- 委托的用户
     * @throws BPMException -- 异常错误
     */
    public void entrustWorkItem(String userId, WorkItem workitem, String entruster)
            throws BPMException 
    {
        WorkitemDAO item = (WorkitemDAO)workitem;
        if(item == null){
            throw new BPMException("WORKITEM_NOT_EXITE");
        }
        
        // Items in state 3 or 8 cannot be entrusted; every other state passes to the permission
        // check.
        if(item.getState()==3 || item.getState()==8){
            throw new BPMException("WORKITEM_STATE_ERROR");
        }
        /*判断权限*/
        BPMHumenActivity humenActivity = item.getHumenActivity();
        // Permission comes from the ACL for operation "WorkItem.Entrust", evaluated against the
        // activity's actor list with the item's org manager and this manager's roles.
        if(Acl.checkACLs(item.getWorkFlowOrgManager(),roleManager,humenActivity.getActorList(),userId,
                            "WorkItem","WorkItem.Entrust")== false){
            throw new BPMException("ACCESS_DENY");       
        }
        
        // The log records both the acting user and the entruster before itemlist assigns the item
        // to the entruster.
        Recorder.entrustItem(userId,entruster,item);
        itemlist.entrustWorkItem(entruster,item);
    }
    
    /**
     * 退回一个已委托工单
     * 将未完成的工作项划归为已签收状态
     * @param userId  登陆用户id
     * @param workitemId -- 可以编辑工单的id
     * @throws BPMException -- 异常错误
     */
    public void returnWorkItem(String userId, Long workitemId) 
            throws BPMException 
    {
        // Resolves the id (throwing if unknown) and delegates to the object overload.
        WorkItem workitem = getWorkitem(workitemId);
        returnWorkItem(userId,workitem);
    }
    
    /**
     * 退回一个已委托工单  
     * 将未完成的工作项划归为已签收状态
     * @param userId  登陆用户id
     * @param workitem -- 可以编辑工单的id
     * @throws BPMException -- 异常错误
     */
    public void returnWorkItem(String userId, WorkItem workitem) 
            throws BPMException 
    {
        // Writes the return log and then lets itemlist move the item back, per the Javadoc, to the
        // signed state.
        WorkitemDAO item = (WorkitemDAO)workitem;
        Recorder.returnItem(userId,item);
        
        if(item == null){
            throw new BPMException("WORKITEM_NOT_EXITE");
        }
        itemlist.returnWorkItem(userId,item);
    }
    
    /**
     * 指派一个工单给另一用户进行处理
     * @param userId  登陆用户id
     * @param workitemId -- 可以编辑工单的id
     * @param performer -- 将工作项指派给哪个用户代码
     * @throws BPMException -- 异常错误
     */
    public void assignWorkItem(String userId,Long workitemId, String performer) 
            throws BPMException 
    {
        // Resolves the id (throwing if unknown) and delegates to the object overload.
        WorkItem workitem = getWorkitem(workitemId);
        assignWorkItem(userId, workitem, performer);
    }
    
    /**
     * 指派一个工单给另一用户进行处理
     * @param userId  登陆用户id
     * @param workitem -- 可以编辑工单的id
     * @param performer -- 将工作项指派给哪个用户代码
     * @throws BPMException -- 异常错误
     */
    public void assignWorkItem(String userId,WorkItem workitem, String performer)
                 throws BPMException 
    {
        WorkitemDAO item = (WorkitemDAO)workitem;
        if(item == null){
            throw new BPMException("WORKITEM_NOT_EXITE");
        }
        
        BPMHumenActivity humenActivity = item.getHumenActivity();
        /*判断权限*/
        if(!Utils.userInString(userId,item.getOwner()) && userId.equals(item.getPerformer()) == false) 
        {
            throw new BPMException("ACCESS_DENY");
            
        }
        //可代理时设置指定处理人的代理人
        if(performer!=null && item.getCanDelegate()==1)
        {
            item.setDelegater(getDelegater(performer,item.getEngineDomain(),item.getProcessId(),
                    humenActivity.getId()));
        }
        // Log and store update happen before the process and case are loaded, so a missing case
        // surfaces only after the assignment is saved.
        Recorder.assignItem(userId,performer,item);
        itemlist.assignWorkItem(userId, performer, item);
        BPMProcess process = getProcess(item.getEngineDomain(),item.getProcessIndex());
        BPMCase theCase = getCase(workitem.getEngineDomain(),item.getCaseId());                
        
        ProcessEngine engine = WAPIFactory.getProcessEngine(item.getEngineDomain());
        // WORKITEM_ASSIGNED actions run with item index 0, input allowed to be incomplete, and no
        // next link.
        ActionRunner.RunItem(Event.WORKITEM_ASSIGNED,
                engine.getContext(),process, theCase, humenActivity, item.getDataMap(), item, 0, 
                true, null);
    }

    /**
     * 审核工作项
     * @param userId 用户id
     * @param workitemId 被审核人id
     * @param isPass 是否通过审核
     * @throws BPMException 异常错误
     */
    public void reviewWorkItem(String userId, Long workitemId,boolean isPass) 
            throws BPMException 
    {
        // Resolves the id (throwing if unknown) and delegates to the object overload.
        WorkItem workitem = getWorkitem(workitemId);
        reviewWorkItem(userId, workitem, isPass);
    }
    
    /**
     * 审核工作项
     * @param userId 用户id
     * @param workitem 被审核人
     * @param isPass 是否通过审核
     * @throws BPMException 异常错误
     */
    public void reviewWorkItem(String userId, WorkItem workitem,boolean isPass) 
            throws BPMException 
    {
        WorkitemDAO item = (WorkitemDAO)workitem;
        Recorder.reviewItem(userId,isPass,item);
        
        if(item == null){
            throw new BPMException("WORKITEM_NOT_EXITE");
        }
        // A rejection only updates the item through itemlist.reviewWorkItem; a pass finishes it
        // through finish using the next status and link id stored on the item.
        if(isPass == false)
        {
            itemlist.reviewWorkItem((WorkitemDAO)workitem);
        }else
        {
            BPMProcess process = getProcess(workitem.getEngineDomain(),item.getProcessIndex());
            BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(item.getActivityId());
            BPMCase theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
            finish(userId,theCase,item,process,activity,item.getNextStatus(),
                                        item.getNextLinkId());
        }
    }
    
    /**
     * 设置工作项的domain
     * @param domain
     * @throws BPMException -- 异常错误
     */
    public void setDomain(String domain) throws BPMException 
    {
        // Binds the role manager of the given domain; queries passing roleManager rely on this
        // having run.
        roleManager = RoleManager.getTaskManager(domain);
    }

    /**
     * 克隆工作项，sourceItem被克隆的工作项；
     * performer 被克隆的工作项分配给哪个用户 或 部门（多个用；号分隔)
     * @exception BPMException 业务逻辑抛出的错误
     */
    public void cloneWorkItem(Long sourceItemId, String performer)
                                   throws BPMException
    {
        // A null or blank performer string clones nothing and leaves the batch counts untouched.
        if(performer == null || performer.trim().equals(""))
            return ;
        
        WorkitemInfo sourceItem = getWorkitem(sourceItemId);
        ProcessEngine engine = WAPIFactory.getProcessEngine(sourceItem.getEngineDomain());
        BPMProcess process = getProcess(sourceItem.getEngineDomain(),sourceItem.getProcessIndex());
        BPMCase theCase = getCase(sourceItem.getEngineDomain(),sourceItem.getCaseId());                
        
        // Performers are separated by ";". Example: "u1;u2" gives two clones, and each batch
        // item's count grows by 2.
        String[] performers = performer.split(";");
        int cloneItemNum = performers.length;        
        for(int i=0;i<cloneItemNum;i++){
            WorkitemDAO workitem = new WorkitemDAO();
            // Each clone starts as a copy of the source item, and the source item's log list is
            // then cleared.
            sourceItem.clone2(workitem);
            List logList = sourceItem.getLogList();
            if(logList != null)
                logList.clear();
            try
            {
                // Each clone gets a new key from "workitem_run"; a DatabaseException stops the
                // loop with DATABASE_ERROR, leaving clones added in earlier rounds in place.
                workitem.setId(TableKey.getKey("workitem_run"));                
            } catch(DatabaseException e)
            {
                throw new BPMException("DATABASE_ERROR");
            }
            
            // Clones count the whole enlarged batch. Example: source itemNum 2 with two performers
            // gives clones itemNum 4.
            workitem.setItemNum(sourceItem.getItemNum()+cloneItemNum);
            BPMHumenActivity humenActivity = workitem.getHumenActivity();
            // WORKITEM_ADDED fires before the performer is set and WORKITEM_ASSIGNED after, each
            // with the clone's loop index i.
            ActionRunner.RunItem(Event.WORKITEM_ADDED,
                engine.getContext(),process, theCase, humenActivity, workitem.getDataMap(), workitem, i, true, null);
        
            workitem.setPerformer(performers[i]);
            ActionRunner.RunItem(Event.WORKITEM_ASSIGNED,
                    engine.getContext(),process, theCase, humenActivity,workitem.getDataMap(), workitem, i, 
                    true, null);
            // addWorkItem writes the creation log and stores the clone.
            this.addWorkItem(workitem);
        }
        
        // Items already in the source batch get their count raised by the number of clones and are
        // saved, so the threshold in finishActivity uses the new total.
        List sameBatchItemList = itemlist.getWorkItemByBatch(sourceItem.getBatch());
        for(int i=0;i< sameBatchItemList.size(); i++){
            WorkitemDAO item = (WorkitemDAO)sameBatchItemList.get(i);
            item.setItemNum(item.getItemNum()+cloneItemNum);
            itemlist.saveWorkitem(item);
        }
    }
    
    /**
     * 添加多个WorkItem
     * @param items
     * @throws BPMException 异常错误
     */
    public void addWorkItems(List<WorkitemDAO> items)
                                throws BPMException 
    {
        // One Date instance is shared, so every item in the call gets identical create and update
        // times.
        Date date = new Date();
        for (WorkitemDAO item : items)
        {
            // The creation log for each item is written before its dates are set.
            Recorder.createItem(item);
            item.setCreateDate(date);
            item.setUpdateDate(date);
        }
        // All items are stored in one call after the loop.
        itemlist.addItems(items);
    }
    
    /**
     * 添加一个WorkItem(同时添加一条LOG）
     * @param item
     * @throws BPMException 异常错误
     */
    public void addWorkItem(WorkitemDAO item) throws BPMException 
    {
        // Logs the creation first, then stores the single item.
        Recorder.createItem(item);
        itemlist.addItem(item);
    }
    
    /**
     * 撤销指定节点的workitem，并对撤销的工作项运行撤销动作
     * @param engineDomain -- 引擎名称
     * @param process -- 流程定义对象
     * @param theCase -- 流程实例对象
     * @param activity -- 流程的某个节点
     * @throws BPMException 异常错误
     */
    public void removeItemByActivity(String engineDomain,
            BPMProcess process, BPMCase theCase, BPMHumenActivity activity)
                                throws BPMException 
    {
        // The item list cancels the activity's open items and returns them; with none returned
        // there is nothing to announce.
        List list = itemlist.cancelItemByActivity(engineDomain,roleManager,theCase.getId(), activity);
        if(list == null || list.isEmpty())
            return ;
        
        ProcessEngine engine = WAPIFactory.getProcessEngine(engineDomain);
        // The first cancelled item is the event's context item, while the full list is passed
        // along with Boolean true.
        WorkitemInfo item = (WorkitemInfo)list.get(0);
        
        ActionRunner.RunItem(Event.WORKITEM_CANCELED,
                engine.getContext(),process, theCase, activity, item.getDataMap(), item, 0, true, null,Boolean.valueOf(true),list);
    }
    
    /**
     * 获取授权人授权相关信息
     * @param userId
     * @return delegaterList(里面属性:id, userId, activityId, activityName, name ,
     *          templateId) 返回的list里的数据id为0, 表示没有delegater
     * @throws BPMException 异常错误
     */
    public List getDelegaterInfo(String userId)
                                                                    throws BPMException
    {
        // A null user yields an empty list rather than an error.
        List list = new ArrayList();
        if(userId == null)
            return list;
        
        // Every configured engine domain is scanned; domains without a definition manager or
        // without delegable activities are skipped.
        List engineList = getAllEngineDomain();
        for(int i=0;i<engineList.size();i++)
        {
            String engineDomain = (String)engineList.get(i);
            ProcessDefManager defManager = WAPIFactory.getProcessDefManager(engineDomain);
            if(defManager == null)
                continue;
            
            List activityList = defManager.getAllCanDelegateActivity(userId);            
            if(activityList == null)
                continue;
            
            for(int j=0;j<activityList.size();j++)
            {
                Activity activity = (Activity)(activityList.get(j));
                
                // One DelegaterInfo is built per delegable activity; its id is set to 0, which the
                // Javadoc defines as "no delegater".
                DelegaterInfo info = new DelegaterInfo();
                info.setActivityId(activity.getId());
                info.setActivityName(activity.getName());
                info.setEngine(engineDomain);
                info.setProcessId(activity.getProcessId());
                info.setProcessName(activity.getProcessName());
                info.setUserId(userId);
                list.add(info);
                
                List delegaterList = null;
                if(delegaterList != null && delegaterList.size() == 1)
                {
                }
                info.setId(0L);
            }
        }
        return list;
    }

    /**
     * 根据processId和activityId获取授权人
     * @param userId
     * @param engineDomain
     * @param processId
     * @param activityId
     * @return 授权人，当前始终为null
     */
    public String getDelegater(String userId,String engineDomain, String processId, String activityId)
                                    throws BPMException
    {
        // The list checked here is null, so every call returns null; assignWorkItem therefore sets
        // a null delegater.
        List delegaterList = null;
        if(delegaterList == null || delegaterList.size()<1)
            return null;
        
        return null;
    }

    //为授权信息分配id并设置授权用户
    public void updateDelegaterInfo(String userId, List infoList)
            throws BPMException 
    {
        // Null list or user: nothing is changed.
        if(infoList == null || userId == null)
            return ;
        
        for(int i=0;i<infoList.size();i++)
        {
            DelegaterInfo info = (DelegaterInfo)infoList.get(i);
            long id = 0;
            try
            {
                // Each info gets a fresh key from "workitem_delegater" and the user id; a
                // DatabaseException stops with DATABASE_ERROR after earlier infos already changed.
                // Nothing is persisted here.
                id = TableKey.getKey("workitem_delegater");
            } catch(DatabaseException e)
            {
                throw new BPMException("DATABASE_ERROR");
            }
            info.setId(id);
            info.setUserId(userId);            
        }
    }

    /**
     * 返回所有引擎的名称列表
     * @return 所有引擎的名称列表
     */
    private List getAllEngineDomain()
    {
        // Collects the id of each configured domain; a null domain list gives an empty list.
        List list = new ArrayList();
        
        List domainlist = EngineConfig.getDomainList();
        if(domainlist == null)
            return list;
        
        for(int i=0;i<domainlist.size();i++)
        {
            DomainConfig domainConfig = (DomainConfig)domainlist.get(i);
            list.add(domainConfig.getId());
        }
        
        return list;
    }

    /**
     * 取得表单数据定义
     * @param itemId the workItemId
     * @return formDatas 表单数据定义
     * @exception BPMException 异常错误
     */
    public FormDatas getFormDatas(Long itemId) throws BPMException 
    {
        // Resolves the id (throwing if unknown) and delegates to the object overload.
        WorkItem workitem = getWorkitem(itemId);
        
        return getFormDatas(workitem);
    }
    
    /**
     * 取得表单数据定义
     * @param item the workItem
     * @return formDatas 表单数据定义
     * @exception BPMException 异常错误
     */
    public FormDatas getFormDatas(WorkItem item) throws BPMException 
    {
        WorkitemInfo workitem = (WorkitemInfo)item;
        BPMProcess process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
        // Returns the start form data defined for the item's activity, stamped with the item's
        // case id.
        BPMFormdatas formdatas = process.getStartFormDatas(workitem.getActivityId());
        formdatas.setCaseId(workitem.getCaseId());
        return formdatas;
    }
    
    /**
     * 取得表单数据内容, param2 dataMap -- 返回datamap. param3 getResultData -- 是否返回上次修改后的结果数据,
     * 例如在workitem中获取表单内容时 该值应为false, 而在进行流程节点时应为true,
     * 因为在进行节点时应以上次存的结果数据为准,而不是case datamap
     * @param itemId the workItemId
     * @param dataMap -- 返回datamap
     * @param getResultData -- 是否返回上次修改后的结果数据
     * @param sessionData -- 全部流程数据,如果在processflow中必须传入该数据
     * @return formDatas 表单数据定义
     * @exception BPMException 异常错误
     */
    public FormDatas getFormDatasAndDataMap(Long itemId,Map dataMap,boolean getResultData, Object sessionData)
            throws BPMException
    {
        // Resolves the id (throwing if unknown) and delegates to the object overload.
        WorkItem workitem = getWorkitem(itemId);
        
        return getFormDatasAndDataMap(workitem, dataMap, getResultData, sessionData);
    }
    
    /**
     * 取得表单数据内容,param2 dataMap-- 返回datamap. param3 getResultData -- 是否返回上次修改后的结果数据,
     * 例如在workitem中获取表单内容时 该值应为false, 而在进行流程节点时应为true,
     * 因为在进行节点时应以上次存的结果数据为准,而不是case datamap
     * @param item the workItem
     * @param dataMap -- 返回datamap
     * @param getResultData -- 是否返回上次修改后的结果表单数据
     * @param sessionData -- 全部流程数据,如果在processflow中必须传入该数据
     * @return formDatas 表单数据定义
     * @exception BPMException 异常错误
     */
    public FormDatas getFormDatasAndDataMap(WorkItem item,Map dataMap,boolean getResultData, Object sessionData)
            throws BPMException
    {
        WorkitemInfo workitem = (WorkitemInfo)item;
        BPMProcess process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
        BPMFormdatas formdatas = process.getStartFormDatas(workitem.getActivityId());
        formdatas.setCaseId(item.getCaseId());
        
        // With a null dataMap only the form definition is returned and no case is loaded.
        if(dataMap != null)
        {            
            BPMCase theCase = null;
            // A session case is used as is; otherwise the live case is loaded and a missing case
            // throws.
            if(sessionData != null)
            {
                theCase = (BPMCase)sessionData;
            } else
            {
                theCase = getCase(workitem.getEngineDomain(),item.getCaseId());
            }
            
            // Layers are applied in order, later ones overwriting: case data, then saved results
            // if requested and present, else item data, else the activity's node data. Example:
            // case {a=1}, saved {a=2} with getResultData gives a=2.
            Map caseDataMap = theCase.getDataMap();
            if(caseDataMap != null)
                dataMap.putAll(caseDataMap);
            
            if(getResultData && item.getSaveDataMap() != null)
                dataMap.putAll(item.getSaveDataMap());
            else if(item.getDataMap() != null)
                dataMap.putAll(item.getDataMap());
            else{
                // Node data from the case is used only when neither saved results nor item data
                // apply.
                Map nodeMap = theCase.getNodeDataMap(item.getActivityId());
                if(nodeMap != null){
                    dataMap.putAll(nodeMap);
                }
            }
        }
        return formdatas;
    }
    
    /**
     * 取得历史表单
     * @param item -- the workItem
     * @param dataMap -- 返回datamap
     * @return formDatas 表单数据定义
     * @exception BPMException
     */
    public FormDatas getHistoryFormDatasAndDataMap(WorkItem item,Map dataMap)
            throws BPMException
    {
        WorkitemInfo workitem = (WorkitemInfo)item;
        BPMProcess process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
        BPMFormdatas formdatas = process.getStartFormDatas(workitem.getActivityId());
        formdatas.setCaseId(item.getCaseId());
        
        if(dataMap != null)
        {            
            BPMCase theCase = null;
            try
            {
                // A BPMException from the live lookup is swallowed, so a case no longer live falls
                // back to the history case, which throws if also missing.
                theCase = getCase(workitem.getEngineDomain(),item.getCaseId());
            } catch(BPMException e)
            {               
            }
            if(theCase == null)
                theCase = getHistoryCase(workitem.getEngineDomain(),item.getCaseId());
            
            // Unlike the live variant, item data or node data are added only when the case has no
            // data map at all.
            Map caseDataMap = theCase.getDataMap();
            if(caseDataMap != null)
                dataMap.putAll(caseDataMap);
            else
            {
                if(item.getDataMap() != null)
                    dataMap.putAll(item.getDataMap());
                else{
                    Map nodeMap = theCase.getNodeDataMap(item.getActivityId());
                    if(nodeMap != null)
                        dataMap.putAll(nodeMap);
                }
            }
            
        }
        return formdatas;
    }
    /**
     * 仅取得表单数据对应的结果数据集合
     * @param itemId  工作项Id
     * @param getResultData -- 是否返回上次修改后的结果表单数据
     * @param sessionData -- 全部流程数据,如果在processflow中必须传入该数据
     * @return result
     * @exception BPMException 异常错误
     */
    public Map getItemDataMap(Long itemId,boolean getResultData, Object sessionData)
            throws BPMException
    {
        WorkItem workitem = getWorkitem(itemId);
        return getItemDataMap(workitem, getResultData, sessionData);
    }
    
    /**
     * 仅取得表单数据对应的结果数据集合 sessionData -- 全部流程数据,如果在processflow中必须传入该数据
     * @param item 工作项
     * @param getResultData-- 是否返回上次修改后的结果表单数据
     * @param sessionData-- 全部流程数据,如果在processflow中必须传入该数据
     * @return result
     * @exception BPMException 异常错误
     */
    public Map getItemDataMap(WorkItem item,boolean getResultData, Object sessionData)
            throws BPMException
    {
        WorkitemInfo workitem = (WorkitemInfo)item;
        
        // A new map each call; only case data and, when requested, saved results go in. Item data
        // and node data are never added here.
        Map dataMap = new HashMap();
        {            
            BPMCase theCase = null;
            if(sessionData != null)
            {
                theCase = (BPMCase)sessionData;
            } else
            {
                theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
            }
            
            Map caseDataMap = theCase.getDataMap();
            if(caseDataMap != null)
                dataMap.putAll(caseDataMap);
            
            // Saved results overwrite case values on equal keys only when getResultData is true
            // and a saved map exists.
            if(getResultData && item.getSaveDataMap() != null)
                dataMap.putAll(item.getSaveDataMap());
        }
        return dataMap;
    }
    
    /**
     * 获得最后工作项操作的结果
     * 即保存在工作项记录上的数据集合
     * @param userId
     * @param workitemId
     * @param nextStatus 下一步去向信息的保留对象
     * @return 保留的工作项各表单数据操作集合
     * @exception BPMException 异常错误
     */
    public Map getWorkItemResult(String userId, Long workitemId, Status nextStatus)
                                                            throws BPMException 
    {
        WorkItem workitem = getWorkitem(workitemId);
        return getWorkItemResult(workitem, nextStatus);
    }

    public Map getWorkItemResult(WorkItem item, Status nextStatus)
            throws BPMException {
        WorkitemInfo workitem = (WorkitemInfo)item;
        // nextStatus is filled in place. A stored next link id wins; only without one is the
        // stored next status id used.
        if(nextStatus != null)
        {
            String nextid = workitem.getNextLinkId();
            BPMProcess process = null;
            if(nextid != null)
            {
                nextStatus.setId(nextid);                
                process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
                BPMObject object = process.getLinkById(nextid);
                // The name is set only when the process knows the link; otherwise only the id is
                // filled.
                if(object != null){
                    nextStatus.setName(object.getName());
                }
            } else {
                nextid = workitem.getNextStatus();
                if(nextid != null)
                {
                    nextStatus.setId(nextid);
                    process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
                    BPMObject object = process.getStatusById(nextid);
                    // Same rule for the status branch: the name is set only when the process knows
                    // the status id.
                    if(object != null){
                        nextStatus.setName(object.getName());
                    }
                }
            }
        }
        // Returns the saved result map itself, which may be null if nothing was saved yet.
        return workitem.getSaveDataMap();
    }

    /**
     * 存储表单复盖数据
     * @param itemId the workItemId
     * @param dataMap 要存储的表单数据集合
     * @param sessionData 全部流程数据
     * @exception BPMException 异常错误
     */
    public void setItemDataMap(Long itemId, Map dataMap,Object sessionData) throws BPMException 
    {
        WorkItem workitem = getWorkitem(itemId);
        setItemDataMap(workitem, dataMap, sessionData);
    }

    public void setItemDataMap(WorkItem item, Map dataMap,Object sessionData)
            throws BPMException
    {
        // A null input map is a no-op: no data is merged and nothing is stored.
        if(dataMap == null)
            return ;
        
        WorkitemDAO workitem = (WorkitemDAO)item;
        BPMProcess process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
        BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(workitem.getActivityId());
        // The saved map is built once, from the session case if given, else from the live case.
        if(workitem.getSaveDataMap() == null)
        {            
            BPMCase theCase = null;
            if(sessionData != null)
            {
                theCase = (BPMCase)sessionData;
            }
            else
                theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
                
            workitem.setSaveDataMap(
                    DataManager.SaveItemData(activity, process, theCase.getDataMap(), workitem.getDataMap()));
        }
        // Intermediate saves always allow incomplete input, since no route has been chosen yet.
        DataManager.setItemData(workitem.getSaveDataMap(), dataMap, activity, process, true);
        // Only a stored item is logged and saved; a session item stays in the in-memory case.
        if(sessionData == null){
            Recorder.savedataItem(workitem);
            itemlist.saveWorkitem(workitem);
        }
    }
        
    /**
     * 获得案例
     * @param engineDomain
     * @param caseId
     * @return theCase 用户流程实例对象
     * @exception BPMException
     */
    private BPMCase getCase(String engineDomain, Long caseId) throws BPMException 
    {
        // Never returns null: a missing engine raises ENGINE_DOMAIN_NOT_EXIST, a missing case
        // raises CASE_NOT_EXITE.
        ProcessEngineImpl engine = (ProcessEngineImpl)WAPIFactory.getProcessEngine(engineDomain);
        if(engine == null)
            throw new BPMException("ENGINE_DOMAIN_NOT_EXIST",new Object[]{engineDomain});
        
        BPMCase theCase = engine.getCase(caseId);
        if(theCase == null){
            throw new BPMException("CASE_NOT_EXITE",new Object[]{new Long(caseId.longValue())});
        }
        return theCase;
        
    }

    private BPMCase getHistoryCase(String engineDomain, Long caseId)
                                                                    throws BPMException
    {
        ProcessEngineImpl engine = (ProcessEngineImpl)WAPIFactory.getProcessEngine(engineDomain);
        if(engine == null)
            throw new BPMException("ENGINE_DOMAIN_NOT_EXIST",new Object[]{engineDomain});
        
        // Same contract as getCase, but the case is read through the case manager's history
        // lookup.
        BPMCase theCase = engine.getCaseManager().getHistoryCase(caseId);
        if(theCase == null){
            throw new BPMException("CASE_NOT_EXITE",new Object[]{new Long(caseId.longValue())});
        }
        return theCase;
    }
    
    /**
     * 获得流程定义
     * @param engineDomain
     * @param processIndex
     * @return process 流程定义对象
     * @exception BPMException
     */
    private BPMProcess getProcess(String engineDomain, String processIndex) throws BPMException 
    {
        // Never returns null: a missing engine or process index raises the matching BPMException.
        ProcessEngineImpl engine = (ProcessEngineImpl)WAPIFactory.getProcessEngine(engineDomain);
        if(engine == null)
            throw new BPMException("ENGINE_DOMAIN_NOT_EXIST",new Object[]{engineDomain});
        
        BPMProcess process = engine.getProcess(processIndex);
        if(process == null){
            throw new BPMException("PROCESS_NOT_EXITE_IN_RUN",new Object[]{processIndex});
        }
        return process;
    }

    public WorkItem getWorkItemInfo(String user, Long itemId)
                                                                    throws BPMException
    {
        //TODO: 检查user信息
        WorkitemInfo workitem = itemlist.getWorkItemById(itemId);
        if(workitem == null ){
            throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
        }
        return workitem;
    }

    public WorkItem getWorkItemOrHistory(String user,Long itemId) throws BPMException 
    {
        // The active store is tried first and the history store only when the active lookup finds
        // nothing.
        WorkitemInfo workitem = itemlist.getWorkItemById(itemId);
        if(workitem == null)
            workitem = itemlist.getHistoryWorkItemById(itemId);
            
        if(workitem == null) {
            throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
        }
        return workitem;
    }

    public String getActvityIdByWorkItemId(Long workItemId)
                                                                    throws BPMException
    {
        // Pure delegation to the item list.
        return itemlist.getActvityIdByWorkItemId(workItemId);
    }
    
    /**
     * 查找delegate工作项列表
     * @param userId 用户id
     * @param begin -- the module be the first number
     * @param length -- the length for return the list
     * @return 工作项列表
     * @throws BPMException -- 异常错误
     */
    public List getDelegateWorkItemList(String userId, int begin, int length)
            throws BPMException 
    {
        // Passes the role manager bound by setDomain along with paging values.
        return itemlist.getDelegateWorkItemList(roleManager, userId, begin, length);
    }

    /**
     * 按照case对象挂起和激活工作项
     * @param engineDomain -- 引擎名称
     * @param theCase -- 流程解释类
     * @param isSuspend -- true 挂起工作项, false 激活工作项
     * @throws BPMException -- 异常错误
     */
    public void suspendWorkItemByCase(String engineDomain, BPMCase theCase, boolean isSuspend)
            throws BPMException 
    {
        // The item list changes the state of all items of the case and returns them; a null result
        // means no events are fired.
        List list = itemlist.suspendItemByCase(engineDomain, theCase.getId(), isSuspend);
        if(list == null)
            return ;
        
        BPMProcess process = getProcess(engineDomain,theCase.getProcessIndex());
        ProcessEngine engine = WAPIFactory.getProcessEngine(engineDomain);
        // Each changed item gets a suspend or resume event with its list index and no activity.
        for(int i=0;i<list.size(); i++){
            WorkitemInfo item = (WorkitemInfo)list.get(i);
            if(isSuspend)
                ActionRunner.RunItem(Event.WORKITEM_SUSPEND,
                    engine.getContext(),process, theCase, null,item.getDataMap(), item, i, true, null);
            else
                ActionRunner.RunItem(Event.WORKITEM_RESUME,
                        engine.getContext(),process, theCase, null,item.getDataMap(), item, i, true, null);
        }
    }
    
    private void cancelWorkItemByCase2(String engineDomain, BPMCase theCase, BPMProcess process)
                                throws BPMException
    {
        // The cancellation itself happens in itemlist.cancelItemByCase; the returned list is only
        // null-checked.
        List list = itemlist.cancelItemByCase(engineDomain, theCase.getId());
        if(list == null)
            return ;
    }
    
    //取消所有当前流程相关的工作项
    public void cancelWorkItemByCase(String engineDomain, BPMCase theCase, BPMProcess process) throws BPMException
    {
        // Same wrapping as the other entry points: BPMException passes through, other exceptions
        // are wrapped.
        try {
            cancelWorkItemByCase2(engineDomain, theCase, process);
        } catch(BPMException e)
        {
            throw e;
        }catch(Exception e)
        {
            throw new BPMException(e);
        }
    }
    
    public void caseReplaceProcess(String engineDomain ,BPMCase theCase,
                                                        BPMProcess process) throws BPMException 
    {
        // Moves the case's items onto the given process definition inside the item list.
        itemlist.replaceItemProcess(engineDomain, theCase, process);
    }

    public List getHistoryWorkitemList(String userId, String performer,String finisher, String owner,
            String processId, String processName, Long caseId, String caseName,
            String activityName, String activityId, Date finishDataAfter,
            Date finishDateBefor, int state, int begin, int length, boolean isNeedItemDataMap) throws BPMException 
    {
        // Straight delegation with the bound role manager; caseId stays boxed.
        return itemlist.getHistoryWorkitemList(roleManager, userId, performer, finisher, owner, processId, processName,
                caseId, caseName, activityName, activityId, finishDataAfter, finishDateBefor,
                state,begin,length, isNeedItemDataMap);
    }
    /**
     * 查询用户(和用户所关联的Role)的历史工作项
     * @param userId 用户id
     * @param performer -- 处理人
     * @param finisher -- 完成人
     * @param owner -- 工作项的所属人code集合
     * @param processId -- 流程ID
     * @param processName -- 流程名称（模版名称）
     * @param caseId -- caseId
     * @param caseName -- case名称
     * @param activityName -- 流程节点名称
     * @param activityId -- 流程节点ID
     * @param finishDataAfter -- 工作项完成日期之后的日期（含）
     * @param finishDateBefor -- 工作项完成日期之前的日期（含）
     * @param state -- 工作项的状态
     * @param begin -- 查询开始的位置
     * @param length -- 查询的返回结果数量
     * @param isNeedItemDataMap -- 是否需要返回时获取dataMap
     * @return 符合条件的工作项列表
     * @exception BPMException 异常错误
     */
    public List getHisHistoryWorkitemList(String userId, String performer, String finisher, String owner,
            String processId, String processName, Long caseId, String caseName, String activityName, String activityId,
            Date finishDataAfter, Date finishDateBefor, int state, int begin, int length, boolean isNeedItemDataMap)
            throws BPMException 
    {
        // Straight delegation with the bound role manager; caseId stays boxed.
        return itemlist.getHisHistoryWorkitemList(roleManager, userId, performer, finisher, owner, processId,
                processName, caseId, caseName, activityName, activityId, finishDataAfter, finishDateBefor, state, begin,
                length, isNeedItemDataMap);
    }

    /**
     * 挂起、激活一个工作项
     * @param user 用户id
     * @param workitemId  工作项id
     * @param isSuspend  是否被挂起
     * @throws BPMException 业务逻辑抛出的错误
     */
    public void suspendWorkItem(String user, Long workitemId, boolean isSuspend) throws BPMException
    {
        // Logs then persists the single item; unlike suspendWorkItemByCase, no item event is
        // fired.
        WorkitemDAO item = (WorkitemDAO)getWorkitem(workitemId);
        Recorder.suspendItem(user,isSuspend,item);
        itemlist.suspendItem(item,isSuspend);
    }
    
    /**
     * 撤销一个工作项
     * 手动撤销一个工作项
     * @param user -- 执行撤销的用户id
     * @param workitemId -- 被撤销的工作项id
     * @throws BPMException -- 业务逻辑抛出的错误
     */
    public void cancelWorkItem(String user, Long workitemId) throws BPMException
    {
        try
        {
            // BPMException passes through; any other exception is wrapped into BPMException.
            cancelWorkItem2(user, workitemId);
        }catch(BPMException e)
        {
            throw e;
        }catch(Exception e)
        {
            throw new BPMException(e);
        }
    }
    
    /**
     * 根据ID删除回退的工作项
     * @param user -- 执行撤销的用户id
     * @param workitemId -- 被撤销的工作项id
     * @throws BPMException -- 业务逻辑抛出的错误
     * @see net.brirozo.bpm.engine.wapi.WorkItemManager#cancelHistoryWorkItem(java.lang.String, java.lang.Long)
     */
    public void cancelHistoryWorkItem(String user, Long workitemId) throws BPMException {
        // Delegates removal of the history item by id to the item list; no log is written.
        itemlist.cancelHistoryItemById(workitemId);
    }
    
    /**
     * 撤销一个工作项
     * 手动撤销一个工作项
     * @param user -- 执行撤销的用户id
     * @param workitemId -- 被撤销的工作项id
     * @throws BPMException -- 业务逻辑抛出的错误
     */
    private void cancelWorkItem2(String user, Long workitemId) throws BPMException 
    {
        // Cancels one item: loads process and case, logs, cancels in the store, runs
        // WORKITEM_CANCELED actions, then lets finishActivity recount the batch.
        WorkitemDAO item = (WorkitemDAO)getWorkitem(workitemId);
        
        BPMProcess process = getProcess(item.getEngineDomain(),item.getProcessIndex());
        BPMCase theCase = getCase(item.getEngineDomain(),item.getCaseId());
        
        Recorder.cancelItem(user, item);
        itemlist.cancelItem(item);
        
        BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(item.getActivityId());
        ProcessEngine engine = WAPIFactory.getProcessEngine(item.getEngineDomain());
        //对Item运行撤销动作
        ActionRunner.RunItem(Event.WORKITEM_CANCELED, engine.getContext(),process, theCase, activity, item.getDataMap(), item, 0, true, null);
        
        // Cancellation counts like a finish toward the batch threshold, so it may complete the
        // activity; item data, status and link are all null.
        finishActivity(user,theCase,item,process,activity,null,null,null,true);
    }

    /**
     * 经办人变更
     * @param user
     * @param workitemId
     * @param performer -- 新的经办人
     * @param owner -- 为新的所有者
     * @param entruster -- 委托人
     * @param delegater -- 代理人
     * @throws BPMException
     */
    public void replaceUser(String user, Long workitemId, String performer,
            String owner, String entruster, String delegater) 
        throws BPMException 
    {
        // Logs all replaced roles first, then lets the item list apply them.
        WorkitemDAO item = (WorkitemDAO)getWorkitem(workitemId);
        Recorder.replaceUser(user,performer,owner,entruster,delegater,item);
        itemlist.replaceUser(item,performer,owner,entruster,delegater);
    }

    public FormDatas startWorkItemSessionFlow(String user, WorkItem workitem, Map dataMap, Object sessionData)
            throws BPMException 
    {
        // Both dataMap and workitem are required; each missing one raises SYSTEM_ERROR naming it.
        if(dataMap == null)
            throw new BPMException("SYSTEM_ERROR",new Object[]{"startWorkItemSessionFlow must input 'dataMap'"});
        
        if(workitem == null)
            throw new BPMException("SYSTEM_ERROR",new Object[]{"startWorkItemSessionFlow must input 'workitem'"});

        // The parent case is the session case when given, otherwise the live case; the flag
        // records which.
        BPMCase theCase = null;
        boolean parentCaseIsSession = false;
        if(sessionData != null)
        {
            theCase = (BPMCase)sessionData;
            parentCaseIsSession = true;
        }
        else
            theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
        
        BPMProcess process = getProcess(workitem.getEngineDomain(),theCase.getProcessIndex());
        BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(workitem.getActivityId());
        // The item's activity must define a sub process; otherwise SYSTEM_ERROR with the process
        // and activity ids.
        BPMSubProcess subProcess = activity.getSubProcess();
        if(subProcess == null)
        {
            throw new BPMException("SYSTEM_ERROR",
                    new Object[]{MessageUtil.getString("Task.NeedASessionFlow",
                        new Object[]{process.getId(),activity.getId()})});
        }
        
        // An empty or null sub process domain falls back to the item's own engine domain.
        String domain = subProcess.getDomain();
        if(domain == null || domain.equals(""))
        {
            domain = workitem.getEngineDomain();
        }
        
        ProcessEngine engine = WAPIFactory.getProcessEngine(domain);
        if(engine == null)
        {
            throw new BPMException("SYSTEM_ERROR",new Object[]{MessageUtil.getString("Task.NeedEngine",domain)});
            
        }
        
        // Input for the sub case comes from the parent case data and the activity's node data.
        Map inputDataMap = subProcess.getInputDataMap(theCase.getDataMap(),theCase.getNodeDataMap(activity.getId()));
        Long caseId = engine.runCase(user, subProcess.getSubProcessId(), subProcess.getSubCaseName(),
            inputDataMap, null, null, true);
        
        // The sub case is read from the input map under BPMExecute.SESSION_DATA after runCase.
        sessionData = inputDataMap.get(BPMExecute.SESSION_DATA);
        // Reuses the session rule: the sub case's first item under Dispatcher.WORKITEM_DATA, or
        // null if it already finished.
        WorkItem nextItem = getCanDoWorkItemByCase(user, caseId, sessionData);
        if(nextItem != null)
        {
            ProcessDefManager processDef = WAPIFactory.getProcessDefManager(domain);
            BPMFormdatas datas =(BPMFormdatas)processDef.getStartFormDatas(nextItem.getProcessId(),
                                                            nextItem.getActivityId());
            datas.setCaseId(caseId);
            BPMCase theSubCase = (BPMCase)sessionData;
            
            // The sub case is returned to the caller in dataMap, for passing back later as
            // sessionData.
            dataMap.put(BPMExecute.SESSION_DATA,theSubCase);
            // The parent link is set only when the parent itself came from a session.
            if(parentCaseIsSession)
            {
                theSubCase.setParentCase(theCase);
            }
            
            theSubCase.setWorkitemId(workitem.getId());
            theSubCase.setSubProcessDef(subProcess);
            
            // Sub case data fills dataMap first, then the item's saved results overwrite matching
            // keys.
            Map subCaseDataMap = theSubCase.getDataMap();
            if(subCaseDataMap != null)
                dataMap.putAll(subCaseDataMap);
            
            if(nextItem.getSaveDataMap() != null)
                dataMap.putAll(nextItem.getSaveDataMap());
                        
            return datas;
        }
        
        // null means the sub case produced no doable first item.
        return null;
    }

    /**
     * 获取当前工作项的日志信息
     * @param user -- 登陆用户
     * @param itemId -- 工作项ID
     * @return 工作项日志记录
     * @throws BPMException
     */
    public List getWorkItemLogList(String user, Long itemId) throws BPMException
    {
        WorkitemInfo workitem = getWorkitem(itemId);
        // Returns the log list held by the active item; a missing id throws.
        return workitem.getLogList();
    }

    /**
     * 获得整个case的工作项日志信息
     * takeBackFrom          --> createItem
     * createItem            --> assignItem,finishItem,suspendItem,claimItem
     * assignItem            --> finishItem
     * finishItem/autoFinish --> 有可能是事件触发,有可能是其他操作的本能结果
     * claimItem             --> 有可能是事件触发,有可能是其他操作的本能结果
     * suspendItem           --> 手工操作的暂停与恢复操作
     * cancelItem            --> 手工操作的取回工作项操作
     * @param user
     * @param caseId
     * @return BPMCaseWorkItemLog的List
     * @exception BPMException
     */
    public List getCaseWorkItemLogList(String user, Long caseId) throws BPMException
    {
        // Both queries pass begin and length 0 and this caseId, which must be non-null because the
        // active query unboxes it.
        List list = getWorkItemList(user, null, null, null, caseId, null, null, null, null, null, 0, 0, 0, 0, true);
        List historyList = getHistoryWorkitemList(user, null, null, null, null, null, caseId, null, null, null, null, null, 0, 0, 0, false);
        List caseitemLogList = new ArrayList(list.size() + historyList.size());
        //将数据库取出的对象转化封装成 BPMCaseWorkItemLog
        for (int i = 0; i < list.size(); i++)
        {
            WorkitemInfo workitem = (WorkitemInfo)list.get(i);
            caseitemLogList.add(new BPMCaseWorkItemLog(workitem));
        }
        for (int i = 0; i < historyList.size(); i++)
        {
            WorkitemInfo workitem = (WorkitemInfo)historyList.get(i);
            caseitemLogList.add(new BPMCaseWorkItemLog(workitem));
        }
        // Active items are added before history items; sorting then orders all by workitemSort.
        sortCaseItemLog(caseitemLogList);
        return caseitemLogList;
    }
    
    public List getHisCaseWorkItemLogList(String user, Long caseId) throws BPMException
    {
        List list = getHisWorkItemList(user, null, null, null, caseId, null, null,
                null, null, null, 0, 0, 0, 0, true);
        List historyList = getHisHistoryWorkitemList(user, null, null, null, null, null, caseId, null, null,
                null, null, null, 0, 0, 0, false);
        List caseitemLogList = new ArrayList(list.size() + historyList.size());
        //将数据库取出的对象转化封装成 BPMCaseWorkItemLog
        for (int i = 0; i < list.size(); i++)
        {
            WorkitemInfo workitem = (WorkitemInfo)list.get(i);
            caseitemLogList.add(new BPMCaseWorkItemLog(workitem));
        }
        for (int i = 0; i < historyList.size(); i++)
        {
            WorkitemInfo workitem = (WorkitemInfo)historyList.get(i);
            caseitemLogList.add(new BPMCaseWorkItemLog(workitem));
        }
        sortCaseItemLog(caseitemLogList);
        return caseitemLogList;
    }
    
    /**
     * Shared comparator instance used by sortCaseItemLog; it orders by workitemSort only.
     */
    public static final Comparator<BPMCaseWorkItemLog> CASE_INSENSITIVE_ORDER = new WorkitemSortComparator();
    
    static void sortCaseItemLog(List list) 
    {
        // Collections.sort is stable, so logs with equal sort values keep their
        // active-then-history order.
        Collections.sort(list, CASE_INSENSITIVE_ORDER);
    }

    /**
     * 获得整个case的工作项日志信息，并输出成xml格式
     * @param user
     * @param caseId
     * @return xml格式的字符串
     * @throws BPMException
     */
    public String getCaseWorkItemLogXML(String user, Long caseId) throws BPMException
    {
        // Each log appends itself to the "caseItemLog" root; an empty list gives an empty root
        // element.
        List list = getCaseWorkItemLogList(user, caseId);
        StringXMLElement rootNode = new StringXMLElement("caseItemLog");
        if(list!=null){
            for(int i=0; i<list.size(); i++){
                BPMCaseWorkItemLog caseLog = (BPMCaseWorkItemLog)list.get(i);
                caseLog.toXML(rootNode);
            }
        }
        return rootNode.toString();
    }
    
    public String getHisCaseWorkItemLogXML(String user, Long caseId) throws BPMException
    {
        // Same XML layout, built from the archived lists.
        List list = getHisCaseWorkItemLogList(user, caseId);
        StringXMLElement rootNode = new StringXMLElement("caseItemLog");
        if(list!=null){
            for(int i=0; i<list.size(); i++){
                BPMCaseWorkItemLog caseLog = (BPMCaseWorkItemLog)list.get(i);
                caseLog.toXML(rootNode);
            }
        }
        return rootNode.toString();
    }
    
    public void stopWorkItem(String userId, WorkItem item, String statusId,
            String nextLinkId, Map dataMap, Object sessionData)
            throws BPMException {
        try {
            // BPMException passes through; other exceptions are wrapped.
            stopWorkItem2(userId, item, statusId, nextLinkId, dataMap, sessionData);
        } catch(BPMException e)
        {
            throw e;
        } catch(Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * Same validation as finishWorkItem: without session the item must be in state 7 or 4; with
     * session the id is ignored.
     */
    public void stopWorkItem(String userId, Long itemId, String statusId,
                                String nextLinkId, Map dataMap, Object sessionData)
                                                            throws BPMException 
    {
        WorkItem workitem = null;
        if(sessionData == null)
        {
            workitem = getWorkitem(itemId);
            if(workitem == null)
                throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
            if(workitem.getState() != 7 &&
                workitem.getState() != 4)
                throw new BPMException("WORKITEM_NOT_READY_STATE",new Object[]{new Long(itemId.longValue())});
        }
        
        stopWorkItem(userId, workitem, statusId, nextLinkId, dataMap, sessionData);
    }
    
    //终止工作项
    private void stopWorkItem2(String userId, WorkItem item, String statusId,
            String nextLinkId, Map dataMap, Object sessionData)
            throws BPMException {
        WorkitemDAO workitem = (WorkitemDAO)item;
        // Session branch of stopping mirrors the finish branch but calls the engine's
        // stopActivity.
        if(sessionData != null){
            BPMCase theCase = (BPMCase)sessionData;
            
            if(theCase.isFinished())
                return;
            
            if(item == null)
                item = (WorkitemInfo)theCase.getDataMap().get(Dispatcher.WORKITEM_DATA);
            
            if(item == null)
                return;
            
            BPMProcess process = getProcess(item.getEngineDomain(),theCase.getProcessIndex());
            BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(item.getActivityId());
            if(item.getDataMap() == null)
                ((WorkitemDAO)item).setDataMap(new HashMap());
            
            boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
            DataManager.setItemData(item.getDataMap(), dataMap, activity, process, isInputDataCanBeNull);
            
            if(workitem != null)
                workitem.setFinisher(userId);
            
            ProcessEngine engine = WAPIFactory.getProcessEngine(item.getEngineDomain());
            //设置流程结束政策为 失败
            activity.getRentedexPolicy().setIsPass("failure");
            // The activity policy was just marked "failure", so the engine stops the activity with
            // that outcome.
            engine.stopActivity(userId,theCase.getId(),item.getActivityId(),
                     statusId, nextLinkId,dataMap,sessionData);
            
            DataManager.ReturnItemData(activity, theCase.getDataMap(), item.getDataMap(), dataMap);
            return ;
        }
        
        //非session下数据流
        BPMProcess process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
        // Store branch: the process comes from the item's own process index, unlike
        // finishWorkItem2, which uses the case's.
        BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(workitem.getActivityId());
        BPMCase theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
        if(workitem.getSaveDataMap() == null)
        {
            workitem.setSaveDataMap(
                    DataManager.SaveItemData(activity, process, theCase.getDataMap(), workitem.getDataMap()));
        }
        boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
        DataManager.setItemData(workitem.getSaveDataMap(), dataMap, activity, process, isInputDataCanBeNull);
        // stop merges data and stops; ReturnItemData runs afterwards as in finish.
        stop(userId,theCase, workitem, process, activity, statusId, nextLinkId);
        DataManager.ReturnItemData(activity, theCase.getDataMap(), workitem.getDataMap(), dataMap);
    }
    
    private void stop(String userId,BPMCase theCase, WorkitemDAO workitem, BPMProcess process,
            BPMHumenActivity activity, String statusId,String nextLinkId)
            throws BPMException 
    {
        // Same data merge as finish, but with no Recorder log and no parked form input.
        theCase.setLastPerformer(workitem.getPerformer());
        
        Map itemDataMap = workitem.getDataMap();
        //对已存储的流程数据进行整理并获得
        if(itemDataMap != null)
        {
            Map saveData = workitem.getSaveDataMap();
            if(saveData != null)
                itemDataMap.putAll(saveData);
        }else 
        {
            if (workitem.getSaveDataMap() != null)
            {
                itemDataMap = new HashMap();
                workitem.setDataMap(itemDataMap);
                itemDataMap.putAll(workitem.getSaveDataMap());
            } 
        }
        boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
        ProcessEngineImpl engine =(ProcessEngineImpl) WAPIFactory.getProcessEngine(workitem.getEngineDomain());
        // The item is stopped in the store before WORKITEM_STOP actions run and before the engine
        // stops the activity.
        itemlist.stopItem(workitem.getId(),theCase.getId());
        //对Item运行终止动作
        ActionRunner.RunItem(Event.WORKITEM_STOP, engine.getContext(),process, theCase, activity, itemDataMap, workitem, 0, isInputDataCanBeNull,nextLinkId);
        engine.stopActivity(userId,process, theCase,activity,statusId,nextLinkId,itemDataMap,null);            
    }
    
    /**
     * Same validation as finishWorkItem: state 7 or 4 required when no session is given.
     */
    public void zcdbWorkItem(String userId, Long itemId, String statusId,
            String nextLinkId, Map dataMap, Object sessionData)
            throws BPMException {
        WorkItem workitem = null;
        if(sessionData == null)
        {
            workitem = getWorkitem(itemId);
            if(workitem == null)
                throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
            if(workitem.getState() != 7 &&
                workitem.getState() != 4)
                throw new BPMException("WORKITEM_NOT_READY_STATE",new Object[]{new Long(itemId.longValue())});
        }
        
        zcdbWorkItem(userId, workitem, statusId, nextLinkId, dataMap, sessionData);
    }
    
    /**
     * 工作标示成已读
     * @throws BPMException
     */
    public void readWorkItem(String userId, Long itemId, Object sessionData) throws BPMException {
        // Marks an item read. With session data the item is taken from the case and only the read
        // log is written.
        WorkitemDAO workitem = null;
        if(sessionData == null)
        {
            workitem = (WorkitemDAO)getWorkitem(itemId);
            if(workitem == null)
                throw new BPMException("WORKITEM_NOT_EXITE",new Object[]{new Long(itemId.longValue())});
            if(workitem.getState() != 7 &&
                workitem.getState() != 4)
                throw new BPMException("WORKITEM_NOT_READY_STATE",new Object[]{new Long(itemId.longValue())});
        }
        else
        {
            // sessionflow的工作项在case中，不在数据库中
            workitem = (WorkitemDAO)getWorkItemInfo(sessionData);
            if(workitem != null)
                Recorder.readItem(userId,workitem);
            return;
        }
        // Stored items get the read log and are then saved through updateItem.
        Recorder.readItem(userId,workitem);
        itemlist.updateItem(workitem);
    }
    
    //zcdb
    public void zcdbWorkItem(String userId, WorkItem item, String statusId, String nextLinkId,
            Map dataMap, Object sessionData)
            throws BPMException {
        try {
            // BPMException passes through; other exceptions are wrapped.
            zcdbWorkItem2(userId, item, statusId, nextLinkId, dataMap, sessionData);
        } catch(BPMException e)
        {
            throw e;
        } catch(Exception e)
        {
            throw new BPMException(e);
        }
    }
    
    private void zcdbWorkItem2(String userId, WorkItem item, String statusId, String nextLinkId,
            Map dataMap, Object sessionData)
            throws BPMException {
        // sessionData is not consulted here: the item must be a stored WorkitemDAO, and process
        // and case are loaded by its ids.
        WorkitemDAO workitem = (WorkitemDAO)item;
        BPMProcess process = getProcess(workitem.getEngineDomain(),workitem.getProcessIndex());
        BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(workitem.getActivityId());
        BPMCase theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
        if(workitem.getSaveDataMap() == null)
        {
            workitem.setSaveDataMap(
                    DataManager.SaveItemData(activity, process, theCase.getDataMap(), workitem.getDataMap()));
        }
        boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
        DataManager.setItemData(workitem.getSaveDataMap(), dataMap, activity, process, isInputDataCanBeNull);
        zcdb(userId,theCase, workitem, process, activity, statusId, nextLinkId);
        DataManager.ReturnItemData(activity, theCase.getDataMap(), workitem.getDataMap(), dataMap);
        
    }
    
    private void zcdb(String userId,BPMCase theCase, WorkitemDAO workitem, BPMProcess process,
            BPMHumenActivity activity, String statusId,String nextLinkId)
            throws BPMException 
    {
        
        // Same merge as finish: saved results overwrite item data on equal keys.
        Map itemDataMap = workitem.getDataMap();
        
        //对已存储的流程数据进行整理并获得
        if(itemDataMap != null)
        {
            Map saveData = workitem.getSaveDataMap();
            if(saveData != null)
                itemDataMap.putAll(saveData);
        }else 
        {
            if (workitem.getSaveDataMap() != null)
            {
                itemDataMap = new HashMap();
                workitem.setDataMap(itemDataMap);
                itemDataMap.putAll(workitem.getSaveDataMap());
            } 
        }
        boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
        ProcessEngineImpl engine =(ProcessEngineImpl) WAPIFactory.getProcessEngine(workitem.getEngineDomain());
        // Logs, runs the batch decision, then saves the case whatever the decision was.
        Recorder.zcdbItem(userId,workitem);
        zcdbActivity(userId,theCase,workitem,process,activity,itemDataMap,statusId,nextLinkId,isInputDataCanBeNull);
        
        engine.updateCase(theCase);
    }
    
    private void zcdbActivity(String userId,BPMCase theCase, WorkitemDAO workitem, BPMProcess process,
            BPMHumenActivity activity, Map itemDataMap, String statusId,String nextLinkId,boolean isInputDataCanBeNull)
            throws BPMException {
        ProcessEngineImpl engine =(ProcessEngineImpl) WAPIFactory.getProcessEngine(workitem.getEngineDomain());
        // A batch of one is marked in the store and completed by the engine straight away.
        if(workitem.getItemNum() == 1)
        {
            itemlist.zcdbItem(workitem);
            engine.zcdbActivity(userId,process,theCase,activity,statusId,nextLinkId,itemDataMap,null);
            return ;
        }
        
        // The batch count uses the same formula as finishActivity; worked example there.
        List sameBatchItemList = itemlist.getWorkItemByBatch(workitem.getBatch());
        int unFinishedNum  = sameBatchItemList.size();//未处理的个数
        if((activity.getFinishNum() == 0 &&  unFinishedNum == 0)|| 
           (activity.getFinishNum2() * workitem.getItemNum() - activity.getFinishNum() * (workitem.getItemNum() - unFinishedNum) <= 0 ) ||
           activity.isSingleProcessMode() || 
           activity.isCompetitionProcessMode())
        {
            List<WorkitemDAO> otherItems = new ArrayList<WorkitemDAO>();
            List<HistoryWorkitemDAO> hdaos = new ArrayList<HistoryWorkitemDAO>();
            for (int i=0; i<sameBatchItemList.size();i++) {
                WorkitemDAO batchItem = (WorkitemDAO)sameBatchItemList.get(i);
                // The item being processed is left out by id, so only the other batch items are
                // cancelled.
                if (null != batchItem && null != workitem && batchItem.getId().longValue() != workitem.getId().longValue()) {
                    otherItems.add(batchItem) ;
                    HistoryWorkitemDAO hdao = new HistoryWorkitemDAO();
                    // Each other item gets a cancel log with an empty user and a history copy in
                    // state 1 stamped with the current time.
                    Recorder.cancelItem("", batchItem);
                    batchItem.clone2(hdao);                    
                    hdao.setState(1);
                    hdao.setUpdateDate(new Date());
                    hdaos.add(hdao);
                }
            }
            //所有未完成的工作项
            if (!otherItems.isEmpty()) {
                // WORKITEM_CANCELED actions fire once for the whole set, then the items are
                // cancelled with their history copies and the current item is saved.
                ActionRunner.RunItem(Event.WORKITEM_CANCELED, 
                        engine.getContext(), process, theCase, workitem.getHumenActivity(process), workitem.getDataMap(), workitem, 0, isInputDataCanBeNull, nextLinkId, Boolean.valueOf(true), otherItems);                
                itemlist.canceItems(otherItems, hdaos);
                Date now = new Date(System.currentTimeMillis());
                itemlist.updateItem(workitem);
            } else {
                // No other open items: the current item alone is marked.
                itemlist.zcdbItem(workitem);
            }
            engine.zcdbActivity(userId,process,theCase,activity,statusId,nextLinkId,itemDataMap,null);
            
        }else
        {
            // Threshold not met: the item is marked and the case saved, leaving the activity open.
            itemlist.zcdbItem(workitem);
            engine.updateCase(theCase);
        }
    }
    
    //取回历史线路
    public int takeBackHistoryWorkitem(String userId, BPMProcess process, 
            BPMCase theCase, WorkItem workitem) throws BPMException
    {
        int result = -1;
        try {
            // Takes back with no status, link or input; the result is 0 on success, and failures
            // surface as BPMException.
            result = takeBackHistoryWorkitem1(userId, workitem, process, theCase, null, null, null, null);
        }catch(BPMException e) {
            throw e;
        } catch(Exception e) {
            throw new BPMException(e);
        }
        return result;
    }
    
    //取回历史线路
    private int takeBackHistoryWorkitem1(String userId, WorkItem item, BPMProcess process, 
            BPMCase theCase,String statusId,String nextLinkId,Map dataMap,Object sessionData) 
            throws BPMException {
        int result = -1;
        HistoryWorkitemDAO workitem = (HistoryWorkitemDAO)item;            
        
        // The activity comes from the caller's process; the item must be a HistoryWorkitemDAO.
        BPMHumenActivity activity = (BPMHumenActivity)process.getActivityById(workitem.getActivityId());  
        if(workitem.getSaveDataMap() == null)
        {
            workitem.setSaveDataMap(
                    DataManager.SaveItemData(activity, process, theCase.getDataMap(), workitem.getDataMap()));
        }
        boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
        DataManager.setItemData(workitem.getSaveDataMap(), dataMap, activity, process, isInputDataCanBeNull);
        // takeBack merges data, runs actions and engine step; ReturnItemData follows.
        result = takeBack(userId,theCase, workitem, process, activity, statusId, nextLinkId);
        DataManager.ReturnItemData(activity, theCase.getDataMap(), workitem.getDataMap(), dataMap);
        return result;
    }
    
    private int takeBack(String userId,BPMCase theCase, HistoryWorkitemDAO workitem, BPMProcess process,
            BPMHumenActivity activity, String statusId,String nextLinkId)
            throws BPMException 
    {
        int result = -1;
        try {
            // Same merge as finish: saved results overwrite item data on equal keys.
            Map itemDataMap = workitem.getDataMap();
            
            //对已存储的流程数据进行整理并获得
            if(itemDataMap != null)
            {
                Map saveData = workitem.getSaveDataMap();
                if(saveData != null)
                    itemDataMap.putAll(saveData);
            }else 
            {
                if (workitem.getSaveDataMap() != null)
                {
                    itemDataMap = new HashMap();
                    workitem.setDataMap(itemDataMap);
                    itemDataMap.putAll(workitem.getSaveDataMap());
                } 
            }
            boolean isInputDataCanBeNull = isInputDataCanBeNull(nextLinkId,activity,process);
            ProcessEngineImpl engine =(ProcessEngineImpl) WAPIFactory.getProcessEngine(workitem.getEngineDomain());
            //对Item运行取回动作
            ActionRunner.RunItem(Event.WORKITEM_TAKEBACK, engine.getContext(),process, theCase, activity, itemDataMap, workitem, 0, isInputDataCanBeNull,nextLinkId);
            // The take-back log is written after WORKITEM_TAKEBACK actions and before the engine
            // step.
            Recorder.takeBackItem(userId,workitem);
            takeBackActivity(userId,theCase,workitem,process,activity,itemDataMap,statusId,nextLinkId,isInputDataCanBeNull);
        
            // The item is moved back in the store after the engine step, then the case is saved.
            itemlist.takeBackItem(workitem);
            engine.updateCase(theCase);
            result = 0;
        }catch (Exception e){
            // Every failure, BPMException included, becomes SYSTEM_ERROR carrying only the message
            // text.
            throw new BPMException("SYSTEM_ERROR",new Object[]{e.getMessage()});
        }
        return result;
    }
    
    private void takeBackActivity(String userId,BPMCase theCase, HistoryWorkitemDAO workitem, BPMProcess process,
            BPMHumenActivity activity, Map itemDataMap, String statusId,String nextLinkId,boolean isInputDataCanBeNull)
            throws BPMException {
        try {
            ProcessEngineImpl engine =(ProcessEngineImpl) WAPIFactory.getProcessEngine(workitem.getEngineDomain());            
            // Delegates the activity take-back to the engine with no session data; a BPMException
            // is rewrapped.
            engine._takeBackActivity(userId,process,theCase,activity,statusId,nextLinkId,itemDataMap,null);
        } catch (BPMException e) {
            throw new BPMException(e);
        }
    }
    
    //是否是最后要处理的人
    public boolean isExcuteFinished(WorkItem item,BPMProcess process) throws BPMException {
        WorkitemInfo workitem = (WorkitemInfo)item;
        BPMCase theCase = null;
        try {
            // A missing case or engine is rethrown as a new BPMException wrapping the cause.
            theCase = getCase(workitem.getEngineDomain(),workitem.getCaseId());
        } catch (BPMException e1) {
            throw new BPMException(e1);
        }
        
        BPMHumenActivity activity = (BPMHumenActivity)process.
                                        getActivityById(workitem.getActivityId());
        // Without an activity or its policy, the caller is treated as the last performer.
        if(activity == null || activity.getRentedexPolicy() == null)
            return true;
        
        int unFinishedNum  = 0;
        try {
            // Number of items still open in the item's batch.
            unFinishedNum = itemlist.getWorkItemNumberByBatch(workitem.getBatch());
        } catch (BPMException e) {
            throw new BPMException(e);
        }
        
        List transitions = activity.getDownTransitions();
        // In practice the first transition decides: nearly every branch below returns.
        for(int i=0;i<transitions.size(); i++){
            BPMTransition trans = (BPMTransition)transitions.get(i);
            BPMObject object = trans.getTo();
            // A transition with no target means this is the last performer.
            if(object == null){
                return true;//下个对象为空 则该对象肯定是最后处理人
            }
            String processMode = activity.getRentedexPolicy().getProcessMode();
            BPMAbstractNode nextActivity = (BPMAbstractNode)object;
            
            //(1)无分支合并点情况
            if(object instanceof BPMEnd){
                // Next node is an end: last only when exactly one item is open.
                if(unFinishedNum == 1)
                    return true;
                else
                    return false;
            }
            // 1.下一步是AndRouter为Join or Competition ->true 前提人数为1
            if (!(ObjectName.isAndRouterObject(object)
                        && nextActivity.getNodeType().equals(BPMAbstractNode.NodeType.join) &&
                        unFinishedNum == 1)
                    && !"competition".equals(processMode)){
                //2.人员情况
                if(unFinishedNum == 1)
                    return true;
                // Not an AND join with one open item, and not competition mode: last only if one
                // item is open.
                return false;
            }
            
            //3.条件分支
            if(nextActivity.getFinishMode() == 1 || nextActivity.getFinishMode() == 0){
                // For finish mode 0 or 1, an AND join is judged recursively; another activity is
                // last when its finish number is 1 and not when above 1.
                ReadyNode readyActivity = null;
                if(ObjectName.isAndRouterObject(object) && nextActivity.getNodeType().equals(BPMAbstractNode.NodeType.join)){
                    return isExcuteFinishedJoin(theCase, (BPMAndRouter)nextActivity);
                }else{
                    BPMActivity _nextActivity = (BPMActivity)object;
                    int finishNumber = _nextActivity.getFinishNumber(theCase);
                    if(finishNumber > 1)return false;
                    else if(finishNumber == 1)return true;
                }
            }
        }
        
        //都不属于,则不是最后人
        return false;       
    }
    private boolean isExcuteFinishedJoin(BPMCase theCase,BPMAndRouter join)
    {
        // More than one pending arrival at this join means the caller is not last.
        int finishNumber= join.getFinishNumber(theCase);
        if(finishNumber > 1)return false;
        List<BPMTransition> downs = join.getDownTransitions();
        if(downs == null || downs.isEmpty()){
            return true;
        }else{
            // Follows the first downstream AND join and returns its verdict; with none downstream
            // the result is true.
            for(BPMTransition down : downs){
                BPMAbstractNode next = down.getTo();
                if(ObjectName.isAndRouterObject(next) && next.getNodeType().equals(BPMAbstractNode.NodeType.join))
                    return isExcuteFinishedJoin(theCase,(BPMAndRouter)next);
            }
        }
        return true;
    }
   
    /**
     * 删除指定caseId对应的Workitem
     * @param caseId
     * @throws BPMException
     * @see net.brirozo.bpm.engine.wapi.WorkItemManager#removeWorkitem(long)
     */
    public void removeWorkitem(long caseId) throws BPMException
    {
        // Removes all active items of the case through the item list.
        itemlist.removeWorkitem(caseId);
    }

    /**
     * 删除指定caseId对应的HistoryWorkitem
     * @param caseId
     * @throws BPMException
     * @see net.brirozo.bpm.engine.wapi.WorkItemManager#removeHistoryWorkitem(long)
     */
    public void removeHistoryWorkitem(long caseId) throws BPMException
    {
        // Removes all history items of the case through the item list.
        itemlist.removeHistoryWorkitem(caseId);
    }
    
    /**
     * 保存流程历史记录
	 * @param workitemRuns
	 * @param workitemHistorys
	 * @throws BPMException
     * @see net.brirozo.bpm.engine.wapi.WorkItemManager#saveHisWorkitem(java.util.List, java.util.List)
     */
    public void saveHisWorkitem(List workitemRuns, List workitemHistorys) throws BPMException
    {
        // Active items are copied into HisWorkitemDAO objects and stored in one call.
        if(workitemRuns != null && !workitemRuns.isEmpty()){
        	List hisWorkitemRuns = new ArrayList(workitemRuns.size());
        	for(Object object : workitemRuns){
        		HisWorkitemDAO workitem = new HisWorkitemDAO();
        		((WorkitemInfo)object).clone2(workitem);
        		hisWorkitemRuns.add(workitem);
        	}
        	
        	itemlist.addItems(hisWorkitemRuns);
        }
        
        
        // History items are copied into HisHistoryWorkitemDAO objects and stored separately.
        if(workitemHistorys != null && !workitemHistorys.isEmpty()){
        	List hisWorkitemHistorys = new ArrayList(workitemHistorys.size());
        	for(Object object : workitemHistorys){
        		HisHistoryWorkitemDAO workitem = new HisHistoryWorkitemDAO();
        		((WorkitemInfo)object).clone2(workitem);
        		hisWorkitemHistorys.add(workitem);
        	}
        	
        	itemlist.addItems(hisWorkitemHistorys);
        }
    }
    
    /**
     * 更新工作项
     * @param workitem
	 * @throws BPMException
     * @see net.brirozo.bpm.engine.wapi.WorkItemManager#updateWorkItem(net.brirozo.bpm.task.WorkitemDAO)
     */
    public void updateWorkItem(WorkitemDAO workitem) throws BPMException
    {
        // Saves the given item through the item list.
        itemlist.saveWorkitem(workitem);
    }
    
    public void addHistoryWorkItem(HistoryWorkitemDAO item) throws BPMException
    {
    	// Stores the history item through the item list.
    	itemlist.addHistoryWorkItem(item);
    }
    
    public void moveWorkitemToHistory(Long workItemId) throws BPMException
    {
    	// Finishes the active item in the store; an unknown id is ignored.
    	WorkitemInfo workitem = itemlist.getWorkItemById(workItemId);
    	if(workitem!=null){
    		itemlist.finishItem((WorkitemDAO)workitem);
    	} 	
    }
    public void moveWorkitemToRun(Long workItemId) throws BPMException
    {
    	// Unfinishes the history item in the store; an unknown id is ignored.
    	WorkitemInfo workitem = itemlist.getHistoryWorkItemById(workItemId);
    	if(workitem!=null){
    		itemlist.unfinishItem((HistoryWorkitemDAO)workitem);
    	} 
    }
}
