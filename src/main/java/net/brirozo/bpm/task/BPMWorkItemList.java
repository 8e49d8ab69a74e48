/*
 * Keeps the running work items of process cases and their history records, and moves items between
 * the two stores as they are claimed, reviewed, suspended, finished or cancelled. Every operation
 * picks its backend the same way: an injected IWorkitemDao is used when set, otherwise a new
 * WorkitemDataUtil is built for the configured database name on each call. Most state-changing
 * methods set fields on the caller's item in memory first and then write it with update, so the
 * caller's object keeps the change even when the write fails. Moving to history means copying an
 * item into a HistoryWorkitemDAO with clone2, bulk-inserting the copies and deleting the running
 * rows; suspension keeps the previous state in oldState so it can be put back later.
 * DatabaseException from either backend is rethrown as BPMException.
 */
package net.brirozo.bpm.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brirozo.bpm.dao.workitem.IWorkitemDao;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.engine.wapi.WorkItemManager;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.task.log.Recorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工作项列表
 * 设置了IWorkitemDao时通过dao操作workitem，否则通过WorkitemDataUtil直接访问数据库
 */
public class BPMWorkItemList {
	/**
	 * Shared logger; it is written to only when the work item manager cannot be looked up in
	 * cancelItemByActivity.
	 */
	private static final Log log = LogFactory.getLog(BPMWorkItemList.class);
	/**
	 * Database name passed to each new WorkitemDataUtil; it is read only when no workitemDao has
	 * been injected.
	 */
	private String database;
	/**
	 * Injected persistence backend; once non-null it takes precedence over the database name in
	 * every method.
	 */
	private IWorkitemDao workitemDao;
	
	/**
	 * Leaves both the database name and the DAO null, so a DAO should be injected before use or
	 * WorkitemDataUtil will be built with a null database name.
	 */
	public BPMWorkItemList() {
	}
	
	/**
	 * Setting a non-null DAO switches all later calls on this instance from WorkitemDataUtil to
	 * this DAO; setting null switches back.
	 */
	public void setWorkitemDao(IWorkitemDao workitemDao){
		this.workitemDao = workitemDao;
	}
	
	/**
	 * Binds the instance to a database name for the WorkitemDataUtil path; a DAO set later still
	 * overrides it.
	 */
	public BPMWorkItemList(String database) {
		this.database = database;
	}

	/**
	 * 设置了dao时返回dao，否则返回直接访问数据库的WorkitemDataUtil
	 */
	private IWorkitemDao getDao() throws BPMException {
		// Nothing is cached: each call without a DAO builds a fresh WorkitemDataUtil, which can be
		// returned as IWorkitemDao.
		if (workitemDao == null) {
			return new WorkitemDataUtil(database);
		}
		return workitemDao;
	}

	/**
	 * Bulk insert of running items; unlike most methods here, any Exception, not only
	 * DatabaseException, is wrapped in BPMException.
	 */
	public void addItems(List<WorkitemDAO> items) throws BPMException{
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.addItems(items);
			}
			else {
				workitemDao.addItems(items);
			}
		} catch (Exception e) {
			throw new BPMException(e);
		}
	}
	
	
	/**
	 * 添加工作项
	 * @param item
	 * @return item id
	 * @throws BPMException
	 */
	public long addItem(WorkitemDAO item) throws BPMException{
		// Both branches overwrite this and the catch block rethrows, so the value returned is
		// always the id the backend reported.
		long itemId = -1;
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				itemId = data.addItem(item);
			}
			else {
				itemId = workitemDao.addItem(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
		return itemId;
	}
	
	/**
	 * 完成工作项，以状态2移入历史
	 * @param item
	 * @throws BPMException
	 */
	public void finishItem(WorkitemDAO item) throws BPMException{
		// Any Exception from move2History is wrapped, so runtime failures from the backend also
		// surface as BPMException.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.move2History(item, 2);
			} else {
				workitemDao.move2History(item, 2);
			}
		} catch (Exception e) {
			throw new BPMException(e);
		}

	}
	
	/**
	 * 终止流程：将流程的所有工作项移入历史并删除
	 * @param workItemId
	 * @param caseId 流程id
	 * @throws BPMException
	 */
	public void stopItem(long workItemId, long caseId) throws BPMException{
		// Ends a whole case: every running item of caseId is stamped, logged, copied to history
		// with state 2 and then all running rows of the case are deleted.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				// Only caseId is used as a filter here; this path asks for items without the item
				// data map (false), while the DAO path below passes true.
				List<WorkitemDAO> workitems = data.getWorkItemList(null, null,
						null, null, null, caseId, null, null, null, null, null, 0, 0, 0, 0,false);
				if (workitems != null && !workitems.isEmpty()) {
					List<HistoryWorkitemDAO> historyWorkitems = new ArrayList<HistoryWorkitemDAO>(
							workitems.size());
					for (WorkitemDAO item : workitems) {
						// The update date and state 2 are set before Recorder and clone2 run, so
						// both the log entry and the history copy carry the finished state and the
						// current time.
						item.setUpdateDate(new Date(System
								.currentTimeMillis()));
						item.setState(2);
						// Only the item whose id equals workItemId is logged with the extra true
						// flag; for example with items 10 and 11 and workItemId 11, item 11 gets
						// stopItem("", item, true) and item 10 the two-argument form.
						if(item.getId().longValue() == workItemId){
							Recorder.stopItem("",item, true);
						}else{
							Recorder.stopItem("",item);
						}
						// The WorkitemDataUtil path obtains history objects through
						// newDAOInstance, while the DAO path below uses plain new
						// HistoryWorkitemDAO().
						HistoryWorkitemDAO hdao = (HistoryWorkitemDAO) data
								.newDAOInstance(HistoryWorkitemDAO.className);
						item.clone2(hdao);
						historyWorkitems.add(hdao);
					}
					// History rows are inserted before the running rows are removed; the removal
					// below also runs when the case had no running items.
					data.addHistoryItems(historyWorkitems);
				}
				data.removeWorkitemByCaseId(caseId);
			} else {
				// Same steps as the branch above, but the query asks for the item data map so it
				// is available when the history copies are made.
				List<WorkitemDAO> workitems = workitemDao.getWorkItemList(null, null,
						null, null, null, caseId, null, null, null, null, null, 0, 0, 0, 0,true);
				if (workitems != null && !workitems.isEmpty()) {
					List<HistoryWorkitemDAO> historyWorkitems = new ArrayList<HistoryWorkitemDAO>(
							workitems.size());
					for (WorkitemDAO item : workitems) {
						item.setUpdateDate(new Date(System
								.currentTimeMillis()));
						item.setState(2);
						if(item.getId().longValue() == workItemId){
							Recorder.stopItem("",item, true);
						}else{
							Recorder.stopItem("",item);
						}
						HistoryWorkitemDAO hdao = new HistoryWorkitemDAO();
						item.clone2(hdao);
						historyWorkitems.add(hdao);
					}
					workitemDao.addHistoryItems(historyWorkitems);
				}
				workitemDao.removeWorkitemByCaseId(caseId);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 暂存待办：将工作项写入数据库
	 * @param item 工作项
	 * throws BPMException
	 */
	public void zcdbItem(WorkitemDAO item) throws BPMException {
		// Same write as updateItem; no field of the item is changed here, so whatever the caller
		// set is persisted as is.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			}else{
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 保存workitem调用
	 * @param item 工作项
	 * @throws BPMException
	 */
	public void updateItem(WorkitemDAO item) throws BPMException {
		// Persists the item exactly as passed, without touching its state or any other field.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			}else{
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 取回操作 将state设置成7，从历史中删除并重新加入工作项
	 * @param item 工作项
	 * @throws BPMException
	 */
	public void takeBackItem(HistoryWorkitemDAO item) throws BPMException {
		// The state is set outside the try block, so the caller's history item holds 7 even if the
		// database calls fail; clone2 later carries this 7 into the running copy.
		item.setState(7);
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				// The history row is removed before the running copy is inserted, so one item
				// never appears in both stores after a successful call.
				data.removeHistoryItem(item);
				// The running copy is created as a new object through newDAOInstance and filled by
				// clone2; the history object itself is not inserted.
				WorkitemDAO dao = (WorkitemDAO) data.newDAOInstance(WorkitemDAO.className);
				item.clone2(dao);
				data.addItem(dao);
				
			}else{
				workitemDao.removeHistoryItem(item);
				// DAO path: same remove, copy and insert sequence with a directly constructed
				// WorkitemDAO.
				WorkitemDAO dao = new WorkitemDAO();
				item.clone2(dao);
				workitemDao.addItem(dao);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	/**
	 * 根据流程id获取workitem
	 * @param caseId 流程id
	 * @return List
	 */
	private List getItemsBycaseId(String engineDomain,Long caseId) throws BPMException {
		try{
		
			// Private helper used by resumeItemByCaseId; it returns the backend list unchanged,
			// which may be null.
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getItemsBycaseId(engineDomain,caseId);
			}else{
				return workitemDao.getItemsBycaseId(engineDomain,caseId);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 恢复流程调用 
	 * @param caseId 流程id
	 * @throws BPMException
	 */
	public void resumeItemByCaseId(String engineDomain,Long caseId) throws BPMException {
		// Restores each running item of the case to its saved oldState and writes it back one by
		// one.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				// The helper builds its own backend, so this path uses two WorkitemDataUtil
				// instances: one for the read, one for the updates.
				List caseItems= getItemsBycaseId(engineDomain,caseId);
				if(caseItems==null)
					return ;
				for(int i=0;i<caseItems.size();i++){
					WorkitemDAO item=(WorkitemDAO)caseItems.get(i);
					// For example an item with state 6 and oldState 4 ends with state 4 and canDo
					// 1; an oldState of 7 also sets canDo 1, any other oldState leaves canDo as it
					// was.
					item.setState(item.getOldState());
					if(item.getOldState()==4 
							|| item.getOldState()==7){
						item.setCanDo(1);
					}
					data.update(item);
				}
			}else{
				// A null list ends the call with nothing written; an empty list simply skips the
				// loop.
				List caseItems= getItemsBycaseId(engineDomain,caseId);
				if(caseItems==null)
					return;
				for(int i=0;i<caseItems.size();i++){
					WorkitemDAO item=(WorkitemDAO)caseItems.get(i);
					item.setState(item.getOldState());
					if(item.getOldState()==4 || item.getOldState()==7){
						item.setCanDo(1);
					}
					workitemDao.update(item);
				}
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 获取任务列表
	 * @param roleManager 角色管理器
	 * @param userId 用户id
	 * @param name 名称
	 * @param processId 流程id
	 * @param processName 流程name
	 * @param caseId 流程id
	 * @param caseName 流程name
	 * @param performer 执行者
	 * @param owner 
	 * @param createDateAfter 创建日排条件
	 * @param createDateBefor 创建日期条件
	 * @param state 状态条件
	 * @param level 优先级条件
	 * @param begin 起始条数
	 * @param length 返回条数
	 * @param isNeedItemDataMap 是否返回所有itemdata
	 * @return List
	 */
	public List getWorkItemList(RoleManager roleManager, String userId, 
			String name, String processId, String processName, long caseId, 
			String caseName, String performer, String owner,
			Date createDateAfter, Date createDateBefor, int state, int level,
			int begin, int length,boolean isNeedItemDataMap)
			throws BPMException {
		// Pure pass-through of all filters, paging values and the item-data flag to the chosen
		// backend.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getWorkItemList(roleManager, userId, name, processId, processName,
						caseId, caseName, performer, owner, createDateAfter,
						createDateBefor, state, level, begin, length,isNeedItemDataMap);
			} else {
				return workitemDao.getWorkItemList(roleManager, userId, name, processId, processName,
						caseId, caseName, performer, owner, createDateAfter,
						createDateBefor, state, level, begin, length,isNeedItemDataMap);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 获取历史任务列表
	 * @param roleManager 角色管理器
	 * @param userId 用户id
	 * @param name 名称
	 * @param processId 流程id
	 * @param processName 流程name
	 * @param caseId 流程id
	 * @param caseName 流程name
	 * @param performer 执行者
	 * @param owner 
	 * @param createDateAfter 创建日排条件
	 * @param createDateBefor 创建日期条件
	 * @param state 状态条件
	 * @param level 优先级条件
	 * @param begin 起始条数
	 * @param length 返回条数
	 * @param isNeedItemDataMap 是否返回所有itemdata
	 * @return List
	 */
	public List getHisWorkItemList(RoleManager roleManager, String userId,
			String name, String processId, String processName, long caseId,
			String caseName, String performer, String owner,
			Date createDateAfter, Date createDateBefor, int state, int level,
			int begin, int length, boolean isNeedItemDataMap)
			throws BPMException {
		try {
			// Chooses the backend through getDao instead of the inline null check, with the same
			// result.
			return getDao().getHisWorkItemList(roleManager, userId, name, processId, processName, caseId, caseName, performer, owner, createDateAfter, createDateBefor, state, level, begin, length, isNeedItemDataMap);
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 获取历史的执行者
	 * @param caseId 流程Id
	 * @param activityId 活动Id
	 * @return performer
	 * @throws BPMException
	 */
	public String getLastPerformerOfActivity(long caseId,String activityId) throws BPMException{
		// There is no try block here, so nothing is converted to BPMException by this method.
		if (workitemDao == null) {
			WorkitemDataUtil data = new WorkitemDataUtil(database);
			return data.getLastPerformerOfActivity(caseId,activityId);
		}else{
			return workitemDao.getLastPerformerOfActivity(caseId,activityId);
		}
		
	}
	
	/**
	 * 获取任务列表
	 * @param roleManager 角色管理器
	 * @param userId 用户id
	 * @param name 名称
	 * @param processId 流程id
	 * @param processName 流程name
	 * @param caseId 流程id
	 * @param caseName 流程name
	 * @param activityId 活动id
	 * @param activityName 活动名称
	 * @param performer 执行者
	 * @param owner 
	 * @param createDateAfter 创建日排条件
	 * @param createDateBefor 创建日期条件
	 * @param state 状态条件
	 * @param level 优先级条件
	 * @param begin 起始条数
	 * @param length 返回条数
	 * @param isNeedItemDataMap 是否返回所有itemdata
	 * @return List
	 */
	public List getWorkItemList(RoleManager roleManager, String userId, 
			String name, String processId, String processName, long caseId, 
			String caseName,String activityId, String activityName, 
			String performer,String owner, Date createDateAfter,
			Date createDateBefor, int state, int level,
			int begin, int length, boolean isNeedItemDataMap)
			throws BPMException {
		// Same as the other filtered overload, with activity id and name added to the filters.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getWorkItemList(roleManager, userId, name, processId, processName,
						caseId, caseName, activityId, activityName,
						performer, owner, createDateAfter, createDateBefor,
						state, level, begin, length, isNeedItemDataMap);
			} else {
				return workitemDao.getWorkItemList(roleManager, userId, name, processId, processName,
						caseId, caseName, activityId, activityName,
						performer, owner, createDateAfter, createDateBefor,
						state, level, begin, length, isNeedItemDataMap);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 根据id获取获取任务
	 * @param itemId 任务id
	 * @return WorkitemInfo
	 */
	public WorkitemInfo getWorkItemById(long itemId) throws BPMException {
		try {
			// Returns the backend result as is, including a null for an id that is not found if
			// the backend returns one.
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getWorkItemById(itemId);
			} else {
				return workitemDao.getWorkItemById(itemId);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 根据itemId 查询工作项的activity id
	 * @param itemId
	 * @return
	 * @throws BPMException
	 */
	public String getActvityIdByWorkItemId(long itemId) throws BPMException{
		// As in getLastPerformerOfActivity, no wrapping of backend exceptions happens in this
		// method.
		if (workitemDao == null) {
			WorkitemDataUtil data = new WorkitemDataUtil(database);
			return data.getActvityIdByWorkItemId(itemId);
		} else {
			return workitemDao.getActvityIdByWorkItemId(itemId);
		}
	}
	
	/**
	 * 根据id获取获取任务
	 * @param itemId 任务id
	 * @return WorkitemInfo
	 */
	public WorkitemInfo getHistoryWorkItemById(long itemId) throws BPMException {
		try {
			// Reads from the history store, not the running one, although the returned type is the
			// same WorkitemInfo.
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getHistoryWorkItemById(itemId);
			} else {
				return workitemDao.getHistoryWorkItemById(itemId);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 根据id获取获取任务
	 * @param itemId 任务id
	 * @return WorkitemInfo
	 * @throws BPMException
	 */
	public WorkitemInfo getWorkItemInfoById(int itemId) throws BPMException {
		try {
			// Takes an int id, unlike getWorkItemById which takes a long.
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getWorkItemInfoById(itemId);
			} else {
				return workitemDao.getWorkItemInfoById(itemId);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 认领操作，设置performer,设置State为7
	 * @param userId 用户id
	 * @param item 工作项
	 * @throws BPMException
	 */
	public void claimWorkItem(String userId, WorkitemDAO item) throws BPMException {
		// Performer and state 7 are set on the caller's item before the write, so a failed update
		// still leaves the item changed in memory.
		item.setPerformer(userId);
		item.setState(7);
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			} else {
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 委托操作 将entruster设置到数据库
	 * @param entruster 委托人
	 * @param item 工作项
	 * @throws BPMException
	 */
	public void entrustWorkItem(String entruster,WorkitemDAO item) throws BPMException {
		// Only the entruster field is changed; state and performer stay as they were.
		item.setEntruster(entruster);
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			} else {
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
		
	}
	
	/**
	 * 清除执行者和委托人，并将状态设置成8
	 * @param userId 用户id
	 * @param item 工作项
	 * @throws BPMException
	 */
	public void returnWorkItem(String userId,WorkitemDAO item) throws BPMException {
		// Clears both performer and entruster and sets state 8; the userId argument is not read by
		// this method.
		item.setPerformer(null);
		item.setEntruster(null);
		item.setState(8);
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			} else {
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
		
	}
	
	/**
	 * 分配任务
	 * @param assigner 分配人
	 * @param performer 执行者
	 * @param item 工作项
	 * @throws BPMException
	 */
	public void assignWorkItem(String assigner,String performer, WorkitemDAO item) throws BPMException {
		// The assigner becomes the owner, any earlier entruster is cleared and the state becomes
		// 7, the same state claimWorkItem sets.
		item.setPerformer(performer);
		item.setOwner(assigner);
		item.setEntruster(null);
		item.setState(7);
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			} else {
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 审定操作将nextstatus设置到数据库,并将状态设置成Reviewing即5
	 * @param item
	 * @param statusId
	 * @param nextLinkId
	 * @throws BPMException
	 */
	public void saveNeedReviewWorkitem(WorkitemDAO item, String statusId, String nextLinkId) throws BPMException {
		//保存到数据库
		item.setNextStatus(statusId);
		// The next status and next link id are kept on the item so a later review can continue
		// from them.
		item.setState(5);
		item.setNextLinkId(nextLinkId);
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			}else{
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 保存工作项
	 * @param item
	 */
	public void saveWorkitem(WorkitemDAO item)throws BPMException {
		// Same write as updateItem and zcdbItem.
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			}else{
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 得到所有待审定的list
	 * @param userId 用户id
	 * @param begin 查询开始条数
	 * @param length 查询条数
	 * @return List
	 * @throws BPMException
	 */
	public List getReviewWorkItemList(RoleManager roleManager, String userId, int begin, int length) throws BPMException {
		try {
			// Delegates to the backend with the role manager so it can resolve which review items
			// the user may see.
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getReviewWorkItemList(roleManager, userId, begin, length);
			}
			else {
				return workitemDao.getReviewWorkItemList(roleManager, userId, begin, length);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
		
	}
	
	/**
	 * 审定任务
	 * @param item
	 * @throws BPMException
	 */
	public void reviewWorkItem(WorkitemDAO item)throws BPMException {
		// Marks the item reviewed: state 4, canDo 1 and canReview 0 are all set before the single
		// update.
		item.setState(4);
		item.setCanDo(1);
		item.setCanReview(0);
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(item);
			}else{
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 根据流程id取消工作项。
	 * @param engineDomain engine region
	 * @param caseId
	 * @throws BPMException
	 */
	public void cancelItemByCaseId(String engineDomain,Long caseId)throws BPMException {
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				List removelist= data.getItemsBycaseId(engineDomain,caseId);
				if(removelist.size()==0)
					return ;
			} else {
				List removelist= workitemDao.getItemsBycaseId(engineDomain,caseId);
				if(removelist.size()==0)
					return ;
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 取消更新工作项 并且写入历史
	 * @param item
	 * @throws BPMException
	 */
	public void cancelItem(WorkitemDAO item)throws BPMException {
		// Moves the running item to history with state 1, the cancel state also used by the other
		// cancel methods.
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.move2History(item, 1);
			}else{
				workitemDao.move2History(item, 1);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 取消历史的workitem 只需状态更新为Canel
	 * @param hItem
	 * @throws BPMException
	 */
	public void cancelItem(HistoryWorkitemDAO hItem)throws BPMException {
		// A history item is not moved anywhere; only its state is set to 1 and the row updated.
		hItem.setState(1);
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.update(hItem);
			}else{
				workitemDao.update(hItem);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * Loads the history item by id, sets state 1 and writes it back in one call, for callers that
	 * hold only the id.
	 */
	public void cancelHistoryItemById(long hItemId) throws BPMException{
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				HistoryWorkitemDAO hItem = data.getHistoryWorkItemById(hItemId);
				hItem.setState(1);
				data.update(hItem);
			}else{
				HistoryWorkitemDAO hItem = workitemDao.getHistoryWorkItemById(hItemId);
				hItem.setState(1);
				workitemDao.update(hItem);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 获取任务列表
	 * @param roleManager 角色管理器
	 * @param userId 用户id
	 * @param begin 查询开始条数
	 * @param length 获取条数
	 * @return List
	 * @throws BPMException
	 */
	public List getWorkItemList(RoleManager roleManager, String userId, int begin, int length) throws BPMException{
		// Paged task list without extra filters, passed through to the backend.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getWorkItemList(roleManager, userId, begin, length);
			}
			else {
				return workitemDao.getWorkItemList(roleManager, userId, begin, length);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	
	/**
	 * 获取历史任务列表
	 * @param roleManager 角色管理器
	 * @param userId 用户id
	 * @param caseId 流程id
	 * @param activities 活动列表
	 * @return List
	 * @throws BPMException
	 */
	public List getHistoryWorkItemList(RoleManager roleManager, String userId,long caseId,List<BPMHumenActivity> activities) throws BPMException{
		// Pass-through query of the history store limited to one case and the given activities.
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getHistoryWorkItemList(roleManager, userId, caseId, activities);
			}
			else {
				return workitemDao.getHistoryWorkItemList(roleManager, userId, caseId, activities);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	private void addItemToList(List list, WorkitemDAO item) {
		if(list == null) list = new ArrayList();
		list.add(item);
	}
  
	private WorkitemDAO createItemToList(List list, WorkitemDAO item) {
		if(list == null) list = new ArrayList();
		WorkitemDAO workitem = (WorkitemDAO)item.clone();
		list.add(workitem);
		return workitem;
	}

	/**
	 * Returns every running item sharing the batch number, as reported by the backend.
	 */
	public List getWorkItemByBatch(long batch) throws BPMException {
		try {
			if(workitemDao == null){
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getWorkItemListByBatch(batch);
			}else{
				return workitemDao.getWorkItemListByBatch(batch);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}


	
	/**
	 * Counts running items with the given batch number without loading them.
	 */
	public int getWorkItemNumberByBatch(long batch) throws BPMException {
		try {
			if(workitemDao == null){
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getWorkItemNumberByBatch(batch);
			}else{
				return workitemDao.getWorkItemNumberByBatch(batch);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * Removes all work for one activity of a case: running items are read, then deleted; history
	 * items of the same case and activity are read, then deleted when there are any; the return
	 * holds the running items followed by the history items.
	 */
	public List cancelItemByActivity(String engineDomain,RoleManager roleManager,long caseId,BPMHumenActivity activity) throws BPMException {
		String activityId=activity.getId();
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				// The running items are loaded before the delete below, so the returned list still
				// holds them after their rows are gone.
				List removelist= data.getItemsByCaseIdActivityId(engineDomain,caseId,activity.getId());
				data.removeItemsByCaseIdActivityId(engineDomain,caseId,activityId);
				List retList = new ArrayList(removelist);
				WorkItemManager wim = null;
				try {
					// The manager is looked up under a fixed name; a lookup failure is only logged
					// here and wim stays null.
					wim = WAPIFactory.getWorkItemManager("Task_1");
				} catch (BPMException e) {
					log.error("",e);
				}
				// Filters the history query by caseId and activityId only, with the item data map
				// requested.
				List<HistoryWorkitemDAO> historyItems = wim.getHistoryWorkitemList(null, null, null, null, null, null, caseId, null, null, activityId, null, null, 0, -1, -1, true);
				// 同时删除该活动的历史工作项，并一并返回
				if(historyItems != null && historyItems.size() != 0) {
					// History rows are deleted only when the query found at least one, and the
					// same objects are appended to the result.
					data.removeHisrotyItemsByCaseIdActivityId(engineDomain, caseId, activityId);
					retList.addAll(historyItems);
				}
				return retList;
			}else{
				List removelist= workitemDao.getItemsByCaseIdActivityId(engineDomain,caseId,activity.getId());
				workitemDao.removeItemsByCaseIdActivityId(engineDomain,caseId,activityId);
				List retList = new ArrayList(removelist);
				WorkItemManager wim = null;
				try {
					// DAO path: same lookup and logging as above.
					wim = WAPIFactory.getWorkItemManager("Task_1");
				} catch (BPMException e) {
					log.error("",e);
				}
				List<HistoryWorkitemDAO> historyItems = wim.getHistoryWorkitemList(null, null, null, null, null, null, caseId, null, null, activityId, null, null, 0, -1, -1, true);
				// 同时删除该活动的历史工作项，并一并返回
				if(historyItems != null && historyItems.size() != 0) {
					// Same conditional delete and append as the WorkitemDataUtil path.
					workitemDao.removeHisrotyItemsByCaseIdActivityId(engineDomain, caseId, activityId);
					retList.addAll(historyItems);
				}
				return retList;
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * Cancels a list of running items: each one is logged through Recorder, copied to history with
	 * state 1 and the current time, then the running rows are deleted and the copies inserted.
	 */
	public void canceItems(List workitems) throws BPMException {
		// A null or empty list returns at once, which also guarantees workitems.get(0) below
		// exists.
		if(workitems == null || workitems.isEmpty()){
			return;
		}
		List<HistoryWorkitemDAO> hdaos = new ArrayList<HistoryWorkitemDAO>();
		HistoryWorkitemDAO hdao;
		WorkitemDAO cancelWorkitem;
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				for(int i = 0; i < workitems.size();i++){
					cancelWorkitem = (WorkitemDAO)workitems.get(i);
					Recorder.cancelItem("",cancelWorkitem);
					hdao = (HistoryWorkitemDAO)data.newDAOInstance(HistoryWorkitemDAO.className);
					cancelWorkitem.clone2(hdao);
					hdao.setState(1);
					// Each history copy gets its own update time taken inside the loop.
					hdao.setUpdateDate(new Date());
					hdaos.add(hdao);
				}
				// Deletion here goes by the batch of the first item, so every running item of that
				// batch is removed, including any not in the list; items of other batches in the
				// list get history copies but keep their running rows.
				data.removeWorkitemByBatchId(((WorkitemDAO)workitems.get(0)).getBatch());
				data.addHistoryItems(hdaos);
			}else{
				for(int i = 0; i < workitems.size();i++){
					cancelWorkitem = (WorkitemDAO)workitems.get(i);
					Recorder.cancelItem("",cancelWorkitem);
					hdao = new HistoryWorkitemDAO();
					cancelWorkitem.clone2(hdao);
					hdao.setState(1);
					hdao.setUpdateDate(new Date());
					hdaos.add(hdao);
				}
				// The DAO path deletes exactly the listed items instead of a whole batch.
				workitemDao.removeWorkitems(workitems);
				workitemDao.addHistoryItems(hdaos);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * Pass-through of the public-task filters and paging to the backend.
	 */
	public List getPublicWorkItemList(RoleManager roleManager, String userId,
			String processId, String processName, long caseId, String caseName,
			Date createDateAfter, Date createDateBefor, int begin, int length)
			throws BPMException {
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getPublicWorkItemList(roleManager, userId, processId, processName,caseId, caseName, createDateAfter, createDateBefor, begin, length);
			} else {
				return workitemDao.getPublicWorkItemList(roleManager, userId, processId, processName,caseId, caseName, createDateAfter, createDateBefor, begin, length);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	public List getDelegateWorkItemList(RoleManager roleManager,
			String userId, int begin, int length) throws BPMException {
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				// Both branches return the backend's delegate list for the user with the given
				// paging.
				return data.getDelegateWorkItemList(roleManager, userId, begin, length);
			} else {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return workitemDao.getDelegateWorkItemList(roleManager, userId, begin, length);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	/**
	 * 挂起流程时改变状态
	 * @param caseId 流程id
	 * @throws BPMException
	 */
	public List suspendItemByCase(String engineDomain,long caseId,boolean isSuspend) throws BPMException{
		// Suspends (isSuspend true) or resumes every running item of a case and returns the items
		// after the change; an empty list is returned unchanged.
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				List caseItems= data.getItemsBycaseId(engineDomain,caseId);
				if(caseItems.size()==0){
					return caseItems;
				}
				for(int i=0;i<caseItems.size();i++){
					WorkitemDAO item =(WorkitemDAO)caseItems.get(i);
					// Recorder runs before the state changes, so it still sees the state the item
					// had before suspend or resume.
					Recorder.suspendItem(null, isSuspend,item);
					if(isSuspend){
						// The current state is saved first so resume can restore it; for example
						// state 7 becomes oldState 7 and state 6, and resuming sets state back to
						// 7.
						item.setOldState(item.getState());
						item.setState(6);
					}else{
						// Resume copies oldState back but does not touch canDo, unlike
						// resumeItemByCaseId.
						item.setState(item.getOldState());
					}
					data.update(item);
				}
				return caseItems;
			} else {
				List caseItems= workitemDao.getItemsBycaseId(engineDomain,caseId);
				if(caseItems.size()==0){
					return caseItems;
				}
				for(int i=0;i<caseItems.size();i++){
					WorkitemDAO item=(WorkitemDAO)caseItems.get(i);
					Recorder.suspendItem(null, isSuspend,item);
					if(isSuspend){
						item.setOldState(item.getState());
						item.setState(6);
					}else{
						item.setState(item.getOldState());
					}
					workitemDao.update(item);
				}
				
				return caseItems;
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	/**
	 * Single-item version of the suspend or resume step; it makes no Recorder call, unlike
	 * suspendItemByCase.
	 */
	public void suspendItem(WorkitemDAO item,boolean isSuspend) throws BPMException{
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				if(isSuspend){
					item.setOldState(item.getState());
					item.setState(6);
				}else{
					item.setState(item.getOldState());
				}
				data.update(item);
			} else {
				if(isSuspend){
					item.setOldState(item.getState());
					item.setState(6);
				}else{
					item.setState(item.getOldState());
				}
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	/**
	 * 终止流程时删除工作项
	 * @param caseId 流程id
	 * @return null
	 * @throws BPMException
	 */
	public List cancelItemByCase(String engineDomain,long caseId) throws BPMException{
		// Deletes all running items of the case without making history copies and always returns
		// null; engineDomain is not used.
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				data.removeWorkitemByCaseId(caseId);
			} else {
				workitemDao.removeWorkitemByCaseId(caseId);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
		return null;
	}

	/**
	 * 更换流程时进行处理
	 * @param theCase 原先case
	 * @param process 更换的process
	 * @throws BPMException
	 */
	public List replaceItemProcess(String engineDomain,BPMCase theCase,BPMProcess process)throws BPMException{
		// Points every running item of the case at the new process by copying its id, index and
		// name, one update per item, and returns the updated items.
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				List list= data.getItemsBycaseId(engineDomain,theCase.getId());
				// An empty list is returned as is, with no update issued.
				if(list.size()==0){
					return list;
				}
				for(int i=0;i<list.size();i++){
					WorkitemDAO item=(WorkitemDAO)list.get(i);
					item.setProcessId(process.getId());
					item.setProcessIndex(process.getIndex());
					item.setProcessName(process.getName());
					data.update(item);
				}
				return list;
			} else {
				List list= workitemDao.getItemsBycaseId(engineDomain,theCase.getId());
				if(list.size()==0){
					return list;
				}
				for(int i=0;i<list.size();i++){
					WorkitemDAO item=(WorkitemDAO)list.get(i);
					item.setProcessId(process.getId());
					item.setProcessIndex(process.getIndex());
					item.setProcessName(process.getName());
					workitemDao.update(item);
				}
				return list;
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	
	/**
	 * Pass-through query of the history store with finisher, activity, finish-date and state
	 * filters.
	 */
	public List getHistoryWorkitemList(RoleManager roleManager, String userId,
			String performer, String finisher, String owner,
			String processId, String processName, long caseId, String caseName,
			String activityName,String activityId, Date finishDataAfter, 
			Date finishDateBefor, int state, int begin, int length, boolean isNeedItemDataMap)
			throws BPMException {
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				return data.getHistoryWorkitemList(roleManager, userId, performer, finisher, owner, processId, processName, caseId, caseName, activityName,activityId, finishDataAfter, finishDateBefor, state, begin, length, isNeedItemDataMap);
			} else {
				return workitemDao.getHistoryWorkitemList(roleManager, userId, performer, finisher, owner, processId, processName, caseId, caseName, activityName,activityId, finishDataAfter, finishDateBefor, state, begin, length, isNeedItemDataMap);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * Same filters as getHistoryWorkitemList but sent to the backend's getHisHistoryWorkitemList
	 * through getDao.
	 */
	public List getHisHistoryWorkitemList(RoleManager roleManager,
			String userId, String performer, String finisher, String owner,
			String processId, String processName, long caseId,
			String caseName, String activityName, String activityId,
			Date finishDataAfter, Date finishDateBefor, int state, int begin,
			int length, boolean isNeedItemDataMap) throws BPMException {
		try {
			return 
					getDao().getHisHistoryWorkitemList(roleManager, userId, performer, finisher, owner, processId, processName, caseId, caseName, activityName, activityId, finishDataAfter, finishDateBefor, state, begin, length, isNeedItemDataMap);
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	
	/**
	 * Replaces only the user fields passed as non-null; null means keep the current value, so this
	 * method cannot clear a field.
	 */
	public void replaceUser(WorkitemDAO item, String performer, String owner,
			String entruster, String delegater) throws BPMException {
		try {
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				if(performer!=null){
					item.setPerformer(performer);
				}
				if(owner!=null){
					item.setOwner(owner);
				}
				if(entruster!=null){
					item.setEntruster(entruster);
				}
				if(delegater!=null){
					item.setDelegater(delegater);
				}
				data.update(item);
			}else{
				if(performer!=null){
					item.setPerformer(performer);
				}
				if(owner!=null){
					item.setOwner(owner);
				}
				if(entruster!=null){
					item.setEntruster(entruster);
				}
				if(delegater!=null){
					item.setDelegater(delegater);
				}
				workitemDao.update(item);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * Deletes all running items of the case without writing history.
	 */
	public void removeWorkitem(long caseId) throws BPMException {
		try {
			getDao().removeWorkitemByCaseId(caseId);
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	/**
	 * Deletes all history items of the case; running items are left alone.
	 */
	public void removeHistoryWorkitem(long caseId) throws BPMException{
		try {
			getDao().removeHistoryWorkitemByCaseId(caseId);
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * Cancels the listed items except the one whose id matches workitem; only the items actually
	 * cancelled are deleted and copied to history.
	 */
	public void canceItems(List workitems,WorkitemDAO workitem) throws BPMException {
		// A null or empty list returns before any backend is created.
		if(workitems == null || workitems.isEmpty()){
			return;
		}
		List<HistoryWorkitemDAO> hdaos = new ArrayList<HistoryWorkitemDAO>();
		HistoryWorkitemDAO hdao;
		WorkitemDAO cancelWorkitem;
		try{
			if (workitemDao == null) {
				WorkitemDataUtil data = new WorkitemDataUtil(database);
				List<WorkitemDAO> removedList = new ArrayList<WorkitemDAO>();
				for(int i = 0; i < workitems.size();i++){
					// An entry is skipped when it is null, when workitem is null, or when its id
					// equals workitem's; for example ids 10, 11, 12 with workitem id 11 cancel
					// only 10 and 12, and a null workitem cancels none.
					cancelWorkitem = (WorkitemDAO)workitems.get(i);
					// 只取消与给定工作项不同的工作项
					if(!(cancelWorkitem != null && workitem != null && workitem.getId().longValue() != cancelWorkitem.getId().longValue())) continue;
					Recorder.cancelItem("",cancelWorkitem);
					hdao = (HistoryWorkitemDAO)data.newDAOInstance(HistoryWorkitemDAO.className);
					cancelWorkitem.clone2(hdao);
					hdao.setState(1);
					hdao.setUpdateDate(new Date());
					hdaos.add(hdao);
					removedList.add(cancelWorkitem);
				}
				// Only the collected items are deleted here, not the whole batch as in the
				// single-argument canceItems.
				data.removeWorkitems(removedList);
				data.addHistoryItems(hdaos);
			}else{
				List<WorkitemDAO> removedList = new ArrayList<WorkitemDAO>();
				for(int i = 0; i < workitems.size();i++){
					cancelWorkitem = (WorkitemDAO)workitems.get(i);
					// 只取消与给定工作项不同的工作项
					if(!(cancelWorkitem != null && workitem != null && workitem.getId().longValue() != cancelWorkitem.getId().longValue())) continue;
					Recorder.cancelItem("",cancelWorkitem);
					hdao = new HistoryWorkitemDAO();
					cancelWorkitem.clone2(hdao);
					hdao.setState(1);
					hdao.setUpdateDate(new Date());
					hdaos.add(hdao);
					removedList.add(cancelWorkitem);
				}
				// DAO path: same deletion of the collected items followed by the history insert.
				workitemDao.removeWorkitems(removedList);
				workitemDao.addHistoryItems(hdaos);
			}
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}
	/**
	 * Caller supplies both lists ready made: no Recorder call, no state change and no copying
	 * happens here, only delete then insert.
	 */
	public void canceItems(List<WorkitemDAO> workitems,List<HistoryWorkitemDAO> hdaos) throws BPMException {
		try{
			IWorkitemDao dao = getDao();
			dao.removeWorkitems(workitems);
			dao.addHistoryItems(hdaos);
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * Wraps the single item in a list so the bulk insert method can be reused.
	 */
	public void addHistoryWorkItem(HistoryWorkitemDAO item) throws BPMException {
		try {
			List<HistoryWorkitemDAO> hdaos = new ArrayList<HistoryWorkitemDAO>();
			hdaos.add(item);
			getDao().addHistoryItems(hdaos);
		} catch (DatabaseException e) {
			throw new BPMException(e);
		}
	}

	/**
	 * 将历史工作项以状态7移回运行中的工作项
	 * @param item
	 * @throws BPMException 
	 */
	public void unfinishItem(HistoryWorkitemDAO item) throws BPMException {
		try {
			// Moves the history item back to the running store with state 7; any Exception, not
			// only DatabaseException, is wrapped.
			getDao().move2Run(item, 7);
		} catch (Exception e) {
			throw new BPMException(e);
		}
	}

}
