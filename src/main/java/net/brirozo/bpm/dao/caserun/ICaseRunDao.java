/*
 * Declares storage operations for cases: adding a CaseRunDAO record and getting back a long key,
 * looking records up by id or process, and saving or removing BPMCase objects.
 */
package net.brirozo.bpm.dao.caserun;

import java.util.List;

import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.CaseRunDAO;

public interface ICaseRunDao {
	public long addCase(CaseRunDAO caseRun)throws BPMException;
	public CaseRunDAO getCasebyId(long id)throws BPMException;
	public CaseRunDAO getHisCasebyId(long id)throws BPMException;
	/**
	 * Unlike the other methods, these two BPMCase lookups by id declare DatabaseException rather
	 * than BPMException, so callers must handle both exception types.
	 */
	public BPMCase getHistoryCasebyId(long id)throws DatabaseException;
	public BPMCase getHisHistoryCasebyId(long id)throws DatabaseException;
	public void save(BPMCase bpmcase)throws BPMException;
	public void saveHistoryToRun(BPMCase bpmcase)throws BPMException;
	public void remove(BPMCase bpmcase)throws BPMException;
	public List<CaseRunDAO> getCaseListByProcessId(String id)throws BPMException;
	public List<CaseRunDAO> getCaseListByProcessIndex(String index)throws BPMException;
	public void saveHisCase(BPMCase bpmcase)throws BPMException;
}
