/*
 * Listener that starts child cases when a sub-process activity becomes ready, and completes that
 * activity once its children end. onActivityReady runs each child on the child domain's engine and
 * logs it. For each child not already finished, it stores a parent-child link record in the pool
 * under a "domain%_&caseId" key and adds a SubCaseInfo to the parent case. onCaseFinish rebuilds
 * the same key from the finishing child, removes the link and takes the return data. It then
 * either saves that data into the parent or, once no sibling is running and the activity is still
 * ready, finishes the activity. Suspend and resume are passed on to the listed children, and the
 * remaining callbacks return true.
 */
package net.brirozo.bpm.engine.execute;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.database.PersistenceObjectPool;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.engine.api.ExecuteListener;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.log.BPMCaseDetailLog;
import net.brirozo.bpm.engine.log.BPMCaseLog;
import net.brirozo.bpm.engine.wapi.CaseDetailLog;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.ProcessEngine;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

/**
 * 
 *  执行子流程的类
 * 
 */
public class ExecuteSubProcess implements ExecuteListener 
{
	/**
	 * Cache of parent-child link records. It is set only by the constructor that takes a database
	 * name, and database is used when a record must be deleted outside the cache.
	 */
	private PersistenceObjectPool pool;
	
	private String database;
	
	public ExecuteSubProcess()
	{}
	
	public ExecuteSubProcess(String database)
	{
		pool =new PersistenceObjectPool(database);
		this.database =database;
	}
	/**
	 * 当子流程活动到达后需要完成几个事情
	 * 
	 * 1.启动相应数目的子流程
	 * 2.记录下子流程对应的ID
	 * 3.将子流程对应的ID与当前流程建立关系。
	 */
	@Override
	public boolean onActivityReady(String domain, BPMProcess process,
			BPMCase theCase, BPMActivity activity) throws BPMException {
		//只处理子流程活动
		if(activity.getBPMObjectType() != ObjectName.BPMSubProcess)
			return true;
		
		//强转为子流程活动类型
		BPMSubProcess subProcess =(BPMSubProcess)activity;
		// The configured count is checked even when the real count comes from a variable, so a
		// configured count below 1 returns false before any child starts.
		if(subProcess.getSubCaseNum() <1)
			return false;
		String childdomain =subProcess.getDomain();//子流程所在引擎的domain
		if(childdomain ==null || childdomain.equals(""))//如果没有定义 则继承当前的引擎domain
			childdomain =domain;
		/**
		 * 获取用户ID
		 */
		String startUser =subProcess.getStartUser();
		if(startUser ==null ||startUser.equals(""))//如果没有配置 则从案例中获取
			startUser =theCase.getStartUser();
		// The engine for the child's domain is used, which defaults to the parent's own domain
		// when none is configured.
		ProcessEngineImpl engine =(ProcessEngineImpl)WAPIFactory.getProcessEngine(childdomain);//根据domain获取流程引擎
		if(engine == null)
		{
			throw new BPMException("SYSTEM_ERROR",new Object[]{
					"子流程引擎[" + childdomain + "]不存在!"});
		}
		
		String SubCaseName =theCase.getName();//子案例名称
		int subCaseNum =getSubCaseNum(domain,process,theCase,subProcess);//子案例数目
		
		int finishedNum =0;
		for(int i=0;i<subCaseNum;i++)//每个子案例
		{
			// The input map is requested anew for each child before the four bookkeeping keys are
			// added; InitCaseData copies those keys into the child case's data map.
			Map dataMap = subProcess.getInputDataMap(theCase.getDataMap(), theCase.getNodeDataMap(activity.getId()));
			if(dataMap ==null)
				dataMap =new HashMap();
			
			dataMap.put("_parentCaseId", theCase.getId());//将父案例ID放置到子案例数据域中
			dataMap.put("_subCaseIndex",new Integer(i));//子案例序号放置到子案例数据域中
			dataMap.put("_subCaseNumber", new Integer(subCaseNum));//子案例数目放置到子案例数据域中
			dataMap.put("appName", theCase.getData("appName"));//父案例的应用放置到子案例数据域中
			//利用引擎 创建子案例
			long subCaseId =engine.runCase(startUser, subProcess.getSubProcessId(), SubCaseName, dataMap, subProcess.getStartStatusId(),null,true);
			// A RUN detail entry recording the child's domain and id under this activity is added
			// only when the parent has a last case log.
			BPMCaseLog caseLog =(BPMCaseLog)theCase.getLastCaseLog();
			if(caseLog !=null)
			{
				BPMCaseDetailLog detailLog =new BPMCaseDetailLog(activity.getId(),CaseDetailLog.STATE_RUN);
				detailLog.setAttri_1(childdomain);
				detailLog.setAttri_2(String.valueOf(subCaseId));
				caseLog.addDetailLog(detailLog);
			}
			CaseInfo caseinfo =engine.getCaseInfo(startUser, subCaseId);
			// A child with no case info counts as neither finished nor running, so it keeps
			// finishedNum below subCaseNum and the method returns true.
			if(caseinfo ==null)//引擎没有启动子案例(runCase返回0)
				continue;
			if(caseinfo.getState() ==CaseInfo.STATE_FINISHED)
			{
				finishedNum++;
			}
			else
			{
				// The link record is built with the child engine's database. A pool failure
				// becomes DATABASE_ERROR, and children started before it keep running.
				SubProcessDAO dao =new SubProcessDAO(engine.getDatabase());
				dao.setChildcase(subCaseId);
				dao.setCreatedate(new Date());
				dao.setChilddomain(childdomain);
				String Key =getKey(childdomain,subCaseId);//由子案例id和ｄｏｍａｉｎ作为ｋｅｙ
				dao.setId(Key);
				dao.setParentcase(theCase.getId());
				dao.setParentdomain(domain);
				dao.setActivityId(activity.getId());
				
				try {
					pool.add(Key,dao);
				} catch (DatabaseException e) {
					throw new BPMException("DATABASE_ERROR");
				}
				
				SubCaseInfo subcase =new SubCaseInfo();
				subcase.activityId =activity.getId();
				subcase.caseId =subCaseId;
				subcase.domain =childdomain;
				theCase.addSubCase(subcase);
			}
		}
		// Example: 3 children, 1 finished at once and 2 still running, gives two link records and
		// true. If all 3 finished at once, it returns false and no record is kept.
		if(finishedNum ==subCaseNum)
			return false;
		return true;
	}


	/**
	 * Same steps as the overload above, except that the isSendMessage flag is also put into each
	 * child's input map.
	 */
	@Override
	public boolean onActivityReady(String domain, BPMProcess process,
			BPMCase theCase, BPMActivity activity, Boolean isSendMessage)
			throws BPMException {
		if (activity.getBPMObjectType() != ObjectName.BPMSubProcess)
			return true;
		BPMSubProcess subProcess = (BPMSubProcess) activity;
		if (subProcess.getSubCaseNum() < 1)
			return false;
		String childdomain = subProcess.getDomain();
		if (childdomain == null || childdomain.equals(""))
			childdomain = domain;
		String startUser = subProcess.getStartUser();
		if (startUser == null || startUser.equals(""))
			startUser = theCase.getStartUser();
		ProcessEngineImpl engine = (ProcessEngineImpl) WAPIFactory
				.getProcessEngine(childdomain);
		if (engine == null) {
			throw new BPMException("SYSTEM_ERROR",
					new Object[] { "子流程引擎[" + childdomain + "]不存在!" });
		}
		String SubCaseName = theCase.getName();
		int subCaseNum = getSubCaseNum(domain, process, theCase, subProcess);

		int finishedNum = 0;
		for (int i = 0; i < subCaseNum; i++) {
			Map dataMap = subProcess.getInputDataMap(theCase.getDataMap(),
					theCase.getNodeDataMap(activity.getId()));
			if (dataMap == null)
				dataMap = new HashMap();

			dataMap.put("_parentCaseId", theCase.getId());
			dataMap.put("_subCaseIndex", new Integer(i));
			dataMap.put("_subCaseNumber", new Integer(subCaseNum));
			dataMap.put("appName", theCase.getData("appName"));
			dataMap.put("isSendMessage", isSendMessage);

			long subCaseId = engine.runCase(startUser, subProcess
					.getSubProcessId(), SubCaseName, dataMap, subProcess
					.getStartStatusId(), null,true);
			BPMCaseLog caseLog = (BPMCaseLog) theCase.getLastCaseLog();
			if (caseLog != null) {
				BPMCaseDetailLog detailLog = new BPMCaseDetailLog(activity
						.getId(), CaseDetailLog.STATE_RUN);
				detailLog.setAttri_1(childdomain);
				detailLog.setAttri_2(String.valueOf(subCaseId));
				caseLog.addDetailLog(detailLog);
			}
			CaseInfo caseinfo = engine.getCaseInfo(startUser, subCaseId);
			if (caseinfo == null)
				continue;
			if (caseinfo.getState() == CaseInfo.STATE_FINISHED) {
				finishedNum++;
			} else {
				SubProcessDAO dao = new SubProcessDAO(engine.getDatabase());
				dao.setChildcase(subCaseId);
				dao.setCreatedate(new Date());
				dao.setChilddomain(childdomain);
				String Key = getKey(childdomain, subCaseId);
				dao.setId(Key);
				dao.setParentcase(theCase.getId());
				dao.setParentdomain(domain);
				dao.setActivityId(activity.getId());
				try {
					pool.add(Key, dao);
				} catch (DatabaseException e) {
					throw new BPMException("DATABASE_ERROR");
				}
				SubCaseInfo subcase = new SubCaseInfo();
				subcase.activityId = activity.getId();
				subcase.caseId = subCaseId;
				subcase.domain = childdomain;
				theCase.addSubCase(subcase);
			}
		}
		if (finishedNum == subCaseNum)
			return false;
		return true;
	}

	/**
	 * A variable count is evaluated through ActionRunner; otherwise the fixed configured count is
	 * used.
	 */
	private int getSubCaseNum(String domain,BPMProcess process,BPMCase theCase,BPMSubProcess subProcess) throws BPMException
	{
		if(subProcess.isSubCaseNumIsVar())
		{
			return ActionRunner.getSubCaseNumValue(domain, theCase, subProcess, process);
		}
		else
			return subProcess.getSubCaseNum();
	}
	
	//由子案例id和ｄｏｍａｉｎ作为ｋｅｙ
	private String getKey(String childdomain,long subCaseId)
	{
		// Example: domain "d1" and id 42 give "d1%_&42"; a null domain becomes "null".
		// onCaseFinish rebuilds the key from the child's own domain and id, so both sides must
		// format it identically.
		StringBuffer buffer =new StringBuffer(String.valueOf(childdomain));
		buffer.append("%_&").append(new Long(subCaseId).toString());
		return buffer.toString();
		
	}
	
	@Override
	public boolean onActivityRemove(String domain, BPMProcess process,
			BPMCase theCase, BPMActivity activity) throws BPMException {
		return true;
	}

	/**
	 * 该字段未使用
	 */
	private static Integer threadCounterLock =new Integer(0);
	/**
	 * 当案例完成时
	 * 
	 * 如果是子流程活动启动的子案例:
	 * 1.按子案例到达的结束状态取得返回数据
	 * 2.删除子案例与父案例的对应关系，从父案例中去掉该子案例
	 * 3.父案例中该活动启动的子案例都已结束时，带着返回数据完成该活动，父案例继续流转；
	 *   否则先将返回数据放到父案例中
	 */
	@Override
	public boolean onCaseFinish(String domain, BPMProcess process,
			BPMCase theCase) throws BPMException 
	{
		// Only cases whose getSubProcess() is 1 are treated as children.
		if(theCase.getSubProcess() !=1)
			return true;
		String Key =getKey(domain,theCase.getId());
		SubProcessDAO dao;
		try {
			dao =(SubProcessDAO)pool.get(Key, SubProcessDAO.class, domain);
			if(dao ==null)//会话流程或者启动时就已结束的子案例没有对应关系
				return true;
			// When the record was not in the cache, it is deleted through this listener's database
			// name instead.
			if(pool.remove(Key) ==null)
			{//不在缓存中的对应关系直接从数据库中删除
				dao.setDatabase(database);
				dao.delete();
			}
		} catch (DatabaseException e) {
			throw new BPMException("DATABASE_ERROR");
		}
		ProcessEngineImpl engine =(ProcessEngineImpl)WAPIFactory.getProcessEngine(dao.getParentdomain());
		if(engine == null)
		{
			throw new BPMException("SYSTEM_ERROR",new Object[]{
					"父流程引擎[" + dao.getParentdomain() + "]不存在!"});
		}
		// A missing parent, process or matching sub-process activity ends here with true, and the
		// child's return data is not applied anywhere.
		BPMCase parentCase =engine.getCaseManager().getCase(new Long(dao.getParentcase()));
		if(parentCase ==null)//父案例已经结束或者取消
			return true;
		BPMProcess parentProcess =engine.getProcess(parentCase.getProcessIndex());
		if(parentProcess ==null)
			return true;
		BPMActivity activity =parentProcess.getActivityById(dao.getActivityId());
		if(activity ==null || activity.getBPMObjectType() != ObjectName.BPMSubProcess)
			return true;
		BPMSubProcess subProcess =(BPMSubProcess)activity;
		// The return data depends on the status at which the child ended.
		Map returnMap =subProcess.getReturnDataMap(theCase.getDataMap(), theCase.getEndStatusId());
		
		//去掉已结束的子案例，统计该活动还没有结束的子案例
		int runningNum =0;
		List list =parentCase.getSubCaseList();
		// The list is walked backwards so that removing index i does not shift entries not yet
		// visited. Matching uses both id and domain. Example: [B act1, C act1], B finishes, so B
		// is removed and runningNum is 1, which makes the parent wait.
		for(int i=list.size()-1;i>=0;i--)
		{
			SubCaseInfo subcase =(SubCaseInfo)list.get(i);
			if(subcase.caseId ==theCase.getId() && domain.equals(subcase.domain))
				list.remove(i);
			else if(activity.getId().equals(subcase.activityId))
				runningNum++;
		}
		boolean isReady =false;
		List readyList =parentCase.getReadyActivityList();
		for(int i=0;i<readyList.size();i++)
		{
			if(((ReadyNode)readyList.get(i)).getId().equals(activity.getId()))
				isReady =true;
		}
		// Passing true for null-tolerance lets partial return data be stored without raising
		// NEED_INPUT_DATA.
		if(runningNum >0 || !isReady || parentCase.getState() !=CaseInfo.STATE_RUNNING)
		{//还要等待其他子案例，或者活动已不在准备态：只保存返回数据
			DataManager.setCaseData(parentCase, parentProcess, subProcess, returnMap, true);
			engine.updateCase(parentCase);
			return true;
		}
		// The parent is updated with its shortened sub-case list before the activity is finished
		// as "admin" with the return data.
		engine.updateCase(parentCase);
		//所有子案例都已结束，完成子流程活动
		engine.finishActivity("admin", new Long(parentCase.getId()), activity.getId(), null, null, returnMap, null);
		return true;
	}

	/**
	 * Cancelling a case, replacing its process and moving an activity back are accepted with no
	 * action.
	 */
	@Override
	public boolean onCaseCancel(String domain, BPMProcess process, BPMCase theCase)throws BPMException 
	{
		return true;
	}

	@Override
	public boolean onCaseResume(String domain, BPMProcess process, BPMCase theCase)
			throws BPMException 
	{
		// Runs only when the parent has started children; each listed child is looked up on its
		// own domain's engine and passed false to lift its suspension.
		if(theCase.getStartSubProcessNum() >0)
		{
			List list =theCase.getSubCaseList();
			if(list !=null)
			{
				for(int i=0;i<list.size();i++)
				{
					SubCaseInfo subCase =(SubCaseInfo)list.get(i);
					ProcessEngine engine =WAPIFactory.getProcessEngine(subCase.domain);
					engine.suspendCase("admin",subCase.caseId, false);
				}
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onCaseSuspend(String domain, BPMProcess process,
			BPMCase theCase) throws BPMException 
	{
		// Mirrors resume, passing true to suspend every listed child as "admin".
		if(theCase.getStartSubProcessNum() >0)
		{
			List list =theCase.getSubCaseList();
			if(list !=null)
			{
				for(int i=0;i<list.size();i++)
				{
					SubCaseInfo subCase =(SubCaseInfo)list.get(i);
					ProcessEngine engine =WAPIFactory.getProcessEngine(subCase.domain);
					engine.suspendCase("admin",subCase.caseId, true);
				}
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onCaseReplaceProcess(String domain, BPMProcess process,BPMCase theCase) throws BPMException
	{
		return true;
	}


	@Override
	public boolean onActivityBackReady(String engineDomain, BPMProcess process,
			BPMCase theCase, BPMActivity activity, boolean isSendMessage,
			boolean isUseAdditionUserIds) throws BPMException 
	{
		return true;
	}
}
