/*
 * Declares the work-item operations of the process engine. Read methods return paged lists of
 * pending, public, delegated, review and history items, and logs as lists or XML strings. Action
 * methods finish, stop, claim, assign, review, return, entrust, suspend, cancel or clone an item.
 * Data methods read and write item data maps and FormDatas. Storage methods move, save or remove
 * items and their history records. Most actions come in pairs: one takes a Long id, the other a
 * WorkItem. Lists are raw, so callers must cast elements themselves.
 */
package net.brirozo.bpm.engine.wapi;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.task.HistoryWorkitemDAO;
import net.brirozo.bpm.task.WorkitemDAO;

/**
 * Every method except getWorkItemInfo(Object) declares the checked BPMException, so callers must
 * handle or propagate it. WorkItem, FormDatas and Status are neither imported nor qualified, so by
 * Java rules they belong to this package.
 */
public interface WorkItemManager {

	/**
	 * Takes the persistence type HistoryWorkitemDAO rather than a WorkItem, so callers build the
	 * history record themselves.
	 */
	void addHistoryWorkItem(HistoryWorkitemDAO workitem) throws BPMException;

	List getWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	/**
	 * Filter form of the pending list. Paging here uses begin and length, while the short form
	 * uses first and pageSize. isNeedItemDataMap selects whether item data maps are wanted with
	 * the results.
	 */
	List getWorkItemList(String userId, String name, String processId,
			String processName, Long caseId, String caseName, String performer,
			String owner, Date createDateAfter, Date createDateBefor, int state,
			int level, int begin, int length, boolean isNeedItemDataMap)
			throws BPMException;

	String getLastPerformerOfActivity(Long caseId, String id)
			throws BPMException;

	/**
	 * Differs from the non-deprecated overload only by its extra activityId and activityName
	 * filters, placed between caseName and performer. Both overloads share the name and the
	 * leading String parameters, so check argument order carefully when calling either.
	 */
	@Deprecated
	List getWorkItemList(String userId, String name, String processId,
			String processName, Long caseId, String caseName, String activityId,
			String activityName, String performer, String owner, Date createDateAfter,
			Date createDateBefor, int state, int level, int begin, int length,
			boolean isNeedItemDataMap) throws BPMException;

	/**
	 * Scopes history to one case, with a typed List<BPMHumenActivity> as input but a raw List as
	 * result.
	 */
	List getHistoryWorkItemList(String userID, Long caseId,
			List<BPMHumenActivity> humanActyList) throws BPMException;

	List getPublicWorkItemList(String userID, String processId, String processName,
			Long caseId, String caseName, Date createDateAfter, Date createDateBefor, int first,
			int pageSize) throws BPMException;

	List getPublicWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	List getDelegateWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	/**
	 * Takes an opaque sessionData Object, as the finish, stop and data-map methods also do.
	 */
	WorkItem getCanDoWorkItemByCase(String performer, Long caseId, Object sessionData)
			throws BPMException;

	List getReviewWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	List getCandidateList(String userId, Long itemId)
			throws BPMException;

	/**
	 * The statusId, nextLinkId, data map and sessionData arguments are the same for finish, stop
	 * and zcdb, in both the id and WorkItem forms.
	 */
	void finishWorkItem(String userId, Long itemId, String statusId,
			String nextLinkId, Map data, Object sessionData)
			throws BPMException;

	void finishWorkItem(String userId, WorkItem item, String statusId,
			String nextLinkId, Map data, Object sessionData)
			throws BPMException;

	void stopWorkItem(String userId, Long itemId, String statusId,
			String nextLinkId, Map data, Object sessionData)
			throws BPMException;

	void stopWorkItem(String userId, WorkItem item, String statusId, String nextLinkId, Map data,  Object sessionData) throws BPMException;

	void zcdbWorkItem(String userId, Long itemId, String statusId, String nextLinkId, Map data,  Object sessionData) throws BPMException;
	
	void readWorkItem(String userId, Long workItemId, Object sessionData) throws BPMException;
	
	void zcdbWorkItem(String userId,WorkItem item, String statusId,
			String nextLinkId, Map data, Object sessionData ) throws BPMException;
	
	/**
	 * The only action that returns an int and needs the BPMProcess and BPMCase as well as the
	 * item.
	 */
	int takeBackHistoryWorkitem(String userId, BPMProcess process,
			BPMCase the_case, WorkItem item) throws BPMException;

	void claimWorkItem(String userId, Long workitemId) throws BPMException;

	void claimWorkItem(String userId, WorkItem item) throws BPMException;

	void assignWorkItem(String userId, Long workitemId, String performer)
			throws BPMException;

	void assignWorkItem(String userId, WorkItem item, String performer)
			throws BPMException;

	/**
	 * passed is a plain boolean, so a review result is always one of two outcomes.
	 */
	void reviewWorkItem(String userId, Long workitemId, boolean passed)
			throws BPMException;

	void reviewWorkItem(String userId, WorkItem item, boolean passed)
			throws BPMException;

	void setDomain(String domainId) throws BPMException;

	/**
	 * Unlike the other methods in this interface, this one takes a Status object, not a status id
	 * String.
	 */
	Map getWorkItemResult(String userId, Long workitemId, Status status)
			throws BPMException;

	/**
	 * 获得委托列表
	 * 
	 * @param userId
	 * @return
	 * @throws BPMException
	 */
	List getDelegaterInfo(String userId) throws BPMException;

	/**
	 * 更新委托list
	 * 
	 * @param userId
	 * @param delegateLists
	 *            ，List<DelegaterDAO>
	 * @throws BPMException
	 */
	void updateDelegaterInfo(String userId, List delegateLists)
			throws BPMException;

	/**
	 * FormDatas reads come in plain, with-data-map and history forms; the data-map forms take the
	 * same getResultData and sessionData flags as getItemDataMap.
	 */
	FormDatas getFormDatas(Long itemId) throws BPMException;

	FormDatas getFormDatas(WorkItem item) throws BPMException;

	Map getItemDataMap(Long itemId, boolean getResultData, Object sessionData) throws BPMException;

	Map getItemDataMap(WorkItem item, boolean getResultData, Object sessionData) throws BPMException;

	void setItemDataMap(Long itemId, Map dataMap, Object sessionData) throws BPMException;

	void setItemDataMap(WorkItem item, Map dataMap, Object sessionData) throws BPMException;

	FormDatas getFormDatasAndDataMap(Long itemId, Map cData,
			boolean getResultData, Object sessionData) throws BPMException;

	FormDatas getFormDatasAndDataMap(WorkItem item, Map cData,
			boolean getResultData, Object sessionData) throws BPMException;

	WorkItem getWorkItemInfo( String userId, Long itemId) throws BPMException;

	WorkItem getHistortyWorkItemInfo(String userId, Long itemId)
			throws BPMException;

	void returnWorkItem(String userId, Long workitemId) throws BPMException;

	void returnWorkItem(String userId, WorkItem workitem) throws BPMException;
	
	void entrustWorkItem(String userId, Long workitemId, String entrustUser)throws BPMException;

	void entrustWorkItem(String userId, WorkItem workitem, String entrustUser)throws BPMException;
	
	/**
	 * Declares no BPMException, so implementations cannot throw checked exceptions from it. It
	 * takes no user or item id, only the session object.
	 */
	WorkItem getWorkItemInfo(Object sessionData);

	/**
	 * History filter parallel to the pending-item query. It uses finisher and finish-date bounds
	 * in place of creation-date bounds, and has no level parameter.
	 */
	List getHistoryWorkitemList(String userId, String performer,
			String finisher, String owner, String processId,
			String processName, Long caseId, String caseName, String activityName, String activityId,
			Date finishDateAfter, Date finishDateBefor, int state, int begin,
			int length, boolean isNeedItemDataMap) throws BPMException;
	
	/**
	 * One method covers both directions: the suspend flag selects the direction, so no separate
	 * resume method exists.
	 */
	void suspendWorkItem( String userId, Long workItemId, boolean suspend) throws BPMException;
	
	void cancelWorkItem(String userId, Long workitemId) throws BPMException;
	
	void cancelHistoryWorkItem(String userId, Long workitemId) throws BPMException;
	/**
	 * 替换执行条件中的用户和角色
	 * @param userId
	 * @param workitemId
	 * @param performer
	 * @param owner
	 * @param entruster
	 * @param delegater
	 * @throws BPMException
	 */
	void replaceUser(String userId, Long workitemId,String performer, String owner, String entruster,String delegater)throws BPMException;

	/**
	 * Takes both a data map and sessionData and returns FormDatas.
	 */
	FormDatas startWorkItemSessionFlow(String userID, WorkItem workitem,
			Map data, Object sessionData) throws BPMException;

	/**
	 * 根据案件得到工作项执行日志
	 * 
	 * @param userID
	 * @param caseId
	 *            案件id
	 * @return 工作项执行日志列表
	 * @throws BPMException
	 */
	List getWorkItemLogList(String userID, Long caseId) throws BPMException;
	
	/**
	 * 得到 工作项执行日志
	 * 
	 * @param userID
	 * @param caseId
	 * @return 日志列表
	 * @throws BPMException
	 */
	List getCaseWorkItemLogList(String userID,Long caseId) throws BPMException;

	/**
	 * 得到工作项执行日志
	 * 
	 * @param userID
	 * @param caseId
	 * @return 工作项执行xml
	 * @throws BPMException
	 */
	String getCaseWorkItemLogXML(String userID, Long caseId)
			throws BPMException;

	/**
	 * 得到已办工作项执行日志
	 * 
	 * @param userID
	 * @param caseId
	 * @return 工作项执行日志xml
	 * @throws BPMException
	 */
	String getHisCaseWorkItemLogXML(String userID, Long caseId)
			throws BPMException;

	FormDatas getHistoryFormDatasAndDataMap(WorkItem workItem, Map cdata)
			throws BPMException;
	
	/**
	 * Neither takes a userId nor returns anything.
	 */
	void cloneWorkItem(Long workItemId, String copiedto) throws BPMException;

	/**
	 * Returns a WorkItem whether the id refers to a pending or a history item, per its name.
	 */
	WorkItem getWorkItemOrHistory(String userId, Long workItemId)
			throws BPMException;
	
	String getActvityIdByWorkItemId(Long workItemId)
			throws BPMException;
	

	boolean isExcuteFinished(WorkItem item, BPMProcess process)
			throws BPMException;
	
	/**
	 * caseId is a primitive long here and in removeHistoryWorkitem, so a null Long passed in
	 * unboxes and throws NullPointerException before the call.
	 */
	void removeWorkitem(long caseId) throws BPMException;
	
	void removeHistoryWorkitem(long caseId) throws BPMException;

	/**
	 * Both arguments are raw Lists, so element types are not checked at compile time.
	 */
	void saveHisWorkitem(List workitems, List historyWorkItems)
			throws BPMException;

	/**
	 * Takes the persistence type WorkitemDAO, not the WorkItem used by the action methods.
	 */
	void updateWorkItem(WorkitemDAO item)throws BPMException;
	
	 /**
	  * Named as the counterpart of moveWorkitemToRun; both take only the item id.
	  */
	 void moveWorkitemToHistory(Long workItemId)throws BPMException;
	 
	 void moveWorkitemToRun(Long workItemId)throws BPMException;

	
}
