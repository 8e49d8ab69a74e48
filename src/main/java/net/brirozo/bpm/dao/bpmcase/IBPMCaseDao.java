/*
 * Declares data access for process cases: storing a case, loading one by id, and listing run
 * records for a process. It also declares paged, filtered queries for current and historical case
 * info, which take org and role managers plus the process pool.
 */
package net.brirozo.bpm.dao.bpmcase;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.Date;
import java.util.List;

import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.BPMCaseInfo;
import net.brirozo.bpm.engine.execute.CaseRunDAO;
import net.brirozo.bpm.engine.execute.ProcessPool;
import net.brirozo.bpm.role.RoleManager;

/**
 * 流程实例维护之Dao
 */

public interface IBPMCaseDao{
	public long addCase(BPMCase dao)throws DatabaseException;
	public BPMCase getCasebyId(long caseId)throws DatabaseException;
	public List<CaseRunDAO> getCaseListByProcess(String processid)throws DatabaseException;
	
	//读取工作案例列表,state取BPMCase中的定义。
	//if(state == 0) 为所有状态；当过程名processName 和过程ID processId，工作案例名caseName，可选。为空时过滤其条件,
	public List<BPMCaseInfo> getCaseList(WorkFlowOrgManager workFlowOrgManager,RoleManager roleManager,ProcessPool pool, String user ,String type , String processId , String processName , String caseName ,String startUser ,Date startDateAfter ,Date startDateBefor, int state, int begin , int length )throws DatabaseException,BPMException;
	/**
	 * Takes the same parameter list as getCaseList, in the same order, so callers supply identical
	 * filters, start-date range, state and begin/length window.
	 */
	public List<BPMCaseInfo> getHistoryCaseList(WorkFlowOrgManager workFlowOrgManager,RoleManager roleManager,ProcessPool pool, String user ,String type , String processId , String processName , String caseName ,String startUser , Date startDateAfter ,Date startDateBefor, int state, int begin , int length )throws DatabaseException,BPMException;
}
