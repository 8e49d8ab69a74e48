/*
 * Contract of the process engine as callers see it: starting, suspending, cancelling and deleting
 * cases, moving a case through its activities, reading and writing case data, and managing
 * running, historical and in-modification process definitions. Implementations hold per-engine
 * state that the accessors at the top expose: a domain, a context map, a Long-keyed map of
 * ReadyObject, a map of updated processes and a CaseManager. Most operations take the acting
 * user's id together with a case id or a BPMCase. Most also declare BPMException; the plain state
 * accessors and the CaseManager and ProcessPool getters do not.
 */
package net.brirozo.bpm.engine.wapi;

import com.rentedex.v3x.organization.manager.OrgManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.ReadyObject;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.CaseManager;
import net.brirozo.bpm.engine.execute.ProcessPool;

/**
 * 流程引擎的接口，由WAPIFactory按域提供
 */
public interface ProcessEngine {

    /**
     * Typed map keyed by Long, whereas the update-process and context maps below are raw Maps.
     */
    public Map<Long,ReadyObject> getReadyAddedMap();
    public void setReadyAddedMap(Map<Long,ReadyObject> readyAddedMap);
    public Map getUpdateProcessMap();
    public void setUpdateProcessMap(Map updateProcessMap);
    public Map getContext();
    public void setContext(Map context);
    public void setCaseManager(CaseManager caseManager);
    public String getDomain();
    /**
     * Unlike the other state setters, setting the domain can fail with BPMException.
     */
    public void setDomain(String domain) throws BPMException;
    /**
     * Returns an int result instead of void, as do withdrawActivity, deleteActivity and
     * takeBackActivity further down.
     */
    public int cancelCase(String userId, BPMCase theCase, BPMProcess process) throws BPMException;
    public void suspendCase(String userId, Long caseId, boolean isSuspend) throws BPMException;
    /**
     * Returns a Long, while cancelCase takes a BPMCase and suspendCase takes a Long case id.
     * dataMap is a raw Map, so its key and value types are set by the implementation.
     */
    public Long runCase(String userId, String processId, String caseName, Map dataMap, String startStatus, String linkId, boolean isSubProcess) throws BPMException;
    public ProcessObject getCaseProcess(Long caseId) throws BPMException;
    public void replaceCaseProcess(String userId, Long caseId, String processId) throws BPMException;
    public BPMProcess addProcessToRunning(String processId) throws BPMException;
    /**
     * Takes and returns a BPMProcess, whereas addProcessToRunning starts from a process id string.
     */
    public BPMProcess updateRunningProcess(BPMProcess process) throws BPMException;
    public void replaceProcessByProcessId(String userId, BPMProcess process) throws BPMException;
    /**
     * Same operation name as above with a 1 appended, taking the process id as a String where
     * replaceProcessByProcessId takes a BPMProcess.
     */
    public void replaceProcessByProcessId1(String userId, String processId) throws BPMException;
    public void replaceProcessByProcessIndex(String userId, String processIndex, String processId) throws BPMException;
    /**
     * Returns a raw List, so callers must cast its elements. begin and length are plain ints
     * passed through unchanged.
     */
    public List getCaseList(String userId, String type, String processId, String processName, String caseName, String startUser, Date startDateAfter, Date startDateBefor, int state, int begin, int length) throws BPMException;
    /**
     * Mirrors getCaseList, but its date bounds are finishDateAfter and finishDateBefor instead of
     * start dates.
     */
    public List getHistoryCaseList(String userId, String type, String processId, String processName, String caseName, String startUser, Date finishDateAfter, Date finishDateBefor, int state, int begin, int length) throws BPMException;
    public CaseInfo getCaseInfo(String userId, Long caseId) throws BPMException;
    public CaseInfo getHistoryCase(Long caseId) throws BPMException;
    public BPMCase getCase(Long caseId) throws BPMException;
    /**
     * finishActivity, stopActivity and zcdbActivity share one parameter list. sessionData is an
     * untyped Object passed through to the implementation, as in the case data methods below.
     */
    public void finishActivity(String userId, Long caseId, String activityId, String statusId, String nextLinkId, Map dataMap, Object sessionData) throws BPMException;
    public void stopActivity(String userId, Long caseId, String activityId, String statusId, String nextLinkId, Map dataMap, Object sessionData) throws BPMException;
    public void zcdbActivity(String userId, Long caseId, String activityId, String statusId, String nextLinkId, Map dataMap, Object sessionData) throws BPMException;
    /**
     * Case data is read or written one dataId at a time, or read whole through getCaseDataMap.
     * setCaseData also returns an Object.
     */
    public Object getCaseData(Long caseId, String dataId, Object sessionData) throws BPMException;
    public Object setCaseData(Long caseId, String dataId, Object dataValue, Object sessionData) throws BPMException;
    public Map getCaseDataMap(Long caseId, Object sessionData) throws BPMException;
    public void cancelActivity(String userId, Long caseId, String activityId) throws BPMException;
    public BPMProcess getProcessRunningById(String processId) throws BPMException;
    public BPMProcess getHisProcessRunningById(String processId) throws BPMException;
    /**
     * Same lookup as the one-argument form, with an extra isFromCache flag.
     */
    public BPMProcess getProcessRunningById(String processId, boolean isFromCache) throws BPMException;
    public void clearCacheProcess()throws BPMException;
    public CaseManager getCaseManager();
    public ProcessPool getProcessPool();
    /**
     * Both return String, not manager objects.
     */
    public String getOrgManager() throws BPMException;
    public String getTaskManager() throws BPMException;
    public Transaction getTransaction() throws BPMException;
    public void setCaseReadyNode(String userId, Long caseId, String newNodeId, String oldNodeId) throws BPMException;
    public FormDatas getStartFormDatas(String processIndex, String statusId) throws BPMException;
    public FormDatas getReturnFormDatas(String processIndex, String nodeId) throws BPMException;
    public List getCaseLogList(String userId, Long caseId) throws BPMException;
    /**
     * Live and historical variants come in pairs, getCaseLogXML and getHisCaseLogXML, and
     * getCaseProcessXML and getHisCaseProcessXML. getCaseProcessXML also has an overload that
     * takes a user id and a case id.
     */
    public String getCaseLogXML(String userId, Long caseId) throws BPMException;
    public String getHisCaseLogXML(String userId, Long caseId) throws BPMException;
    public String getCaseProcessXML(String processId) throws BPMException;
    public String getHisCaseProcessXML(String processId) throws BPMException;
    public String getCaseProcessXML(String userId, Long caseId) throws BPMException;
    public List getNextHumenActivitis(Long caseId, String fromNodeId) throws BPMException;
    public int withdrawActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity) throws BPMException;
    public int deleteActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity, boolean frontad) throws BPMException;
    public int takeBackActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity) throws BPMException;
    /**
     * Takes a list of BPMActivity, where the withdraw, delete and take-back methods above take a
     * single activity.
     */
    public void addReadyActivity(String userId, BPMProcess process, BPMCase theCase, List<BPMActivity> activity) throws BPMException;
    public List<BPMParticipant> getPendingPeople(String userId, BPMCase theCase) throws BPMException;
    public List<BPMParticipant> getParticipantByActivity(String userId, BPMCase theCase,BPMActivity activity) throws BPMException;
    public void updateModifyingProcess(BPMProcess process) throws BPMException;
    public void delModifyingProcess(String processId,String userId) throws BPMException;
    /**
     * The only method here that takes an OrgManager; its result is a String.
     */
    public String checkModifyingProcess(String processId,String userId,OrgManager orgManager) throws BPMException;
    public String getModifyingProcessXML(String userId, String processId) throws BPMException;
    public BPMProcess saveModifyingProcess(String processId, String userId) throws BPMException;
    public BPMProcess getModifyingProcess(String processId, String userId) throws BPMException;
    /**
     * Keyed by a process id string, unlike the Long keys of getReadyAddedMap.
     */
    public void addReadyActivityMap(String processId, ReadyObject readyObject) throws BPMException;
    public ReadyObject getReadyObject(String processId, String userId) throws BPMException;
    public void finishProcess(BPMProcess process) throws BPMException;
    public void addHisProcess(String processId) throws BPMException;
    public void saveHisCase(BPMCase hisCase) throws BPMException;
    public void deleteCase(BPMCase theCase) throws BPMException;
    public void deleteProcess(String processId)throws BPMException;
}
