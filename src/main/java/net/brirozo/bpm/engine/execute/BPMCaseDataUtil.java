/*
 * Hibernate data access for workflow cases: it saves a new case, loads one by id, and lists cases
 * for a process. The two filtered list methods build an HQL string one clause per non-empty filter
 * and bind the same parameters by name. They then keep only the rows the user may see under that
 * row's process access checks, and turn each kept row into a case-info object whose permission
 * flags setAcl fills. The write path pairs BeginSession with endTransaction, and the query paths
 * pair createQuery with endQuery in a finally block.
 */
package net.brirozo.bpm.engine.execute;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brirozo.bpm.dao.bpmcase.IBPMCaseDao;
import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.role.RoleManager;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

public class BPMCaseDataUtil extends DataUtil implements IBPMCaseDao
{

    /**
     * The column name goes straight to DataUtil, which sets up the database access the methods
     * below use.
     */
    public BPMCaseDataUtil(String dbcolname) throws BPMException
    {
        super(dbcolname);
    }
    /**
     * Saves the case in its own transaction and returns the id read from the saved object after
     * the commit.
     */
    public long addCase(BPMCase dao) throws DatabaseException
    {
        Session session = null;
        try
        {
            session = BeginSession();
            session.save(dao);

            endTransaction(true);
            return dao.getId();
        }
        catch (HibernateException pe)
        {
            // Only Hibernate failures end the transaction with false; any other exception is
            // wrapped without calling endTransaction.
            endTransaction(false);
            throw new DatabaseException(pe);
        }
        catch (Exception e)
        {
            throw new DatabaseException(e);
        }
        finally
        {
            // The session is closed on every path, and close errors are swallowed so they cannot
            // replace the result or the exception already thrown.
            if (session != null)
            {
                try
                {
                    session.close();
                }
                catch (Exception ee)
                {
                }
            }
        }
    }
    /**
     * A read-only lookup by primary key, boxed as a Long, against the entity class that
     * getDaoClass resolves; it opens a session with no transaction.
     */
    public BPMCase getCasebyId(long caseId) throws DatabaseException
    {
        Session session = null;
        try
        {
            session = OpenSession();
            return (BPMCase)session.get(getDaoClass("net.brirozo.BPMCase"),new Long(caseId));
        }
        catch (HibernateException pe)
        {
            throw new DatabaseException(pe);
        }
        finally
        {
            if (session != null)
            {
                try
                {
                    session.close();
                }
                catch (Exception ee)
                {
                }
            }
        }
    }

    public List getCaseListByProcess(String processId) throws DatabaseException
    {
        List list = null;

        try 
        {
            // The entity name is written literally here rather than resolved through getDaoClass,
            // and positional parameter 0 takes processId.
            Query query = this.createQuery("from net.brirozo.CaseRunDAO where processid = ?"); 
            query.setString(0, processId); 		

            list = query.list();		
        }
        catch(HibernateException pe) 
        { 
            pe.printStackTrace();
            throw new DatabaseException(pe); 
        }
        finally 
        { 
            endQuery(); 
        } 

        return list;
    }

    public List getCaseList(WorkFlowOrgManager workFlowOrgManager, RoleManager roleManager, 
                            ProcessPool processes, String user, String type, 
                            String processId, String processName, String caseName, 
                            String startUser, Date startDateAfter, 
                            Date startDateBefor, int state, int begin, int length) 
        throws DatabaseException, BPMException
    {
        List list = new ArrayList();
        if(begin < 0)
            begin = 0;
        // A non-positive page length returns an empty list before any query runs, and a negative
        // begin is treated as 0.
        if(length <= 0)
            return list;
        try
        {
            String daoname = getDaoClass("net.brirozo.BPMCase").getName();
            String sqlstr = "from " + daoname + " as caserun ";
            // Cases with state 1 are always excluded, and every optional filter is added with
            // "and" after this clause.
            String whereStr = "where caserun.state <> 1 ";
            if(processName != null && !processName.equals(""))
                whereStr += " and caserun.processName =:processName";

            if(processId != null && !processId.equals(""))
                whereStr += " and caserun.processId =:processId";

            if(type != null && !type.equals(""))
                whereStr += " and caserun.type =:type";

            if(caseName != null && !caseName.equals(""))
                whereStr += " and caserun.caseName =:caseName";

            if(startUser != null && !startUser.equals(""))
                whereStr += " and caserun.startUser = :startUser";

            // The date bounds compare startDate2 against the millisecond values bound below, and
            // both ends are inclusive.
            if(startDateAfter != null)
                whereStr += " and caserun.startDate2 >=:startDateAfter";

            if(startDateBefor != null)
                whereStr += " and caserun.startDate2 <=:startDateBefor";

            // A state of 0 means no state filter.
            if(state != 0)
                whereStr += " and caserun.state =:state";

            Query query = this.createQuery(sqlstr + (whereStr == null?" order by caserun.startDate2 desc ":(whereStr + " order by caserun.startDate2 desc ")));
            // Each parameter is bound under exactly the same test that added its clause; if the
            // two drift apart, the query has an unbound or unknown named parameter and fails.
            if(processName != null && !processName.equals(""))
                query.setString("processName",processName);

            if(processId != null && !processId.equals(""))
                query.setString("processId",processId);

            if(caseName != null && !caseName.equals(""))
                query.setString("caseName",caseName);

            if(startUser != null && !startUser.equals(""))
                query.setString("startUser",startUser);

            if(type != null && !type.equals(""))
                query.setString("type",type);

            if(state != 0)
                query.setInteger("state",state);

            if(startDateBefor != null)
                query.setLong("startDateBefor",startDateBefor.getTime());

            if(startDateAfter != null)
                query.setLong("startDateAfter",startDateAfter.getTime());

            // Every match is loaded because paging happens in memory, after the access filter, so
            // begin and length count only rows the user may see.
            List caselist = query.list();
            int rownum = 0;
            for(int i=0; i < caselist.size();i++)
            {
                BPMCase row = (BPMCase)caselist.get(i);
                BPMProcess process = null;
                try
                {
                    process = processes.getRunningProcess(row.getProcessIndex());
                }
                catch (BPMException pe)
                {
                    // A row whose process cannot be resolved is skipped and does not count toward
                    // paging.
                    pe.printStackTrace();continue;
                }
                // A row is visible if the user has CaseQueryInfo on its process, or if the user
                // started the case and has CaseQuerySelf.
                if(process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.CaseQueryInfo") 
                   || (row.getStartUser().equals(user) && process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.CaseQuerySelf")))
                {
                    // rownum counts visible rows only; for example, with begin 10 and length 5,
                    // visible rows 1 to 10 are skipped and rows 11 to 15 are added.
                    rownum ++;
                    if(rownum < begin + 1)
                        continue;
					
                    BPMCaseInfo caseinfo = row.createCaseInfo();
                    setAcl(workFlowOrgManager,roleManager,process,caseinfo,user,row);
                    list.add(caseinfo);
                    // The loop stops once rownum reaches begin + length, which is 15 in that
                    // example, so at most length entries are returned.
                    if(rownum >= length + begin)
                        break;
                }
            }				
            return list;		
        }
        catch(HibernateException pe)
        {
            throw new DatabaseException(pe);
        }
        finally
        {
            endQuery();
        }
    }

    /**
     * Same filters and access rule as getCaseList, but it reads the history entity, applies the
     * date bounds to updateDate2, adds no state exclusion, and pages in the database.
     */
    public List getHistoryCaseList(WorkFlowOrgManager workFlowOrgManager, RoleManager roleManager, 
									ProcessPool processes, String user, String type, 
									String processId, String processName, String caseName, 
									String startUser, Date startDateAfter, 
									Date startDateBefor, int state, int begin, int length) 
				throws DatabaseException, BPMException
	{
		List list = new ArrayList();
		if(begin < 0)
			begin = 0;
		if(length <= 0)
			return list;
		try
		{
			String daoname = getDaoClass("net.brirozo.HistoryCaseRunDAO").getName();
			String sqlstr = "from " + daoname + " as caserun ";
			// whereStr stays null until the first filter applies; that filter opens with "where"
			// and later ones are added with "and".
			String whereStr = null;
			if(processName != null && !processName.equals(""))
				whereStr = "where caserun.processName =:processName";

			if(processId != null && !processId.equals(""))
				if(whereStr == null)
					whereStr = "where caserun.processId =:processId";
				else
					whereStr += " and caserun.processId =:processId";

			if(type != null && !type.equals(""))
				if(whereStr == null)
					whereStr = "where caserun.type =:type";
				else
					whereStr += " and caserun.type =:type";

			if(caseName != null && !caseName.equals(""))
				if(whereStr == null)
					whereStr = "where caserun.caseName =:caseName";
				else
					whereStr += " and caserun.caseName =:caseName";
					
			if(startUser != null && !startUser.equals(""))
				if(whereStr == null)
					whereStr = "where caserun.startUser = :startUser";
				else
					whereStr += " and caserun.startUser = :startUser";

			// Both date bounds compare against updateDate2, not startDate2, and both ends are
			// inclusive.
			if(startDateAfter != null)
				if(whereStr == null)
					whereStr = "where caserun.updateDate2 >=:startDateAfter";
				else
					whereStr += " and caserun.updateDate2 >=:startDateAfter";

			if(startDateBefor != null)
				if(whereStr == null)
					whereStr = "where caserun.updateDate2 <=:startDateBefor";
				else
					whereStr += " and caserun.updateDate2 <=:startDateBefor";

			if(state != 0)
				if(whereStr == null)
					whereStr = "where caserun.state =:state";
				else
					whereStr += " and caserun.state =:state";

			Query query = this.createQuery(sqlstr + (whereStr == null?" order by caserun.updateDate2 desc":(whereStr + " order by caserun.updateDate2 desc")));
			if(processName != null && !processName.equals(""))
				query.setString("processName",processName);

			if(processId != null && !processId.equals(""))
				query.setString("processId",processId);
				
			if(caseName != null && !caseName.equals(""))
				query.setString("caseName",caseName);
			
			if(startUser != null && !startUser.equals(""))
				query.setString("startUser",startUser);
				
			if(type != null && !type.equals(""))
				query.setString("type",type);

			if(state != 0)
				query.setInteger("state",state);

			if(startDateBefor != null)
				query.setLong("startDateBefor",startDateBefor.getTime());

			if(startDateAfter != null)
				query.setLong("startDateAfter",startDateAfter.getTime());

			// The page is cut in the database before the access check runs. With begin 20 and
			// length 10, rows 21 to 30 of the ordered matches are fetched, and any that fail the
			// check are not replaced, so fewer than length entries can come back.
			query.setFirstResult(begin);
			query.setMaxResults(length);
			
			List caselist = query.list();
			int rownum = 0;
			for(int i=0; i < caselist.size();i++)
			{
				BPMCase row = (BPMCase)caselist.get(i);
				BPMProcess process = null;
				try
				{
					process = processes.getRunningProcess(row.getProcessIndex());
				}
				catch (BPMException pe)
				{
					pe.printStackTrace();continue;
				}
				// The visibility rule is the same as in getCaseList: CaseQueryInfo, or the user's
				// own case together with CaseQuerySelf.
				if(process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.CaseQueryInfo")
				   || (row.getStartUser().equals(user) && process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.CaseQuerySelf")))
				{
					BPMCaseInfo caseinfo = row.createCaseInfo();
					setAcl(workFlowOrgManager,roleManager,process,caseinfo,user,row);
					list.add(caseinfo);
				}
				if(rownum >= length + begin)
					break;
			}				
			return list;		
		}
		catch(HibernateException pe)
		{
			throw new DatabaseException(pe);
		}
		finally
		{
			endQuery();
		}
	}

	
	/**
	 * Sets each permission flag on the case info from its own process check for the same user:
	 * query state, query run log, cancel, suspend, and replace process (from the SetReady right).
	 */
	private void setAcl(WorkFlowOrgManager workFlowOrgManager, RoleManager roleManager, 
						BPMProcess process, BPMCaseInfo caseinfo,String user,BPMCase row)
	{
		caseinfo.setCanQueryState(process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.CaseQueryState"));
		caseinfo.setCanQueryRunlog(process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.CaseQueryRunLog"));
		caseinfo.setCanCancel(process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.Cancel"));
		caseinfo.setCanSuspend(process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.Suspend"));
		caseinfo.setCanReplaceProcess( process.checkACL(workFlowOrgManager,roleManager,user,"Process", "Process.SetReady"));
	}

}
