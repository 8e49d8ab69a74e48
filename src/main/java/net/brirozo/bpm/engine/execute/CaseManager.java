/*
 * Thin layer over the injected ICaseRunDao: each case method forwards straight to it, and the two
 * history lookups also turn a DatabaseException into a BPMException coded DATABASE_ERROR. Both DAO
 * setters are meant to be called before use; calling a case method while caseRunDao is unset fails
 * with a NullPointerException. The IBPMCaseDao is only stored and handed back, never called here.
 */
package net.brirozo.bpm.engine.execute;

import java.util.List;

import net.brirozo.bpm.dao.bpmcase.IBPMCaseDao;
import net.brirozo.bpm.dao.caserun.ICaseRunDao;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;

/**
 * 流程case的管理类，通过ICaseRunDao保存和读取case
 */
public class CaseManager {

    private ICaseRunDao caseRunDao;

    private IBPMCaseDao bpmCaseDao;

    public CaseManager() {
    }

    public void setCaseRunDao(ICaseRunDao caseRunDao) {
        this.caseRunDao = caseRunDao;
    }

    public void setBpmCaseDao(IBPMCaseDao bpmCaseDao) {
        this.bpmCaseDao = bpmCaseDao;
    }

    /**
     * case列表查询用的Dao，为null时使用BPMCaseDataUtil
     */
    public IBPMCaseDao getBpmCaseDao() {
        return bpmCaseDao;
    }

    /**
     * 保存新建的case
     */
    public long addCase(CaseRunDAO theCase) throws BPMException {
        return caseRunDao.addCase(theCase);
    }

    /**
     * 得到运行中的case，不存在时返回null
     */
    public BPMCase getCase(Long caseId) throws BPMException {
        // Unboxes caseId, so a null id throws NullPointerException before the DAO is reached.
        return caseRunDao.getCasebyId(caseId.longValue());
    }

    /**
     * Same lookup as getCase; it returns the full running case rather than a separate info object.
     */
    public BPMCase getCaseInfo(Long caseId) throws BPMException {
        return getCase(caseId);
    }

    /**
     * 得到已结束的case，不存在时返回null
     */
    public BPMCase getHistoryCase(Long caseId) throws BPMException {
        try {
            return caseRunDao.getHistoryCasebyId(caseId.longValue());
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    public BPMCase getHisCase(Long caseId) throws BPMException {
        return caseRunDao.getHisCasebyId(caseId.longValue());
    }

    public BPMCase getHisHistoryCase(Long caseId) throws BPMException {
        try {
            return caseRunDao.getHisHistoryCasebyId(caseId.longValue());
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * Returns the DAO's list unchanged; the element type is decided by the DAO.
     */
    public List getCaseByProcessId(String processId) throws BPMException {
        return caseRunDao.getCaseListByProcessId(processId);
    }

    public List getCaseByProcessIndex(String processIndex) throws BPMException {
        return caseRunDao.getCaseListByProcessIndex(processIndex);
    }

    /**
     * 保存case，结束或取消的case移入历史
     */
    public void save(BPMCase theCase) throws BPMException {
        caseRunDao.save(theCase);
    }

    public void saveHisCase(BPMCase theCase) throws BPMException {
        caseRunDao.saveHisCase(theCase);
    }

    /**
     * Deletes through the DAO only; no cache is kept in this class, so nothing else needs
     * clearing.
     */
    public void remove(BPMCase theCase) throws BPMException {
        caseRunDao.remove(theCase);
    }
}
