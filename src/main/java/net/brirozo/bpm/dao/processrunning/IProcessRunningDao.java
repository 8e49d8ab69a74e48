/*
 * Declares persistence for running process definitions: adding them, updating them, fetching them
 * by process index or id, loading them by state, changing their state, deleting them and copying
 * one into an archive table.
 */
package net.brirozo.bpm.dao.processrunning;

import java.util.List;

import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;

public interface IProcessRunningDao {
	   public void addProcess(BPMProcess process) throws BPMException;

	   public void updateProcess(BPMProcess process) throws BPMException;

	   public BPMProcess getProcess(BPMProcess process) throws BPMException;

	   public BPMProcess getProcess(String processIndex) throws BPMException;

	   public BPMProcess getHisProcess(String processIndex) throws BPMException;

	   public BPMProcess getProcessById(String processId) throws BPMException;

	   /**
	    * maxResults caps how many processes come back, and state is the stored state value to
	    * match.
	    */
	   public List<BPMProcess> loadProcess(int maxResults, int state);
	   public void updateProcessState(String processId, int processState) throws BPMException;
	   public void deleteProcess(String processId) throws BPMException;
	   public void addHisProcess(String processId) throws BPMException ;
}
