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

public interface WorkItemManager {

	void addHistoryWorkItem(HistoryWorkitemDAO workitem) throws BPMException;

	List getWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	List getWorkItemList(String name, String version, String activityName,
			String appId, Long caseId, String caseName, String userId,
			String status, Date startDate, Date endDate, int first,
			int pageSize, int keyType, int condition, boolean isAllWorkItems)
			throws BPMException;

	String getLastPerformerOfActivity(Long caseId, String id)
			throws BPMException;

	@Deprecated
	List getWorkItemList(String name, String version, String activityName,
			String appId, Long caseId, String caseName, String userId,
			String status, String currency, String direction, Date startDate,
			Date endDate, int first, int pageSize, int keyType, int condition,
			boolean isAllWorkItems) throws BPMException;

	List getHistoryWorkItemList(String userID, Long caseId,
			List<BPMHumenActivity> humanActyList) throws BPMException;

	List getPublicWorkItemList(String userID, String status, String orderBy,
			Long caseId, String appId, Date startDate, Date endDate, int first,
			int pageSize) throws BPMException;

	List getPublicWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	List getDelegateWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	WorkItem getCanDoWorkItemByCase(String caseId, Long userID, Object authorization)
			throws BPMException;

	List getReviewWorkItemList(String userID, int first, int pageSize)
			throws BPMException;

	List getCandidateList(String activityName, Long caseId)
			throws BPMException;

	void finishWorkItem(String caseId, Long userID, String nextActivity,
			String nextPerformer, Map data, Object authorization)
			throws BPMException;

	void finishWorkItem(String caseId, WorkItem item, String nextActivity,
			String nextPerformer, Map data, Object authorization)
			throws BPMException;

	void stopWorkItem(String caseId, Long userID, String nextActivity,
			String nextPerformer, Map data, Object authorization)
			throws BPMException;

	void stopWorkItem(String caseId, WorkItem item, String nextActivity, String nextPerformer, Map data,  Object authorization) throws BPMException;

	void zcdbWorkItem(String caseId, Long userID, String nextActivity, String nextPerformer, Map data,  Object authorization) throws BPMException;
	
	void readWorkItem(String caseId, Long workItemId, Object authorization) throws BPMException;
	
	void zcdbWorkItem(String caseId,WorkItem item, String nextActivity,
			String nextPerformer, Map data, Object authorization ) throws BPMException;
	
	int takeBackHistoryWorkitem(String caseId, BPMProcess process,
			BPMCase the_case, WorkItem item) throws BPMException;

	void claimWorkItem(String caseId, Long userID) throws BPMException;

	void claimWorkItem(String caseId, WorkItem item) throws BPMException;

	void assignWorkItem(String caseId, Long userID, String performer)
			throws BPMException;

	void assignWorkItem(String caseId, WorkItem item, String performer)
			throws BPMException;

	void reviewWorkItem(String caseId, Long userID, boolean passed)
			throws BPMException;

	void reviewWorkItem(String caseId, WorkItem item, boolean passed)
			throws BPMException;

	void setDomain(String domainId) throws BPMException;

	Map getWorkItemResult(String caseId, Long userID, Status status)
			throws BPMException;

	/**
	 * 获得委托列表
	 * 
	 * @param caseId
	 * @return
	 * @throws BPMException
	 */
	List getDelegaterInfo(String caseId) throws BPMException;

	/**
	 * 更新委托list
	 * 
	 * @param caseId
	 * @param delegateLists
	 *            ，List<DelegaterDAO>
	 * @throws BPMException
	 */
	void updateDelegaterInfo(String caseId, List delegateLists)
			throws BPMException;

	FormDatas getFormDatas(Long userID) throws BPMException;

	FormDatas getFormDatas(WorkItem item) throws BPMException;

	Map getItemDataMap(Long userID, boolean autoSave, Object authorization) throws BPMException;

	Map getItemDataMap(WorkItem item, boolean autoSave, Object authorization) throws BPMException;

	void setItemDataMap(Long userID, Map dataMap, Object authorization) throws BPMException;

	void setItemDataMap(WorkItem item, Map dataMap, Object authorization) throws BPMException;

	FormDatas getFormDatasAndDataMap(Long userID, Map cData,
			boolean signToCaseData, Object authorization) throws BPMException;

	FormDatas getFormDatasAndDataMap(WorkItem item, Map cData,
			boolean signToCaseData, Object authorization) throws BPMException;

	WorkItem getWorkItemInfo( String caseId, Long userID) throws BPMException;

	WorkItem getHistortyWorkItemInfo(String caseId, Long userID)
			throws BPMException;

	void returnWorkItem(String caseId, Long userID) throws BPMException;

	void returnWorkItem(String caseId, WorkItem userID) throws BPMException;
	
	void entrustWorkItem(String caseId, Long userID, String entrustUser)throws BPMException;

	void entrustWorkItem(String caseId, WorkItem userID, String entrustUser)throws BPMException;
	
	WorkItem getWorkItemInfo(Object authorization);

	List getHistoryWorkitemList(String processName, String processVersion,
			String activityName, String subject, String caseName,
			String userId, Long caseId, String status, String keyType, String condition,
			Date startDate, Date endDate, int firstIndex, int pageSize,
			int orderBy, boolean isAllWorkItems) throws BPMException;
	
	void suspendWorkItem( String caseId, Long workItemId, boolean suspend) throws BPMException;
	
	void cancelWorkItem(String caseId, Long userID) throws BPMException;
	
	void cancelHistoryWorkItem(String caseId, Long userID) throws BPMException;
	/**
	 * 替换执行条件中的用户和角色
	 * @param caseId
	 * @param workitemId
	 * @param userId
	 * @param activityId
	 * @param preProcessInstId
	 * @param destProcessInstId
	 * @throws BPMException
	 */
	void replaceUser(String caseId, Long workitemId,String userId, String activityId, String preProcessInstId,String destProcessInstId)throws BPMException;

	FormDatas startWorkItemSessionFlow(String userID, WorkItem workitem,
			Map data, Object authorization) throws BPMException;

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
	
	void cloneWorkItem(Long workItemId, String copiedto) throws BPMException;

	WorkItem getWorkItemOrHistory(String strucId, Long workItemId)
			throws BPMException;
	
	String getActvityIdByWorkItemId(Long workItemId)
			throws BPMException;
	

	boolean isExcuteFinished(WorkItem item, BPMProcess process)
			throws BPMException;
	
	void removeWorkitem(long workItemId) throws BPMException;
	
	void removeHistoryWorkitem(long workItemId) throws BPMException;

	void saveHisWorkitem(List workitems, List historyWorkItems)
			throws BPMException;

	void updateWorkItem(WorkitemDAO item)throws BPMException;
	
	 void moveWorkitemToHistory(Long CASE_ID)throws BPMException;
	 
	 void moveWorkitemToRun(Long CASE_ID)throws BPMException;

	
}
