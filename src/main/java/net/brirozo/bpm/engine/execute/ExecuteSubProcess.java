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
import net.brirozo.bpm.engine.api.ExecuteListener;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.log.BPMCaseDetailLog;
import net.brirozo.bpm.engine.log.BPMCaseLog;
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
	private PersistenceObjectPool pool;
	
	public ExecuteSubProcess()
	{}
	
	public ExecuteSubProcess(String database)
	{
		pool =new PersistenceObjectPool(database);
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
		if(activity.getBPMObjectType() != 12)
			return true;
		
		//强转为子流程活动类型
		BPMSubProcess subProcess =(BPMSubProcess)activity;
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
			Map dataMap = subProcess.getInputDataMap(theCase.getDataMap(), theCase.getNodeDataMap(activity.getId()));
			if(dataMap ==null)
				dataMap =new HashMap();
			
			dataMap.put("_parentCaseId", theCase.getId());//将父案例ID放置到子案例数据域中
			dataMap.put("_subCaseIndex",new Integer(i));//子案例序号放置到子案例数据域中
			dataMap.put("_subCaseNumber", new Integer(subCaseNum));//子案例数目放置到子案例数据域中
			//利用引擎 创建子案例
			long subCaseId =engine.runCase(startUser, subProcess.getSubProcessId(), SubCaseName, dataMap, subProcess.getStartStatusId(),null,true);
			BPMCaseLog caseLog =(BPMCaseLog)theCase.getLastCaseLog();
			if(caseLog !=null)
			{
				BPMCaseDetailLog detailLog =new BPMCaseDetailLog(activity.getId(),5);
				detailLog.setAttri_1(childdomain);
				detailLog.setAttri_2(String.valueOf(subCaseId));
				caseLog.addDetailLog(detailLog);
			}
			CaseInfo caseinfo =engine.getCaseInfo(startUser, subCaseId);
			if(caseinfo.getState() ==3)
			{
				finishedNum++;
			}
			else
			{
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
		if(finishedNum ==subCaseNum)
			return false;
		return true;
	}


	@Override
	public boolean onActivityReady(String domain, BPMProcess process,
			BPMCase theCase, BPMActivity activity, Boolean isSendMessage)
			throws BPMException {
		if (activity.getBPMObjectType() != 12)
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
			dataMap.put("isSendMessage", isSendMessage);

			long subCaseId = engine.runCase(startUser, subProcess
					.getSubProcessId(), SubCaseName, dataMap, subProcess
					.getStartStatusId(), null,true);
			BPMCaseLog caseLog = (BPMCaseLog) theCase.getLastCaseLog();
			if (caseLog != null) {
				BPMCaseDetailLog detailLog = new BPMCaseDetailLog(activity
						.getId(), 5);
				detailLog.setAttri_1(childdomain);
				detailLog.setAttri_2(String.valueOf(subCaseId));
				caseLog.addDetailLog(detailLog);
			}
			CaseInfo caseinfo = engine.getCaseInfo(startUser, subCaseId);
			if (caseinfo.getState() == 3) {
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
	 */
	@Override
	public boolean onCaseFinish(String domain, BPMProcess process,
			BPMCase theCase) throws BPMException 
	{
		return true;
	}

	@Override
	public boolean onCaseCancel(String domain, BPMProcess process, BPMCase theCase)throws BPMException 
	{
		return true;
	}

	@Override
	public boolean onCaseResume(String domain, BPMProcess process, BPMCase theCase)
			throws BPMException 
	{
		if(theCase.getStartSubProcessNum() >0)
		{
			List list =theCase.getSubCaseList();
			if(list !=null)
			{
				for(int i=0;i<list.size();i++)
				{
					SubCaseInfo dao =(SubCaseInfo)list.get(i);
					ProcessEngine engine =WAPIFactory.getProcessEngine(dao.domain);
					engine.suspendCase("admin",dao.caseId, false);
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
		if(theCase.getStartSubProcessNum() >0)
		{
			List list =theCase.getSubCaseList();
			if(list !=null)
			{
				for(int i=0;i<list.size();i++)
				{
					SubCaseInfo dao =(SubCaseInfo)list.get(i);
					ProcessEngine engine =WAPIFactory.getProcessEngine(dao.domain);
					engine.suspendCase("admin",dao.caseId, true);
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
