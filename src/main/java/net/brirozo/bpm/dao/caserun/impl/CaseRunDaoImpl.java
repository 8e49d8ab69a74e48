/*
 * Persists workflow cases across a running table and a history table, each with an archive copy.
 * Reads query the BLOB-mapped entity and copy it into a plain case object, so callers get a fresh
 * instance rather than the queried one. save routes a running case by its state. Finished or
 * cancelled cases are copied into history and the running row is removed; others are updated in
 * place. saveHistoryToRun moves a case the other way. Every write and query goes through the
 * generic base DAO's save, update, delete and find.
 */
package net.brirozo.bpm.dao.caserun.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.dao.V3XWorkFlowBaseDao;
import net.brirozo.bpm.dao.caserun.ICaseRunDao;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.CaseRunBLOBDAO;
import net.brirozo.bpm.engine.execute.CaseRunDAO;
import net.brirozo.bpm.engine.execute.HisCaseRunBLOBDAO;
import net.brirozo.bpm.engine.execute.HisCaseRunDAO;
import net.brirozo.bpm.engine.execute.HisHistoryCaseRunDAO;
import net.brirozo.bpm.engine.execute.HistoryCaseRunDAO;
import net.brirozo.bpm.engine.wapi.CaseInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CaseRunDaoImpl extends V3XWorkFlowBaseDao<CaseRunDAO> implements ICaseRunDao {
  private static final Log log = LogFactory.getLog(CaseRunDaoImpl.class);

  /**
   * A null case writes nothing and returns 1. Otherwise the id is read after save, so it is the id
   * the case holds once saved.
   */
  public long addCase(CaseRunDAO caseRun) throws BPMException {
    if (caseRun == null) return 1L;
    super.save(caseRun);
    return caseRun.getId();
  }

  public CaseRunDAO getCasebyId(long id) throws BPMException {
    String hsql = "select cr from CaseRunBLOBDAO cr where cr.id=:id";
    Map namedParameterMap = new HashMap();
    namedParameterMap.put("id", Long.valueOf(id));
    // A null lookup result gives a null return; a match is copied into a new CaseRunDAO rather
    // than returned directly.
    CaseRunBLOBDAO caseRunBlob = (CaseRunBLOBDAO)super.findUnique(hsql, namedParameterMap, new Object[0]);
    CaseRunDAO casrun = null;
    if (caseRunBlob != null) {
      casrun = new CaseRunDAO();
      casrun.copy(caseRunBlob);
    }
    return casrun;
  }

  public CaseRunDAO getHisCasebyId(long id) throws BPMException {
    String hsql = "select cr from HisCaseRunBLOBDAO cr where cr.id=:id";
    Map namedParameterMap = new HashMap();
    namedParameterMap.put("id", Long.valueOf(id));
    // Reads the archive table but returns the same plain CaseRunDAO type as getCasebyId, so
    // callers cannot tell the two apart by type.
    HisCaseRunBLOBDAO caseRunBlob = (HisCaseRunBLOBDAO)super.findUnique(hsql, namedParameterMap, new Object[0]);
    CaseRunDAO casrun = null;
    if (caseRunBlob != null) {
      casrun = new CaseRunDAO();
      casrun.copy(caseRunBlob);
    }
    return casrun;
  }
  public BPMCase getHistoryCasebyId(long id)throws DatabaseException{
	  String hql = "select cr from HistoryCaseRunBLOBDAO cr where cr.id=:id";
	   Map<String, Object> namedParameterMap = new HashMap<String, Object>();
	   namedParameterMap.put("id", Long.valueOf(id));
	   HistoryCaseRunDAO caseRun = (HistoryCaseRunDAO) super.findUnique(hql, namedParameterMap, new Object[0]);
	   HistoryCaseRunDAO hcase = null;
	   if (caseRun!=null) {
	     hcase = new HistoryCaseRunDAO();
	     hcase.copy(caseRun);
	   }
	
	   return hcase;
  }
  public BPMCase getHisHistoryCasebyId(long id)throws DatabaseException{
	  String hql = "select cr from HisHistoryCaseRunBLOBDAO cr where cr.id=:id";
	   Map<String, Object> namedParameterMap = new HashMap<String, Object>();
	   namedParameterMap.put("id", Long.valueOf(id));
	   // An archived history row is copied into a HistoryCaseRunDAO, the type that save accepts
	   // for history cases; the result is null when no row matches.
	   HisHistoryCaseRunDAO caseRun = (HisHistoryCaseRunDAO) super.findUnique(hql, namedParameterMap, new Object[0]);
	   HistoryCaseRunDAO hcase = null;
	   if (caseRun!=null) {
	     hcase = new HistoryCaseRunDAO();
	     hcase.copy(caseRun);
	   }
	
	   return hcase;
  }
  /**
   * Any BPMCase other than a CaseRunDAO or a HistoryCaseRunDAO is ignored without error.
   */
  public void save(BPMCase bpmcase) throws BPMException {
	  if(bpmcase instanceof CaseRunDAO){
		  CaseRunDAO caseRun=(CaseRunDAO)bpmcase;
		  // states 4 and 3 move the case into history
		  if (caseRun.getState() == CaseInfo.STATE_CANCEL||caseRun.getState() == CaseInfo.STATE_FINISHED) {
		      HistoryCaseRunDAO hcase = new HistoryCaseRunDAO();
		      hcase.copy(caseRun);
		      hcase.setUpdateDate(new Date(System.currentTimeMillis()));
		      // The history copy is saved before the running row is deleted, so if the save
		      // throws, the delete is skipped and the case stays in the running table.
		      super.save(hcase);
		      super.delete(caseRun);
		    }
		    else {
		      super.update(caseRun);
		    }
	  }else if(bpmcase instanceof HistoryCaseRunDAO){
		  // A history case is updated in place in both branches; only a finished or cancelled one
		  // also gets its update date refreshed first.
		  if (bpmcase.getState() != CaseInfo.STATE_CANCEL&& bpmcase.getState() != CaseInfo.STATE_FINISHED) {
		      super.update(bpmcase);
		    }
		    else {
		    	bpmcase.setUpdateDate(new Date(System.currentTimeMillis()));
				super.update(bpmcase);	
		    }
	  }
  }

   public void saveHistoryToRun(BPMCase bpmcase) throws BPMException {

        // The cast requires a HistoryCaseRunDAO and fails for any other case type.
        HistoryCaseRunDAO hcaseRun = (HistoryCaseRunDAO) bpmcase;
        bpmcase.setUpdateDate(new Date(System.currentTimeMillis()));
        // Only finished or cancelled history cases move back to the running table; for any other
        // state the refreshed date stays on the object and nothing is written.
        if (hcaseRun.getState() == CaseInfo.STATE_CANCEL || hcaseRun.getState() == CaseInfo.STATE_FINISHED) {
            // The history row is deleted before the running copy is saved, the reverse of the
            // order used in save.
            super.delete(hcaseRun);
            CaseRunDAO caseRun = new CaseRunDAO();
            caseRun.copy(hcaseRun);
            super.save(caseRun);
        }

    }

  public void remove(BPMCase bpmcase) throws BPMException {
	bpmcase.setUpdateDate(new Date(System.currentTimeMillis()));
    super.delete(bpmcase);
  }

  public List<CaseRunDAO> getCaseListByProcessId(String processId) throws BPMException{
    String hql = "select pc from CaseRunBLOBDAO pc where pc.processId = :processId";
    Map<String,Object> namedParameterMap=new HashMap<String,Object>();
    namedParameterMap.put("processId", processId);
    List<CaseRunBLOBDAO> caseRunList = super.find(hql, -1, -1, namedParameterMap, new Object[0]);

    // Each matching row is copied into a new CaseRunDAO; a null result from find yields an empty
    // list, so callers never receive null.
    List<CaseRunDAO> returnList = new ArrayList<CaseRunDAO>();
    if (caseRunList != null) {
      for (Iterator iterator = caseRunList.iterator(); iterator.hasNext(); ) {
        CaseRunBLOBDAO caseRunBLOBDAO = (CaseRunBLOBDAO)iterator.next();
        CaseRunDAO caserun = new CaseRunDAO();
        caserun.copy(caseRunBLOBDAO);
        returnList.add(caserun);
      }
    }
    else {
      return returnList;
    }
    return returnList;
  }
  /**
   * Same as getCaseListByProcessId but matches on processIndex; unlike it, this method declares no
   * BPMException.
   */
  public List<CaseRunDAO> getCaseListByProcessIndex(String processIndex) {
	    String hql = "select pc from CaseRunBLOBDAO pc where pc.processIndex = :processIndex";
	    Map<String,Object> namedParameterMap=new HashMap<String,Object>();
	    namedParameterMap.put("processIndex", processIndex);
	    List<CaseRunBLOBDAO> caseRunList = super.find(hql, -1, -1, namedParameterMap, new Object[0]);

	    List<CaseRunDAO> returnList = new ArrayList<CaseRunDAO>();
	    if (caseRunList != null) {
	      for (Iterator iterator = caseRunList.iterator(); iterator.hasNext(); ) {
	        CaseRunBLOBDAO caseRunBLOBDAO = (CaseRunBLOBDAO)iterator.next();
	        CaseRunDAO caserun = new CaseRunDAO();
	        caserun.copy(caseRunBLOBDAO);
	        returnList.add(caserun);
	      }
	    }
	    else {
	      return returnList;
	    }
	    return returnList;
}

  /**
   * Only the two archive case types are saved; any other case is silently ignored.
   */
  public void saveHisCase(BPMCase bpmcase) throws BPMException{

	  if(bpmcase instanceof HisCaseRunDAO){
		  HisCaseRunDAO dao=(HisCaseRunDAO)bpmcase;
		  super.save(dao);
	  }else if(bpmcase instanceof HisHistoryCaseRunDAO){
		  HisHistoryCaseRunDAO dao=(HisHistoryCaseRunDAO)bpmcase;
		  super.save(dao);
	  }
  }

}
