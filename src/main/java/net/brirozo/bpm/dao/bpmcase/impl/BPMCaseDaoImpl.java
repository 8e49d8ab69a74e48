/*
 * Stores and loads workflow case records through the Hibernate base DAO, and builds filtered,
 * paged listings of active cases and history cases. The two listing methods build an HQL string
 * and a named-parameter map together, adding one clause and one entry for each filter that is set.
 * They then turn every row into a BPMCaseInfo with all its permission flags set to true. The org
 * manager, role manager, pool and user arguments are accepted but are not read by these queries.
 */
package net.brirozo.bpm.dao.bpmcase.impl;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.dao.V3XWorkFlowBaseDao;
import net.brirozo.bpm.dao.bpmcase.IBPMCaseDao;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.BPMCaseDAO;
import net.brirozo.bpm.engine.execute.BPMCaseInfo;
import net.brirozo.bpm.engine.execute.CaseRunDAO;
import net.brirozo.bpm.engine.execute.HistoryCaseRunDAO;
import net.brirozo.bpm.engine.execute.ProcessPool;
import net.brirozo.bpm.role.RoleManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 流程实例管理之DAO
 */
public class BPMCaseDaoImpl extends V3XWorkFlowBaseDao<BPMCaseDAO> implements IBPMCaseDao
{
	private final static Log log = LogFactory
			.getLog(BPMCaseDaoImpl.class);


	/**
	 * @see net.brirozo.bpm.dao.bpmcase.IBPMCaseDao#addCase(BPMCase)
	 */
	public long addCase(BPMCase dao) throws DatabaseException {

		if (dao == null)
			return 1;
		// The id is read back from the object after save, so it reflects whatever value save
		// assigned.
		super.save(dao);
		return dao.getId();
	}

	/**
	 * @see net.brirozo.bpm.dao.bpmcase.IBPMCaseDao#getCasebyId(long)
	 */
	public BPMCase getCasebyId(long caseId) throws DatabaseException{
		// Looks up the single row whose "id" property equals caseId.
		return super.findUniqueBy("id",caseId);
	}

	/**
	 * @see net.brirozo.bpm.dao.bpmcase.IBPMCaseDao#getCaseListByProcess(String)
	 */
	public List<CaseRunDAO> getCaseListByProcess(String processid) {
		// Returns every run record of the process with no paging: -1 is passed as both begin and
		// length, where the listing methods pass the caller's values.
		String hql = "select pc from CaseRunBLOBDAO pc where pc.processId = :processId";
    	Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("processId", processid);
        return super.find(hql, -1, -1, namedParameterMap);
	}
	
	/**
	 * @throws BPMException 
	 * @see net.brirozo.bpm.dao.bpmcase.IBPMCaseDao#getCaseList
	 */
	@SuppressWarnings("unchecked")
	public List<BPMCaseInfo> getCaseList(WorkFlowOrgManager workFlowOrgManager,
			RoleManager roleManager,ProcessPool pool, String user, String type, String processId,
			String processName, String caseName, String startUser,
			Date startDateAfter , Date startDateBefor, int state, int begin , int length) throws DatabaseException,BPMException {

		List<BPMCaseInfo> list = new ArrayList<BPMCaseInfo>();
		StringBuilder hqlStr = new StringBuilder();
		// Active cases with state 1 are always left out. A request for state 1 therefore gives
		// "state <> 1 and state = 1" and an empty list.
		hqlStr.append("select caserun from BPMCaseDAO as caserun where caserun.state <> 1 ");
		Map<String, Object> namedParameterMap = new HashMap<String, Object>();
		// A null or empty string counts as "no filter". Each placeholder name must match its map
		// key, or the query will lack a bound parameter.
		if (processName != null && !processName.equals("")) {
			hqlStr.append(" and caserun.processName =:processName");
			namedParameterMap.put("processName", processName);
		}
		if (processId != null && !processId.equals("")) {
			hqlStr.append(" and caserun.processId =:processId");
			namedParameterMap.put("processId", processId);
		}
		if (type != null && !type.equals("")) {
			hqlStr.append(" and caserun.type =:type");
			namedParameterMap.put("type", type);
		}
		if (caseName != null && !caseName.equals("")) {
			hqlStr.append(" and caserun.caseName =:caseName");
			namedParameterMap.put("caseName", caseName);
		}
		if (startUser != null && !startUser.equals("")) {
			hqlStr.append(" and caserun.startUser = :startUser");
			namedParameterMap.put("startUser", startUser);
		}
		// The bound is passed as epoch milliseconds (getTime()), so startDate2 is compared as a
		// number. Both bounds are inclusive.
		if (startDateAfter != null) {
			hqlStr.append(" and caserun.startDate2 >=:startDateAfter");
			//查找两个日期之间
			namedParameterMap.put("startDateAfter", startDateAfter.getTime());
		}		
		if (startDateBefor != null) {
			hqlStr.append(" and caserun.startDate2 <=:startDateBefor");
			//查找两个日期之间
			namedParameterMap.put("startDateBefor", startDateBefor.getTime());
		}		
		// A state of 0 means any state.
		if(state!=0){
			hqlStr.append(" and caserun.state =:state");
			namedParameterMap.put("state", state);
		}
		// Newest first, and begin and length then page through this ordering.
		hqlStr.append(" order by caserun.startDate2 desc ");
		List<BPMCaseDAO> caselist = super.find(hqlStr.toString(), begin, length,namedParameterMap);

		//再转换成BPMCaseInfo
		for (BPMCaseDAO row : caselist) {	
			BPMCaseInfo caseinfo = null;
			// Every flag is set to true for each row, whatever the user or the case state.
			caseinfo = row.createCaseInfo();
			caseinfo.setCanQueryState(true);   //可查询						 
			caseinfo.setCanQueryRunlog(true);  //可跟踪
			caseinfo.setCanCancel(true);	   //可删除
			caseinfo.setCanSuspend(true);      //可暂停	
			caseinfo.setCanReplaceProcess(true); //可更改流程模板
			list.add(caseinfo);
		}
		return list;
	}

	/**
	 * @throws BPMException 
	 * @see net.brirozo.bpm.dao.bpmcase.IBPMCaseDao#getHistoryCaseList
	 */
	@SuppressWarnings("unchecked")
	public List<BPMCaseInfo> getHistoryCaseList(WorkFlowOrgManager workFlowOrgManager,
			RoleManager roleManager,ProcessPool pool, String user, String type, String processId,
			String processName, String caseName, String startUser,
			Date startDateAfter , Date startDateBefor, int state, int begin , int length ) throws DatabaseException,BPMException {

		List<BPMCaseInfo> list = new ArrayList<BPMCaseInfo>();
		
		StringBuilder hqlStr = new StringBuilder();
		// "1=1" lets every optional filter below start with " and". Unlike the active listing,
		// this query does not leave out state 1.
		hqlStr.append("select caserun from HistoryCaseRunBLOBDAO as caserun  where 1=1 ");
		Map<String, Object> namedParameterMap = new HashMap<String, Object>();
		if (processName != null && !processName.equals("")) {
			hqlStr.append(" and caserun.processName =:processName");
			namedParameterMap.put("processName", processName);
		}
		if (processId != null && !processId.equals("")) {
			hqlStr.append(" and caserun.processId =:processId");
			namedParameterMap.put("processId", processId);
		}
		if (type != null && !type.equals("")) {
			hqlStr.append(" and caserun.type =:type");
			namedParameterMap.put("type", type);
		}
		if (caseName != null && !caseName.equals("")) {
			hqlStr.append(" and caserun.caseName =:caseName");
			namedParameterMap.put("caseName", caseName);
		}
		if (startUser != null && !startUser.equals("")) {
			hqlStr.append(" and caserun.startUser = :startUser");
			namedParameterMap.put("startUser", startUser);
		}
		// The history listing applies the date bounds to updateDate2, not a start date, so these
		// arguments limit the time of the last update.
		if (startDateAfter != null) {
			hqlStr.append(" and caserun.updateDate2 >=:startDateAfter");
			//查找两个日期之间
			namedParameterMap.put("startDateAfter", startDateAfter.getTime());
		}		
		if (startDateBefor != null) {
			hqlStr.append(" and caserun.updateDate2 <=:startDateBefor");
			//查找两个日期之间
			namedParameterMap.put("startDateBefor", startDateBefor.getTime());
		}			
		
		// As in getCaseList, a state of 0 adds no state filter.
		if(state!=0){
			hqlStr.append(" and caserun.state =:state");
			namedParameterMap.put("state", state);
		}
		// Sorted by most recent update, and begin and length page through this ordering.
		hqlStr.append(" order by caserun.updateDate2 desc");
		List<HistoryCaseRunDAO> caselist = super.find(hqlStr.toString(), begin, length, namedParameterMap);
	
		
		// Uses the same conversion and all-true permission flags as getCaseList.
		for (HistoryCaseRunDAO row : caselist) {	
			BPMCaseInfo caseinfo = null;
			caseinfo = row.createCaseInfo();		
			caseinfo.setCanQueryState(true);   //可查询						 
			caseinfo.setCanQueryRunlog(true);  //可跟踪
			caseinfo.setCanCancel(true);	   //可删除
			caseinfo.setCanSuspend(true);      //可暂停	
			caseinfo.setCanReplaceProcess(true); //可更改流程模板
			list.add(caseinfo);
		}
		return list;
	}


}
