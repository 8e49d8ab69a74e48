/*
 * Stores serialized BPMProcess definitions in a running-process table keyed by process index, with
 * an archive table for copies. Writes build a fresh ProcessInRunningDAO and save or update it.
 * Reads query the BLOB-mapped entity, deserialize its process object and then evict the entity
 * from the Hibernate session. Evicting keeps the loaded instance from clashing with a new instance
 * of the same id when updateProcessState later updates it. Read failures are printed or logged and
 * become a null process or a shorter list rather than an exception.
 */
package net.brirozo.bpm.dao.processrunning.impl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.dao.V3XWorkFlowBaseDao;
import net.brirozo.bpm.dao.processrunning.IProcessRunningDao;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.HisProcessInRunningBLOBDAO;
import net.brirozo.bpm.engine.execute.HisProcessInRunningDAO;
import net.brirozo.bpm.engine.execute.ProcessInRunningBLOBDAO;
import net.brirozo.bpm.engine.execute.ProcessInRunningDAO;
import net.brirozo.bpm.engine.execute.StateEnum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessRunningDaoImpl extends V3XWorkFlowBaseDao<ProcessInRunningDAO> implements IProcessRunningDao {
    private static final Log log = LogFactory.getLog(ProcessRunningDaoImpl.class);
    public void addProcess(BPMProcess process) throws BPMException {
        if(process==null) return;
        Date date=new Date(System.currentTimeMillis());
        ProcessInRunningDAO processInRunning=new ProcessInRunningDAO();
        processInRunning.setId(process.getIndex());
        processInRunning.setCreateDate(date);
        processInRunning.setProcessObject(process);
        // New rows always start in the running state, stored as the ordinal of
        // StateEnum.processState.running; loadProcess filters on such ordinals.
        processInRunning.setState(StateEnum.processState.running.ordinal());
        super.getHibernateTemplate().save(processInRunning);
        
    }
    public void updateProcess(BPMProcess process) throws BPMException {
        if(process==null) return;
        ProcessInRunningDAO processInRunning=new ProcessInRunningDAO();
        processInRunning.setId(process.getIndex());
        processInRunning.setProcessObject(process);
        // State and create date are taken from the stored row so that updating the process body
        // does not reset them; with no stored row they keep the new object's defaults.
        ProcessInRunningDAO stored=super.findUniqueBy("id", process.getIndex());
        if(stored!=null){
            processInRunning.setState(stored.getState());
            processInRunning.setCreateDate(stored.getCreateDate());
        }
        super.update(processInRunning);
    }
    public BPMProcess getProcess(String key) throws BPMException {
    	// A null or empty key returns null without querying.
    	if(key==null||"".equals(key)) return null;
    	String hql="select pc from ProcessInRunningBLOBDAO pc where pc.id = :id";
    	Map<String,Object> namedParameterMap=new HashMap<String,Object>();
    	namedParameterMap.put("id", key);
    	ProcessInRunningBLOBDAO processInRunning =(ProcessInRunningBLOBDAO) super.findUnique(hql, namedParameterMap, new Object[0]);
        BPMProcess process=null;
        if(processInRunning!=null){
			// Deserialization failures are printed and leave the result null, so a corrupt row
			// looks the same to callers as a missing one.
			try {
				process = processInRunning.getProcess();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        }
        // The entity is evicted even when reading failed, so it does not stay attached to the
        // session after this call.
        if(processInRunning!=null) super.getHibernateTemplate().evict(processInRunning);
        return process;
    }
    
    public BPMProcess getHisProcess(String key)  {
    	if(key==null||"".equals(key)) return null;
    	String hql="select pc from HisProcessInRunningBLOBDAO pc where pc.id = :id";
    	Map<String,Object> namedParameterMap=new HashMap<String,Object>();
    	namedParameterMap.put("id", key);
    	HisProcessInRunningBLOBDAO processInRunning =(HisProcessInRunningBLOBDAO) super.findUnique(hql, namedParameterMap, new Object[0]);
        BPMProcess process=null;
        if(processInRunning!=null){
			try {
				process = processInRunning.getProcess();
			} catch (Exception e) {
				log.error("", e);
			} 
        }
        if(processInRunning!=null) super.getHibernateTemplate().evict(processInRunning);
        return process;
    }
    public BPMProcess getProcessById(String processId) throws BPMException {
    	if(processId==null||"".equals(processId)) return null;
        String hql = "select pc from ProcessInRunningBLOBDAO pc where pc.id=:id";
        Map namedParameterMap = new HashMap();
        namedParameterMap.put("id", processId);
        ProcessInRunningBLOBDAO pirbd = (ProcessInRunningBLOBDAO)(super.findUnique(hql,
                namedParameterMap, new Object[0]));
        BPMProcess process=null;
        // Any Throwable while reading the process is logged at info level and yields a null
        // result.
        try {
        	 process = pirbd.getProcess();
		} catch (Throwable e) {
			log.info(e.getMessage(),e);
		}
        if(pirbd!=null) super.getHibernateTemplate().evict(pirbd);
        return process;
    }
    public List<BPMProcess> loadProcess(int maxResults,int initState) {
    	List<BPMProcess> processList=new ArrayList<BPMProcess>();
    	// Rows with the given state come back newest first by createDate2, with 0 and maxResults
    	// passed as the paging arguments.
    	String hql="select pc from ProcessInRunningBLOBDAO pc where pc.state=:state order by pc.createDate2 desc";
    	Map<String,Object> namedParameterMap=new HashMap<String,Object>();
    	namedParameterMap.put("state", initState);
    	try {
			List<ProcessInRunningBLOBDAO> processInRunningList=(List<ProcessInRunningBLOBDAO>)super.find(hql, 0, maxResults, namedParameterMap, new Object[0]);
			if(processInRunningList!=null&&processInRunningList.size()>0){
				for(ProcessInRunningDAO processInRunning:processInRunningList){
					BPMProcess process=processInRunning.getProcess();
					processList.add(process);
					super.getHibernateTemplate().evict(processInRunning);
				}
			}
    	} catch (Exception e) {
    		log.error("load process error "+e);
		}
		return processList;
    }
	public void updateProcessState(String processId, int processState) throws BPMException {
		String hql="select pc from ProcessInRunningBLOBDAO pc where pc.id = :id";
     	Map<String,Object> namedParameterMap=new HashMap<String,Object>();
     	namedParameterMap.put("id", processId);
     	ProcessInRunningBLOBDAO processInRunning =(ProcessInRunningBLOBDAO) super.findUnique(hql, namedParameterMap, new Object[0]);
     	// An unknown id leaves everything unchanged.
     	if(processInRunning!=null){
     	// All stored fields are copied onto a fresh instance so that the update changes only the
     	// state.
     	ProcessInRunningDAO pinrdao = new ProcessInRunningDAO();
     	pinrdao.setId(processInRunning.getId());
     	pinrdao.setState(processState);
     	pinrdao.setProcessXML(processInRunning.getProcessXML());
     	pinrdao.setProcessObject(processInRunning.getProcessObject());
     	pinrdao.setCreateDate(processInRunning.getCreateDate());
     	pinrdao.setCreateDate2(processInRunning.getCreateDate2());
     
     	// The loaded entity must leave the session before the update, since Hibernate rejects a
     	// second instance with the same id in one session.
     	super.getHibernateTemplate().evict(processInRunning);
     	super.update(pinrdao);
     	}
	}
	public BPMProcess getProcess(BPMProcess process) throws BPMException {
    	// Looks up the process by its index, which is also the id that addProcess stores it under.
    	return this.getProcess(process.getIndex());
	}
	public void addHisProcess(String processId) throws BPMException {
		String hql="select pc from ProcessInRunningBLOBDAO pc where pc.id = :id";
     	Map<String,Object> namedParameterMap=new HashMap<String,Object>();
     	namedParameterMap.put("id", processId);
     	ProcessInRunningBLOBDAO processInRunning =(ProcessInRunningBLOBDAO) super.findUnique(hql, namedParameterMap, new Object[0]);
     	// Requires a running row for processId; that row is kept, so afterwards the process exists
     	// in both tables.
     	HisProcessInRunningDAO pinrdao = new HisProcessInRunningDAO();
    	pinrdao.setId(processInRunning.getId());
    	pinrdao.setState(processInRunning.getState());
    	pinrdao.setProcessXML(processInRunning.getProcessXML());
    	pinrdao.setProcessObject(processInRunning.getProcessObject());
    	pinrdao.setCreateDate(processInRunning.getCreateDate());
    	pinrdao.setCreateDate2(processInRunning.getCreateDate2());
    	super.getHibernateTemplate().evict(processInRunning);
    	super.getHibernateTemplate().save(pinrdao);
		
	}
	public void deleteProcess(String processId) throws BPMException {
		 // Deletion goes through the base DAO with a single id/processId pair against the
		 // BLOB-mapped entity.
		 super.delete(ProcessInRunningBLOBDAO.class, new Object[][]{{"id", processId}});       
				
	}
}
