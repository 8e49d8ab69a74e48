/*
 * Implements the workflow engine for one domain. setDomain reads the domain's configuration,
 * checks the license, registers the process pool, initialises the role managers and the pool, and
 * then the engine serves requests. So setProcessPool must come before setDomain, and the listener
 * and case manager must be set before any case operation. Most case operations build a fresh
 * BPMExecute from the shared fields (domain, context, database, pool, case manager, listener) and
 * delegate to it; they rethrow BPMException unchanged and wrap any other exception. Case queries
 * go to the CaseManager, usually trying the live case first and then the history case. Process
 * editing is tracked through the updateProcessMap cache, LockManager locks and readyAddedMap, all
 * keyed by the process id parsed as a Long.
 */
package net.brirozo.bpm.engine.execute;

import com.rentedex.v3x.common.cache.CacheAccessable;
import com.rentedex.v3x.common.cache.CacheFactory;
import com.rentedex.v3x.common.cache.CacheMap;
import com.rentedex.v3x.common.exceptions.BusinessException;
import com.rentedex.v3x.common.lock.domain.Lock;
import com.rentedex.v3x.common.lock.manager.LockManager;
import com.rentedex.v3x.common.web.util.ApplicationContextHolder;
import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;
import com.rentedex.v3x.organization.domain.V3xOrgMember;
import com.rentedex.v3x.organization.manager.OnLineManager;
import com.rentedex.v3x.organization.manager.OrgManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.database.HibernateTransaction;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.ReadyObject;
import net.brirozo.bpm.definition.dataobject.DataTypeManager;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.CaseLog;
import net.brirozo.bpm.engine.wapi.FormDatas;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.ProcessEngine;
import net.brirozo.bpm.engine.wapi.ProcessObject;
import net.brirozo.bpm.engine.wapi.Transaction;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.license.LicenseManager;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.xml.StringXMLElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessEngineImpl implements ProcessEngine
{

    /**
     * Used for the init messages in setDomain, the license failure in runCase and errors from
     * member lookup; other warnings go to System.out or System.err.
     */
    private static final Log log = LogFactory.getLog(ProcessEngineImpl.class);

    /**
     * 	执行期间的监听管理
     */
    private ExecutListnerList listener;

    /**
     * 	引擎所管理的域
     */
    private String domain;

    /**
     * 	数据库来源
     */
    private String database;

    /**
     * 	上下文
     */
    private Map context;

    /**
     * 	机构管理
     */
    private String orgName;

    /**
     * 	流程池管理
     */
    private ProcessPool processPool;

    /**
     * 	流程case管理类
     */
    private CaseManager caseManager;

    /**
     * 	流程角色管理类
     */
    private RoleManager processRoleManager;

    /**
     * 	任务角色管理类
     */
    private RoleManager taskRoleManager;

    /**
     *	授权管理类
     */
    private LicenseManager licenseManager;

    /**
     * Leaves every collaborator unset except the cache map and lock manager created by field
     * initialisers; the setters and setDomain must run before the engine can execute cases.
     */
    public ProcessEngineImpl()
    {
    }

    /**
     *  设置执行监听
     */
    public void setListener(ExecutListnerList listener)
    {
        // Shared by every BPMExecute this engine creates and used directly by the replace-process
        // methods, so it must be set before those run.
        this.listener = listener;
    }

    /**
     *  设置流程池
     */
    public void setProcessPool(ProcessPool processPool)
    {
        // Must be set before setDomain, which registers this pool with org management and
        // ProcessPoolManager and then calls initPool on it.
        this.processPool = processPool;
    }
	/**
	 * Concatenated in setDomain with BPMExecute.ense and DataManager._xml to form the second
	 * argument to the LicenseManager constructor.
	 */
	private String lic = "lic";

    /**
     * Cache factory scoped to this class; it creates updateProcessMap below and is reused if that
     * map has to be created again.
     */
    private CacheAccessable cacheFactory = CacheFactory.getInstance(ProcessEngineImpl.class);
    /**
     * Holds processes currently being edited, keyed by Long process id: updateModifyingProcess
     * fills it, saveModifyingProcess and delModifyingProcess remove entries, and
     * checkModifyingProcess reads it to report a conflicting editor.
     */
    private CacheMap updateProcessMap = cacheFactory.createMap("updateProcessMap");
    
    /**
     * Not created by this class; it stays null until setReadyAddedMap is called, and while it is
     * null addReadyActivityMap stores nothing and getReadyObject returns null.
     */
    private Map<Long,ReadyObject> readyAddedMap;
    /**
     * Looked up by bean name from the application context when the object is constructed, so an
     * instance can only be built once that context is available.
     */
    private LockManager lockManager = (LockManager)ApplicationContextHolder.getBean("colLockManager");
    
    /**
     * 
     * 描述：getReadyAddedMap 获得已添加节点的信息
     * @return Map
     */
    @Override
    public Map<Long,ReadyObject> getReadyAddedMap() {
		// Returns the field itself, so callers that change the returned map change the state the
		// ready-object methods read.
		return readyAddedMap;
	}

    /**
     * 
     * 描述：setReadyAddedMap 设置已添加节点的信息
     * @param readyAddedMap void
     */
    @Override
	public void setReadyAddedMap(Map<Long,ReadyObject> readyAddedMap) {
		this.readyAddedMap = readyAddedMap;
	}

	/**
     * 
     * 描述：getUpdateProcessMap获得被修改流程的信息
     * @return Map
     * 
     */
    @Override
    public Map getUpdateProcessMap() {
        // Converts the cache map to a plain Map through toMap; it does not return the cache object
        // held in updateProcessMap.
        return updateProcessMap.toMap();
    }

    /**
     * 
     * 描述：setUpdateProcessMap 设置修改流程的信息
     * @param updateProcessMap void
     */
    @Override
    public void setUpdateProcessMap(Map updateProcessMap) {
        // Replaces the contents of the existing cache map through replaceAll instead of
        // reassigning the field, so the other editing methods keep working on the same cache map.
        this.updateProcessMap.replaceAll(updateProcessMap);
    }

    /**
     *	得到上下文
     */
    @Override
    public Map getContext()
    {
        // Context map handed unchanged to every BPMExecute created by this engine.
        return context;
    }

    /**
     *  设置上下文
     */
    @Override
    public void setContext(Map context)
    {
        // Only affects BPMExecute instances created after this call, because each one receives the
        // field's value at construction.
        this.context = context;
    }

    /**
     *  设置case管理类
     */
    @Override
    public void setCaseManager(CaseManager caseManager)
    {
        // Required before any case query or execution, since nearly every case method dereferences
        // caseManager without a null check.
        this.caseManager = caseManager;
    }

    /**
     * 	得到本引擎所代表的域
     */
    @Override
    public String getDomain()
    {
        // Null until setDomain has been called.
        return domain;
    }

    /**
     * 功能描述	设置域并初始化引擎
     * @throws 	BPMException
     */
    @Override
    public void setDomain(String domain) throws BPMException
    {
        // A BPMException from any step is rethrown as is; any other exception is logged and
        // replaced by SYSTEM_ERROR.
        try
        {
            // Stored before anything else, so the domain is recorded even if a later step fails or
            // the license check ends initialisation early.
            this.domain = domain;

            //	获取机构信息
            orgName = EngineConfig.getConfig(domain).org_manager;
            database = EngineConfig.getConfig(domain).database;
            // A missing org manager name only prints a message; initialisation continues and the
            // lookup below is attempted with that name.
            if (orgName == null || orgName.equals(""))
            {
                System.out.println(MessageUtil.getString("Run.EngineNoOrg", domain));
            }

            //	获取权限管理信息
            String taskManager = EngineConfig.getConfig(domain).task;
            // A missing task manager is likewise only printed; the same value is still passed to
            // RoleManager.getTaskManager further down.
            if (taskManager == null || taskManager.equals(""))
            {
                System.out.println(MessageUtil.getString("Run.EngineNoTask", domain));
            }
            //  注册license
            licenseManager = new LicenseManager(EngineConfig.getEngineHome(), lic + BPMExecute.ense + DataManager._xml);
            try
            {
                // If check throws IOException, the method returns without error. The pool is then
                // neither registered nor initialised, and both role managers stay null.
                licenseManager.check();
            }
            catch (IOException e1)
            {
                // 不做操作
                return;
            }

            // Marks the start of the part that runs only after the license check has passed.
            log.info("------" + MessageUtil.getString("Run.EngineBeginInit", domain));

            //	获取org管理数据
            OrgManagement orgManager = WAPIFactory.getOrgManagement(orgName);
            // When no org manager is found under orgName, a message is printed and the listener
            // registration below is skipped; registration with ProcessPoolManager still happens.
            if (orgManager == null)
            {
                System.out.println(MessageUtil.getString("Run.Run.EngineOrgNotExist", new Object[] { domain, orgName }));
            }

            //	在org管理数据中注册监听
            if (orgManager != null)
            {
                // Registers the process pool to receive organisation change notifications from org
                // management.
                orgManager.addChangeListner(processPool);
            }

            //按域登记流程池
            ProcessPoolManager.add(domain, processPool);

            //初始化机构数据
            WorkFlowOrgManager.init();

            //得到流程角色管理类
            processRoleManager = RoleManager.getManager(domain);

            //获取权限的管理类
            taskRoleManager = RoleManager.getTaskManager(taskManager);
            // A null task role manager is only reported; the field stays null and
            // getTaskRoleManager will return null. Next the data type manager is initialised, and
            // the pool is initialised last, after all its collaborators exist.
            if (taskRoleManager == null)
            {
                System.out.println(MessageUtil.getString("Run.EngineTaskNotExist", new Object[] { domain, taskManager }));
            }

            //初始化数据类型管理类
            DataTypeManager.getManager().init();

            
            //初始化流程池
            processPool.initPool();

            // Logged only when every step above, including initPool, has completed.
            log.info("------" + MessageUtil.getString("Run.EngineEndInit", domain));
        }
        catch (BPMException e)
        {
            // Rethrown unchanged so that callers see the original error code.
            throw e;
        }
        catch (Exception e)
        {
            // The cause is logged here; the replacement SYSTEM_ERROR exception does not carry it.
            log.info("", e);
            throw new BPMException("SYSTEM_ERROR");
        }
    }

    /**
     * 
     * 描述：cancelCase 取消case
     * @param userId
     * @param theCase
     * @param process
     * @return int
     * @throws BPMException
     */
    @Override
    public int cancelCase(String userId, BPMCase theCase, BPMProcess process) throws BPMException
    {
        // A new BPMExecute is built for each call from the engine's current fields, so no
        // execution state is kept between calls.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            // Returns the int result of BPMExecute.CancelCase as is; checked exceptions other than
            // BPMException are wrapped.
            return execute.CancelCase(userId, theCase, process);
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 
     * 描述：suspendCase 暂停case
     * @param userId
     * @param caseId
     * @param isSuspend void
     * @throws BPMException
     */
    @Override
    public void suspendCase(String userId, Long caseId, boolean isSuspend) throws BPMException
    {
        // Unlike most operations, there is no try block here, so whatever SuspendCase throws
        // propagates unchanged.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        execute.SuspendCase(userId, caseId, isSuspend);
    }

    /**
     * 功能描述  流程启动
     */
    @Override
    public Long runCase(
        String userId,
        String processId,
        String caseName,
        Map dataMap,
        String startStatus,
        String linkId,
        boolean isSubProcess)
        throws BPMException
    {
        //会新创建一个流程实例
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        // Checked before the case is created; this overload has no case to return on failure.
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            log.error("runCase", e1);
            // When the license check fails, the error is logged and 0 is returned instead of a
            // real case id, so callers must treat 0 as no case created.
            return 0L;
        }
        try
        {
        	//最关键地方StartCase
            long caseId =
                execute.StartCase(
                    WorkFlowOrgManager.getWorkFlowOrgManager(domain),
                    processRoleManager,
                    userId,
                    processId,
                    caseName,
                    dataMap,
                    startStatus,
                    linkId,
                    isSubProcess);
            return caseId;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 得到流程实例
     */
    @Override
    public ProcessObject getCaseProcess(Long caseId) throws BPMException
    {
        // Remembers a failure from the live-case lookup so it can be reported if the history
        // lookup also finds nothing.
        BPMException ex = null;
        BPMCase theCase = null;
        
        try 
        {
            // Tried first against live cases; a BPMException here does not stop the history lookup
            // below.
            theCase = caseManager.getCaseInfo(caseId);
        }
        catch(BPMException e) 
        {
            ex = e;
            theCase = null;
        }
        // The history store is consulted whenever the live lookup gave null, whether by returning
        // null or by throwing.
        if(theCase == null)
            theCase = caseManager.getHistoryCase(caseId);
        // If a history case is found, the earlier exception is discarded. If not, the original
        // exception is thrown in preference to CASE_NOT_EXITE.
        if(theCase == null && ex != null)
        {
            throw ex;
        }
        if(theCase == null)
        {
            // Reached only when both lookups returned null without an exception.
            throw new BPMException("CASE_NOT_EXITE", new Object[] { new Long(caseId) });
        }

        // Resolves the case's process by its process index in the pool; the pool's result,
        // including null, is returned as is.
        return processPool.getRunningProcess(theCase.getProcessIndex());
    }

    /**
     * 根据case的id 以及新的processId重新指定流程
     */
    @Override
    public void replaceCaseProcess(String userId, Long caseId, String processId) throws BPMException
    {
        // Loads the new definition and adds it to the running pool first, so the case can refer to
        // a process that is already running.
        BPMProcess process = addProcessToRunning(processId);
        // The case's process id, index and name are all taken from the same loaded process,
        // keeping the three consistent.
        BPMCase theCase = caseManager.getCase(caseId);
        theCase.setProcessId(processId);
        theCase.setProcessIndex(process.getIndex());
        theCase.setProcessName(process.getName());

        // The case is saved before the listener is told, so listeners see the replaced process
        // already persisted.
        updateCase(theCase);

        listener.onCaseReplaceProcess(domain, process, theCase);
    }
    /**
     * 
     * 描述：addProcessToRunning  从流程定义管理中取得指定流程，并加入流程池
     * @param processId
     * @return
     * @throws BPMException BPMProcess
     */
    @Override
    public BPMProcess addProcessToRunning(String processId) throws BPMException
    {
        //从存放生效流程的数据库中得到流程定义
        ProcessDefManager processDef = WAPIFactory.getProcessDefManager(domain);
        // Fetches the ready definition under the fixed user id "admin", whoever the caller is.
        BPMProcess process = (BPMProcess) processDef.getProcessInReady("admin", processId);

        // A missing definition stops the method before the pool is changed.
        if (process == null)
        {
            throw new BPMException("START_PROCESS_NOT_FOUND", new Object[] { processId });
        }
        //添加到流程池中
        processPool.addRunningProcess(process);
        
        return process;
    }

    /**
     * 
     * 描述：updateRunningProcess  更新流程池中指定的流程
     * @param process
     * @return
     * @throws BPMException BPMProcess
     */
    @Override
    public BPMProcess updateRunningProcess(BPMProcess process) throws BPMException
    {
        try
        {
            // Any BPMException from the pool is mapped to START_PROCESS_NOT_FOUND with the process
            // id; the original exception is not attached.
            processPool.updateRunningProcess(process);
        }
        catch (BPMException e)
        {
            throw new BPMException("START_PROCESS_NOT_FOUND", new Object[] { process.getId()});
        }
        return process;
    }

    /**
     * 代理重新指定某个Process处理流程
     */
    @Override
    public void replaceProcessByProcessId(String userId, BPMProcess process) throws BPMException
    {
        // Unlike replaceProcessByProcessId1, this uses the given process object directly instead
        // of reloading it, and fires no listener event.
        String processId = process.getId();
        processPool.addRunningProcess(process);
        // Selects the cases by the new process's id, so only cases already bound to that id are
        // refreshed with its current index and name.
        List list = caseManager.getCaseByProcessId(processId);
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                CaseRunDAO theCase = (CaseRunDAO) list.get(i);
                theCase.setProcessId(processId);
                theCase.setProcessIndex(process.getIndex());
                theCase.setProcessName(process.getName());
                // fillData runs after the three fields are set and before the save, so the saved
                // record includes them.
                theCase.fillData();
                updateCase(theCase);
            }
        }
    }

    /**
     * 代理重新指定某个Process处理流程
     */
    @Override
    public void replaceProcessByProcessId1(String userId, String processId) throws BPMException
    {
        // Reloads the ready definition by id and puts it into the pool before rebinding every case
        // that uses that id.
        BPMProcess process = addProcessToRunning(processId);
        List list = caseManager.getCaseByProcessId(processId);
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                CaseRunDAO theCase = (CaseRunDAO) list.get(i);
                theCase.setProcessId(processId);
                theCase.setProcessIndex(process.getIndex());
                theCase.setProcessName(process.getName());
                theCase.fillData();
                updateCase(theCase);

                // One onCaseReplaceProcess event is fired per case, after that case has been
                // saved.
                listener.onCaseReplaceProcess(domain, process, theCase);
            }
        }
    }

    /**
     * 代理重新指定某个索引Process处理流程
     */
    @Override
    public void replaceProcessByProcessIndex(String userId, String processIndex, String processId)
        throws BPMException
    {
        // Throws START_PROCESS_NOT_FOUND when the definition is missing.
        BPMProcess process = addProcessToRunning(processId);
        if (process == null)
        {
            throw new BPMException("PROCESS_NOT_EXITE_IN_RUN", new Object[] { processIndex });
        }

        // Cases are selected by their old process index and moved to the new process id and index;
        // for example, cases on index A are rebound to the index of the newly loaded process.
        List list = caseManager.getCaseByProcessIndex(processIndex);
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                CaseRunDAO theCase = (CaseRunDAO) list.get(i);
                theCase.setProcessId(processId);
                theCase.setProcessIndex(process.getIndex());
                theCase.setProcessName(process.getName());
                theCase.fillData();
                updateCase(theCase);
                listener.onCaseReplaceProcess(domain, process, theCase);
            }
        }
    }

    /**
     * 得到Case list
     */
    @Override
    public List getCaseList(
        String userId,
        String type,
        String processId,
        String processName,
        String caseName,
        String startUser,
        Date startDateAfter,
        Date startDateBefor,
        int state,
        int begin,
        int length)
        throws BPMException
    {
        try
        {
            // Without a DAO on the case manager, the query runs through a BPMCaseDataUtil opened
            // on this domain's database; otherwise the DAO runs it with the same arguments.
            if (caseManager.getBpmCaseDao() == null)
            {
                return new BPMCaseDataUtil(database).getCaseList(
                    WorkFlowOrgManager.getWorkFlowOrgManager(domain),
                    processRoleManager,
                    processPool,
                    userId,
                    type,
                    processId,
                    processName,
                    caseName,
                    startUser,
                    startDateAfter,
                    startDateBefor,
                    state,
                    begin,
                    length);
            }
            return caseManager.getBpmCaseDao().getCaseList(
                WorkFlowOrgManager.getWorkFlowOrgManager(domain),
                processRoleManager,
                processPool,
                userId,
                type,
                processId,
                processName,
                caseName,
                startUser,
                startDateAfter,
                startDateBefor,
                state,
                begin,
                length);
        }
        catch (DatabaseException e)
        {
            // The DatabaseException is mapped to DATABASE_ERROR without its cause.
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 得到History Case list
     */
    @Override
    public List getHistoryCaseList(
        String userId,
        String type,
        String processId,
        String processName,
        String caseName,
        String startUser,
        Date finishDateAfter,
        Date finishDateBefor,
        int state,
        int begin,
        int length)
        throws BPMException
    {
        try
        {
            // Same choice between DAO and BPMCaseDataUtil as getCaseList, but the dates filter on
            // finish time instead of start time.
            if (caseManager.getBpmCaseDao() == null)
            {
                return new BPMCaseDataUtil(database).getHistoryCaseList(
                    WorkFlowOrgManager.getWorkFlowOrgManager(domain),
                    processRoleManager,
                    processPool,
                    userId,
                    type,
                    processId,
                    processName,
                    caseName,
                    startUser,
                    finishDateAfter,
                    finishDateBefor,
                    state,
                    begin,
                    length);
            }
            return caseManager.getBpmCaseDao().getHistoryCaseList(
                WorkFlowOrgManager.getWorkFlowOrgManager(domain),
                processRoleManager,
                processPool,
                userId,
                type,
                processId,
                processName,
                caseName,
                startUser,
                finishDateAfter,
                finishDateBefor,
                state,
                begin,
                length);
        }
        catch (DatabaseException e)
        {
            // The DatabaseException is mapped to DATABASE_ERROR without its cause.
            throw new BPMException("DATABASE_ERROR");
        }

    }

    /**
     * 得到指定Case
     */
    @Override
    public CaseInfo getCaseInfo(String userId, Long caseId) throws BPMException
    {
        // Looks only at live cases and returns null when none is found, unlike getCase, which
        // falls back to history and throws.
        BPMCase theCase = caseManager.getCaseInfo(caseId);
        if (theCase == null)
        {
            return null;
        }
        else
        {
            // Returns a CaseInfo built by createCaseInfo instead of the BPMCase itself.
            return theCase.createCaseInfo();
        }
    }

    /**
     * 得到指定History Case
     */
    @Override
    public CaseInfo getHistoryCase(Long caseId) throws BPMException
    {
        // Looks only in history and returns null when the case is absent there.
        BPMCase theCase = caseManager.getHistoryCase(caseId);
        if (theCase == null)
        {
            return null;
        }
        else
        {
            return theCase.createCaseInfo();
        }
    }

    /**
     * Returns the live case if present, otherwise the history case; CASE_NOT_EXITE is thrown only
     * when both are missing.
     */
    @Override
    public BPMCase getCase(Long caseId) throws BPMException
    {
        BPMCase theCase = caseManager.getCase(caseId);
        if (theCase == null)
        {
            theCase = caseManager.getHistoryCase(caseId);
            if (theCase == null)
                throw new BPMException("CASE_NOT_EXITE", new Long[] { new Long(caseId)});

        }
        return theCase;
    }

    /**
     * 流程处理流程
     */
    @Override
    public void finishActivity(
        String userId,
        Long caseId,
        String activityId,
        String statusId,
        String nextLinkId,
        Map dataMap,
        Object sessionData)
        throws BPMException
    {
        // This overload takes only the case id and performs no license check, unlike the internal
        // overload that takes the process, case and activity objects.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            // Unboxes caseId, so a null caseId fails here with NullPointerException, which the
            // generic catch wraps as a BPMException.
            execute.FinishActivity(userId, caseId.longValue(), activityId, statusId, nextLinkId, dataMap, sessionData);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 
     * 描述：stopActivity 子流程重新提交
     * @param userId
     * @param caseId
     * @param activityId
     * @param statusId
     * @param nextLinkId
     * @param dataMap
     * @param sessionData
     * @throws BPMException void
     */
    @Override
    public void stopActivity(
            String userId,
            Long caseId,
            String activityId,
            String statusId,
            String nextLinkId,
            Map dataMap,
            Object sessionData)
            throws BPMException
    {
        // Same pattern as finishActivity: a fresh BPMExecute, no license check, and
        // non-BPMException failures wrapped.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            execute.StopActivity(userId, caseId.longValue(), activityId, statusId, nextLinkId, dataMap, sessionData);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }
   
    /**
     * 功能描述  暂存代办流程处理流程
     */
    @Override
    public void zcdbActivity(
            String userId,
            Long caseId,
            String activityId,
            String statusId,
            String nextLinkId,
            Map dataMap,
            Object sessionData)
            throws BPMException
    {
        // Delegates to BPMExecute.zcdbActivity with the case id unboxed; no license check in this
        // overload.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            execute.zcdbActivity(userId, caseId.longValue(), activityId, statusId, nextLinkId, dataMap, sessionData);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }


    /**
     * Single save path used by replaceCaseProcess, the replace-by-process methods and setCaseData;
     * it persists the whole case through the case manager.
     */
    public void updateCase(BPMCase theCase) throws BPMException
    {
        caseManager.save(theCase);
    }

    ///////////////////////////////////////////内部调用的接口///////////////////////////////////////////////////
    /**
     * 功能描述	流程处理流程 ／ 跳过流程
     */
    public void finishActivity(
        String userId,
        BPMProcess process,
        BPMCase theCase,
        BPMActivity activity,
        String statusId,
        String nextLinkId,
        Map dataMap,
        Object sessionData)
        throws BPMException
    {
        // Used by callers that already hold the loaded process, case and activity, so BPMExecute
        // does not have to resolve them by id.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            // On IOException from the license check the method returns silently, so the activity
            // is not finished and the caller gets no error.
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return;
        }
        try
        {
            execute.FinishActivity(userId, process, theCase, activity, statusId, nextLinkId, dataMap, sessionData);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 功能描述	流程处理流程 ／ 跳过流程
     */
    public void stopActivity(
        String userId,
        BPMProcess process,
        BPMCase theCase,
        BPMActivity activity,
        String statusId,
        String nextLinkId,
        Map dataMap,
        Object sessionData)
        throws BPMException
    {
        // Same flow as the internal finishActivity, but delegates to StopActivity; a failed
        // license check returns silently.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return;
        }
        try
        {
            execute.StopActivity(userId, process, theCase, activity, statusId, nextLinkId, dataMap, sessionData);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }
    
    /**
     * 功能描述	暂存待办流程 ／ 跳过流程
     */
    public void zcdbActivity(
            String userId,
            BPMProcess process,
            BPMCase theCase,
            BPMActivity activity,
            String statusId,
            String nextLinkId,
            Map dataMap,
            Object sessionData)
            throws BPMException
    {
        // Same flow again, delegating to zcdbActivity; a failed license check returns silently.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return;
        }
        try
        {
            execute.zcdbActivity(userId, process, theCase, activity, statusId, nextLinkId, dataMap, sessionData);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }
    /**
     * 功能描述	取回流程处理 
     */
    public void _takeBackActivity(
        String userId,
        BPMProcess process,
        BPMCase theCase,
        BPMActivity activity,
        String statusId,
        String nextLinkId,
        Map dataMap,
        Object sessionData)
        throws BPMException
    {
        // License check first, then delegation to BPMExecute._takeBackActivity with the full
        // status and data arguments; a failed check returns silently.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return;
        }
        try
        {
            execute._takeBackActivity(userId, process, theCase, activity, statusId, nextLinkId, dataMap, sessionData);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 得到流程数据
     */
    @Override
    public Object getCaseData(Long caseId, String dataId, Object sessionData) throws BPMException
    {
        // Reads the value from the case's data map, resolved from sessionData or the case manager
        // as getCaseDataMap does.
        Map datamap = getCaseDataMap(caseId, sessionData);
        return datamap.get(dataId);
    }

    /**
     * 设置流程数据
     */
    @Override
    public Object setCaseData(Long caseId, String dataId, Object dataValue, Object sessionData)
        throws BPMException
    {
        BPMCase theCase = null;
        // A non-null sessionData is taken to be the case itself and must be a BPMCase; in that
        // case caseId is not used.
        if (sessionData != null)
        {
            theCase = (BPMCase) sessionData;
        }
        else
        {
            // Loaded from live cases only; a case that exists only in history gives null here.
            theCase = caseManager.getCase(caseId);
        }
        if (theCase == null)
        {
            return null;
        }
        else
        {
            Map datamap = theCase.getDataMap();
            Object oldData = datamap.get(dataId);
            // Writes straight into the case's map, then saves the whole case; the previous value,
            // or null, is returned.
            datamap.put(dataId, dataValue);
            updateCase(theCase);
            return oldData;
        }
    }

    /**
     * 得到流程数据的列表
     */
    @Override
    public Map getCaseDataMap(Long caseId, Object sessionData) throws BPMException
    {
        BPMCase theCase = null;
        // Same resolution rule as setCaseData: a non-null sessionData must be the BPMCase,
        // otherwise the live case is loaded by id.
        if (sessionData != null)
        {
            theCase = (BPMCase) sessionData;
        }
        else
        {
            theCase = caseManager.getCase(caseId);
        }
        if (theCase == null)
        {
            return null;
        }
        else
        {
            // Returns the case's own data map, so changes made to it by callers are saved only
            // when the case is saved.
            return theCase.getDataMap();
        }
    }

    /**
     * 取消活动
     */
    @Override
    public void cancelActivity(String userId, Long caseId, String activityId) throws BPMException
    {
        // Delegates to CancelActivity with the boxed case id; no license check on this path.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            execute.CancelActivity(userId, caseId, activityId);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }

    }

    /**
     * 流程执行的时候设计到的监听
     */
    public ExecutListnerList getListener()
    {
        // Exposes the same listener list that every BPMExecute created here receives.
        return listener;
    }

    /**
     * process流程是否实例化
     */
    public BPMProcess getProcess(String processIndex) throws BPMException
    {
        //从流程池中取得流程，如果不存在返回null
        BPMProcess process = processPool.getRunningProcess(processIndex);

        // A missing process is only printed to System.err and null is returned, unlike
        // getProcessRunningById(id, true), which throws.
        if (process == null)
        {
            System.err.println(MessageUtil.getString("PROCESS_NOT_EXITE_IN_RUN", processIndex));
        }
        return process;
    }

    /*
     * 从流程池中取得运行中的流程，不存在时抛出异常
     */
    @Override
    public BPMProcess getProcessRunningById(String processId) throws BPMException
    {
        // Uses the throwing variant, so a process absent from the pool raises
        // PROCESS_NOT_EXITE_IN_RUN.
        return this.getProcessRunningById(processId, true);
    }

    /*
     * 根据原processId从已结束的流程中查找是否存在此流程，有的话说明该流程是正常结束的流程，读取后继续执行。
     */
    @Override
    public BPMProcess getHisProcessRunningById(String processId) throws BPMException
    {
        // Looks up the process among the finished processes held by the pool, using the id given.
        return processPool.getHisRunningProcess(processId);
    }
    
    /*
     * isFromCache为true时，流程不存在则抛出异常
     */
    @Override
    public BPMProcess getProcessRunningById(String processId, boolean isFromCache) throws BPMException
    {
        // When isFromCache is true a missing process throws; when false the pool's result,
        // possibly null, is returned unchanged.
        if (isFromCache)
        {
            BPMProcess process = processPool.getRunningProcess(processId);
            if (process == null)
                throw new BPMException("PROCESS_NOT_EXITE_IN_RUN");
            else
                return process;
        }
        else
        {
            return processPool.getRunningProcess(processId);
        }
    }
    
    /**
     * 从缓存中清除所有流程的定义类
     */
    @Override
    public void clearCacheProcess()throws BPMException
    {
        // Delegates to the pool to clear all cached process definition classes.
        processPool.clearAllProcessClass();
    }

    /**
     * 得到流程case管理类
     */
    @Override
    public CaseManager getCaseManager()
    {
        return caseManager;
    }

    /**
     * 得到流程池
     */
    @Override
    public ProcessPool getProcessPool()
    {
        return processPool;
    }

    /**
     * 得到本域数据库
     */
    public String getDatabase()
    {
        return database;
    }

    /**
     * 得到机构管理信息
     */
    @Override
    public String getOrgManager() throws BPMException
    {
        return orgName;
    }

    /**
     * 得到角色管理信息
     */
    @Override
    public String getTaskManager() throws BPMException
    {
        // Reads the task manager name from EngineConfig on every call instead of from a stored
        // field.
        return EngineConfig.getConfig(domain).task;
    }

    /**
     * 得到transaction
     */
    @Override
    public Transaction getTransaction() throws BPMException
    {
        try
        {
            // Opens a new session on this domain's database for each call, so each returned
            // Transaction has its own session.
            return new HibernateTransaction(DataUtil.openSession(this.database));
        }
        catch (DatabaseException e)
        {
            // The DatabaseException is mapped to DATABASE_ERROR without its cause.
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 得到本域的WorkFlowOrgManager
     */
    public WorkFlowOrgManager getWorkFlowOrgManager()
    {
        // Resolves the per-domain org manager on each call through the static lookup.
        return WorkFlowOrgManager.getWorkFlowOrgManager(domain);
    }

    /**
     * 得到流程角色管理类
     * @return 流程角色管理对象
     */
    public RoleManager getProcessRoleManager()
    {
        return processRoleManager;
    }

    /**
     * 得到任务角色管理类
     * @return 流程权限管理对象
     */
    public RoleManager getTaskRoleManager()
    {
        return taskRoleManager;
    }

    /**
     * 重新设置case的待办节点
     */
    @Override
    public void setCaseReadyNode(String userId, Long caseId, String newNodeId, String oldNodeId)
        throws BPMException
    {
        // getCase throws CASE_NOT_EXITE if the case is neither live nor in history.
        BPMCase theCase = getCase(caseId);
        // With no old node given, the first entry of the ready list is used; for example, ready
        // nodes [N1, N2] give old node N1.
        if (oldNodeId == null)
        {
            List list = theCase.getReadyActivityList();
            if (list != null)
            {
                if (list.size() > 0)
                {
                    ReadyNode ready = (ReadyNode) list.get(0);
                    oldNodeId = ready.getId();
                }
            }
        }
        // Still null means the case had no ready node, so the replacement is refused before any
        // BPMExecute is created.
        if (oldNodeId == null)
            throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] { oldNodeId });
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            // Delegates the actual move from oldNodeId to newNodeId to BPMExecute.setReadyNode.
            execute.setReadyNode(userId, caseId, oldNodeId, newNodeId);
            return;
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 初始化流程的手动节点表达式
     */
    @Override
    public FormDatas getStartFormDatas(String processIndex, String statusId) throws BPMException
    {
        // The process comes from getProcess, which returns null rather than throwing when the
        // index is not in the pool.
        BPMProcess process = getProcess(processIndex);
        return process.getStartFormDatas(statusId);
    }

    /**
     * 流程退文手动节点表达式
     */
    @Override
    public FormDatas getReturnFormDatas(String processIndex, String nodeId) throws BPMException
    {
        // Same lookup as getStartFormDatas; the node id selects which return form data is built.
        BPMProcess process = getProcess(processIndex);

        return process.getReturnFormDatas(nodeId);
    }

    /**
     * 得到case的日志列表
     */
    @Override
    public List getCaseLogList(String userId, Long caseId) throws BPMException
    {
        // Falls back from live to history, throwing CASE_NOT_EXITE only when both are missing.
        BPMCase theCase = caseManager.getCase(caseId);
        if (theCase == null)
        {
            theCase = caseManager.getHistoryCase(caseId);
        }
        if (theCase == null)
        {
            throw new BPMException("CASE_NOT_EXITE", new Long[] { new Long(caseId) });
        }
        return theCase.getCaseLogList();
    }

    /**
     * 取出caseLogList并转换为XML
     */
    @Override
    public String getCaseLogXML(String userId, Long caseId) throws BPMException
    {
        BPMCase theCase = caseManager.getCase(caseId);
        if (theCase == null)
        {
            theCase = caseManager.getHistoryCase(caseId);
        }
        if (theCase == null)
        {
            throw new BPMException("CASE_NOT_EXITE", new Long[] { new Long(caseId) });
        }
        List list = theCase.getCaseLogList();
        // Each CaseLog appends itself under a caseLog root; an empty or null log list yields just
        // the root element.
        StringXMLElement rootNode = new StringXMLElement("caseLog");
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                CaseLog caseLog = (CaseLog) list.get(i);
                caseLog.toXML(rootNode);
            }
        }
        return rootNode.toString();
    }
    
    @Override
    public String getHisCaseLogXML(String userId, Long caseId) throws BPMException
    {
        // Same as getCaseLogXML but reads through getHisCase and getHisHistoryCase, the lookups
        // for finished processes.
        BPMCase theCase = caseManager.getHisCase(caseId);
        if (theCase == null)
        {
            theCase = caseManager.getHisHistoryCase(caseId);
        }
        if (theCase == null)
        {
            throw new BPMException("CASE_NOT_EXITE", new Long[] { new Long(caseId) });
        }
        List list = theCase.getCaseLogList();
        StringXMLElement rootNode = new StringXMLElement("caseLog");
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                CaseLog caseLog = (CaseLog) list.get(i);
                caseLog.toXML(rootNode);
            }
        }
        return rootNode.toString();
    }

    @Override
    public String getCaseProcessXML(String processId) throws BPMException
    {
        // Returns null instead of throwing when the id is not among the running processes.
        BPMProcess process = processPool.getRunningProcess(processId);
        if (process != null)
        {
            StringXMLElement rootNode = new StringXMLElement("processes");
            process.toXML(rootNode);
            return rootNode.toString();
        }
        else
            return null;
    }

    @Override
    public String getHisCaseProcessXML(String processId) throws BPMException
    {
        // Same as getCaseProcessXML(String), but looks among finished processes.
        BPMProcess process = processPool.getHisRunningProcess(processId);
        if (process != null)
        {
            StringXMLElement rootNode = new StringXMLElement("processes");
            process.toXML(rootNode);
            return rootNode.toString();
        }
        else
            return null;
    }

    @Override
    public String getCaseProcessXML(String userId, Long caseId) throws BPMException
    {
        BPMCase theCase = caseManager.getCase(caseId);
        if (theCase == null)
        {
            theCase = caseManager.getHistoryCase(caseId);
        }
        if (theCase == null)
        {
            throw new BPMException("CASE_NOT_EXITE", new Long[] { new Long(caseId) });
        }
        // Finds the process through the case's process index, after a live-then-history case
        // lookup.
        BPMProcess process = processPool.getRunningProcess(theCase.getProcessIndex());
        StringXMLElement rootNode = new StringXMLElement("processes");
        process.toXML(rootNode);
        return rootNode.toString();
    }

    @Override
    public List getNextHumenActivitis(Long caseId, String fromNodeId) throws BPMException
    {
        // getCaseProcess throws when the case cannot be found, so the null check only covers a
        // process missing from the pool.
        BPMProcess process = (BPMProcess) getCaseProcess(caseId);
        if (process == null)
            return null;
        List list = new ArrayList();
        // The process adds the ids of its sub processes to the empty list passed in.
        process.getSubProcessIds(list);
        List subProcessList = null;
        ProcessDefManager processDef = WAPIFactory.getProcessDefManager(domain);
        for (int i = 0; i < list.size(); i++)
        {
            String subProcessId = (String) list.get(i);
            // Each sub process is loaded from the ready definitions as "admin"; one missing
            // definition aborts the whole call.
            BPMProcess subProcess = (BPMProcess) processDef.getProcessInReady("admin", subProcessId);
            if (subProcess == null)
            {
                throw new BPMException("PROCESS_NOT_EXITE_IN_RUN");
            }
            // Stays null when the process has no sub processes, and is passed on as null in that
            // case.
            if (subProcessList == null)
                subProcessList = new ArrayList();
            subProcessList.add(subProcess);
        }
        return process.getNextHumenActivities(fromNodeId, subProcessList, 0);
    }

    /**
     * 功能描述	待办撤销
     * @param userId			待办撤消操作人员的ID
     * @param process			所在环节的流程图
     * @param theCase			所在流程的case实例
     * @param activity			所在环节
     */
    @Override
    public int withdrawActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity)
        throws BPMException
    {
        // On license failure this returns -1 without withdrawing; otherwise the result of
        // BPMExecute.withdrawActivity is returned.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return -1;
        }
        try
        {
            return execute.withdrawActivity(userId, process, theCase, activity);
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 功能描述	发起者选择撤消删除
     * @param 		userId    			发起人的ID
     * @param 		process				所在环节的流程图
     * @param 		theCase				所在流程的case实例
     * @param 		activity			所在环节
     * returns 	int
     * @throws 	BPMException
     */
    @Override
    public int deleteActivity(
        String userId,
        BPMProcess process,
        BPMCase theCase,
        BPMActivity activity,
        boolean frontad)
        throws BPMException
    {
        // On license failure this returns 1, not -1 as in withdrawActivity and takeBackActivity,
        // so callers must check each method's own value.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return 1;
        }
        try
        {
            return execute.deleteActivity(userId, process, theCase, activity, frontad);
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 功能描述	已办取回
     * @param 		userId    			取回操作的人员id
     * @param 		process  	   		流程图
     * @param 		theCase				流程
     * @param 		activity			活动
     * returns 	int
     * @throws 	BPMException
     */
    @Override
    public int takeBackActivity(String userId, BPMProcess process, BPMCase theCase, BPMActivity activity)
        throws BPMException
    {
        // On license failure this returns -1 without taking anything back.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return -1;
        }
        try
        {
            return execute.takeBackActivity(userId, process, theCase, activity);
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    /**
     * 功能描述	为当前流程加签
     * @param 		userId    			加签人员id
     * @param 		process  	   		流程图
     * @param 		theCase				流程
     * @param 		activity			活动
     * returns void
     * @throws	BPMException
     */
    @Override
    public void addReadyActivity(
        String userId,
        BPMProcess process,
        BPMCase theCase,
        List<BPMActivity> activity)
        throws BPMException
    {
        // Void result, so a failed license check returns silently and no activity is added.
        BPMExecute execute = new BPMExecute(domain, context, database, processPool, caseManager, listener);
        try
        {
            licenseManager.check();
        }
        catch (IOException e1)
        {
            // 不做操作
            return;
        }
        try
        {
            execute.addReadyActivity(userId, process, theCase, activity);
        }
        catch (BPMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BPMException(e);
        }
    }

    @Override
    public List<BPMParticipant> getPendingPeople(String userId, BPMCase theCase) throws BPMException
    {
    	// Collects the party of every actor on every ready node; entries are not de-duplicated, so
    	// nodes with 2 and 1 actors give a 3-element list.
    	List<BPMParticipant> result = new ArrayList<BPMParticipant>();	
    	// getProcess may give null, and each ready node id must match an activity in that process.
    	BPMProcess process = getProcess(theCase.getProcessIndex());
        for (int i = 0; i < theCase.getReadyActivityList().size(); i++)
    	{
        	BPMActivity activity = process.getActivityById(((ReadyNode) theCase.getReadyActivityList().get(i)).getId());
    		List<BPMActor> actors = activity.getActorList();
    		for(BPMActor actor : actors){
    			BPMParticipant participant = actor.getParty();
    			result.add(participant);
    		}
    	}
    	return result;
    }
    
    //获得节点的从人员信息
    @Override
    public List<BPMParticipant> getParticipantByActivity(String userId, BPMCase theCase,BPMActivity activity) throws BPMException
    {
    	// Builds the list only from the activity's actors; the case is not read.
    	List<BPMParticipant> result = new ArrayList<BPMParticipant>();	
    	List<BPMActor> actors = activity.getActorList();
		for(BPMActor actor : actors)
		{
			BPMParticipant participant = actor.getParty();
			result.add(participant);
		}
    
    	return result;
    }
    
    /**
     * 更新正在被修改的流程
     * @param	process		流程
     * returns 	void
     * @throws BPMException
     */
    @Override
    public void updateModifyingProcess(BPMProcess process) throws BPMException
    {
        // The process id must parse as a long, or NumberFormatException is thrown before anything
        // changes.
        Long processId = Long.parseLong(process.getId());

        // NumberUtils.toInt yields 0 for null or non-numeric text, so "3" becomes "4" and null
        // becomes "1".
        process.setModifyNum(String.valueOf(org.apache.commons.lang.math.NumberUtils.toInt(process.getModifyNum()) + 1));

        if (updateProcessMap == null)
        {
            updateProcessMap = cacheFactory.createMap("updateProcessMap");
            updateProcessMap.put(processId, process);
        }
        else if (updateProcessMap != null)
        {
            // An existing entry is removed and the new object put in, so the map always ends up
            // holding the process passed to this call.
            BPMProcess modifyingProcess = (BPMProcess) updateProcessMap.get(processId);
            if (modifyingProcess == null)
            {
                updateProcessMap.put(processId, process);
            }
            else
            {
                updateProcessMap.remove(processId);
                updateProcessMap.put(processId, process);
            }
        }

        //为修改人加锁
        if (lockManager.check(new Long(process.getModifyUser()), processId))
        {
            // The modify user must parse as a long; the lock is taken only when LockManager.check
            // returns true.
            lockManager.lock(new Long(process.getModifyUser()), processId);
        }
    }


    /**
     * 删除被认定在修改 的过程（用户退出未保存或者忘记关掉修改页面）
     * @param   processId   流程id
     * returns  void
     * @throws  BPMException
     */
    @Override
    public void	delModifyingProcess (String processId,String userId) throws BPMException
    {
        // The lock on the process is released before the owner check, whoever the calling user is.
        Long _processId = Long.parseLong(processId);
        lockManager.unlock(_processId);
        if(updateProcessMap != null)
        {
        
            BPMProcess modifyingProcess = (BPMProcess)updateProcessMap.get(_processId);
            if(modifyingProcess != null)
            {
                String modifyUser = modifyingProcess.getModifyUser();
                // The cached edit and any pending ready object are dropped only when the caller is
                // the recorded modifier.
                if(modifyUser.equals(userId))
                {
                    updateProcessMap.remove(_processId);
                    if(readyAddedMap != null)
                    {
                        ReadyObject readyObject = readyAddedMap.get(_processId);
                        if(readyObject != null)
                        {
                            readyAddedMap.remove(_processId);
                        }
                    }
                }
            }
        }
    }


    /**
     * 检查正在被修改的流程
     * @param  processId			流程id
     * @param  userId				用户id
     * returns String
     * @throws BPMException
     */
    @Override
    public synchronized String checkModifyingProcess(String processId,String userId,OrgManager orgManager) 
    throws BPMException
    {
        // Synchronized on the engine so that concurrent checks see one consistent view of locks
        // and cached edits.
        Long _processId = Long.parseLong(processId);
        String modifyUserId = null;
        // A lock held by another user makes that user the conflicting editor; a lock owned by the
        // caller does not.
        String tempUserId = getLockObject(_processId);
        if(tempUserId != null && !tempUserId.equals(userId))
        {
            modifyUserId = tempUserId;
        }
        if(updateProcessMap == null)
        {
            return modifyUserId;
        }
        BPMProcess modifyingProcess = (BPMProcess)updateProcessMap.get(_processId);
        if(modifyingProcess != null)
        {
            // A cached edit by another user overrides the lock-derived candidate; if the cache
            // records the caller, the lock-derived candidate is kept.
            if( !modifyingProcess.getModifyUser().equals(userId) )
            {
                modifyUserId = modifyingProcess.getModifyUser();
            }
        }
        //根据修改流程的Id检查是否在线
        if(modifyUserId != null && !"".equals(modifyUserId))
        {
            V3xOrgMember member = null;

            try {
                // A failed or non-numeric member lookup is only logged, and the candidate id is
                // then returned without an online check.
                member = orgManager.getMemberById(Long.parseLong(modifyUserId));
            } catch (NumberFormatException e) {
                log.error("", e);
            } catch (BusinessException e) {
                log.error("", e);
            }
            if(member != null) {
                OnLineManager onLineManager = (OnLineManager) ApplicationContextHolder.getBean("onLineManager");
                boolean isOnline = onLineManager.isOnline(member.getLoginName());
                // An offline editor is ignored; for example, with editor 42 offline, null is
                // returned and the caller may edit.
                if(!isOnline) {
                    modifyUserId = null;
                }
            }
        }
        return modifyUserId;
    }
    
    /**
     * Only the first lock in the list is used; its owner is returned as a string, or null when no
     * lock exists.
     */
    private String getLockObject(Long processId){
    	List<Lock> locks = lockManager.getLocks(processId);
        if (locks == null || locks.isEmpty())
        {
            return null;
        }

        Lock lk = locks.get(0);
        if (lk != null)
        {
            return String.valueOf(lk.getOwner());
        }
        return null;
    }

    @Override
    public String getModifyingProcessXML(String userId, String processId) throws BPMException
    {
        // Reads the cached edit without checking the user, and the entry is not removed.
        BPMProcess process = (BPMProcess) updateProcessMap.get(Long.parseLong(processId));
        StringXMLElement rootNode = new StringXMLElement("processes");
        process.toXML(rootNode);
        return rootNode.toString();
    }
    
    @Override
    public BPMProcess saveModifyingProcess(String processId, String userId) throws BPMException
    {
        // Returns the cached edit and removes it only for its recorded modifier; other users get
        // null and the entry stays.
        BPMProcess process = null;
        Long _processId =Long.parseLong(processId);
        if(updateProcessMap != null)
        {
        
            BPMProcess modifyingProcess = (BPMProcess)updateProcessMap.get(_processId);
            if(modifyingProcess != null)
            {
                String modifyUser = modifyingProcess.getModifyUser();
                if(modifyUser.equals(userId))
                {
                    process = modifyingProcess;
                    updateProcessMap.remove(_processId);
                }
            }
        }
        return process;
    }

    @Override
    public BPMProcess getModifyingProcess(String processId, String userId) throws BPMException
    {
        // Same ownership check as saveModifyingProcess, but the cache entry is kept.
        BPMProcess process = null;
        if(updateProcessMap != null)
        {
        
            BPMProcess modifyingProcess = (BPMProcess)updateProcessMap.get(Long.parseLong(processId));
            if(modifyingProcess != null)
            {
                String modifyUser = modifyingProcess.getModifyUser();
                if(modifyUser.equals(userId))
                {
                    process = modifyingProcess;
                }
            }
        }
        return process;
    }

    @Override
    public void addReadyActivityMap(String processId, ReadyObject readyObject)
    throws BPMException
    {
    
        // Nothing is stored while readyAddedMap is null; the process id must parse as a long.
        Long _processId = Long.parseLong(processId);
        if(readyAddedMap != null)
        {

            ReadyObject _readyObject = readyAddedMap.get(_processId);
            if(_readyObject != null)
            {
                // Added activities accumulate: if the stored list is null it takes the incoming
                // list, otherwise the incoming items are appended, so [A] plus [B] gives [A, B].
                List<BPMActivity> _readyActivityList = _readyObject.getActivityList();
                List<BPMActivity> readyActivityList = readyObject.getActivityList();
                //判断流程是否进行过加签操作并作相应的处理
                if(_readyActivityList == null)
                {
                    if(readyActivityList != null)
                    {
                        _readyObject.setActivityList(readyActivityList);
                    }
                }
                else
                {
                    if(readyActivityList != null)
                    {
                        _readyActivityList.addAll(readyActivityList);
                        _readyObject.setActivityList(_readyActivityList);
                    }
                }
                // Pre-delete activities merge the same way as the added ones.
                List<BPMActivity> _readyDelActivityList = _readyObject.getPreDelActivityList();
                List<BPMActivity> readyDelActivityList = readyObject.getPreDelActivityList();
                //判断流程是否进行过减签操作并作相应的处理
                if(_readyDelActivityList == null)
                {
                    if(readyDelActivityList != null)
                    {
                        _readyObject.setPreDelActivityList(readyDelActivityList);
                    }
                }
                else
                {
                    if(readyDelActivityList != null)
                    {
                        _readyDelActivityList.addAll(readyDelActivityList);
                        _readyObject.setPreDelActivityList(_readyDelActivityList);
                    }
                }
                // The save flag can only be raised by a merge, never cleared; the stored object's
                // user id is kept from its first insertion.
                boolean  isSaveCase =readyObject.isSaveTheCaseFlag();
                if(isSaveCase)
                {
                    _readyObject.setSaveTheCaseFlag(isSaveCase);
                }
            }
            else
            {
                readyAddedMap.put(_processId, readyObject);
            }
        }
    }

    @Override
    public ReadyObject getReadyObject(String processId, String userId)
    throws BPMException
    {
        // Hands out the pending object once: it is returned and removed only when its stored user
        // id equals the caller.
        ReadyObject readyObject = null;
        if(readyAddedMap != null)
        {
            ReadyObject _readyObject = readyAddedMap.get(Long.parseLong(processId));
            if(_readyObject != null)
            {
                String _userId = _readyObject.userId;
                if(_userId.equals(userId))
                {
                    readyObject = _readyObject;
                    readyAddedMap.remove(Long.parseLong(processId));
                }
            }
        }
        return readyObject;
    }

    /**
     * 设置流程运行状态为结束
     * @param  process 流程对象
     * returns  void
     * @throws BPMException
     */
    @Override
    public void finishProcess(BPMProcess process) throws BPMException
    {
        try
        {
            // Any pool error is reported as START_PROCESS_NOT_FOUND with the process id.
            processPool.finishProcessState(process.getId());
        }
        catch (BPMException e)
        {
            throw new BPMException("START_PROCESS_NOT_FOUND", new Object[] { process.getId() });
        }
    }
    
    // 将结束的流程记入历史
    @Override
    public void addHisProcess(String processId) throws BPMException
    {
        // Delegates to the pool to record the finished process by id.
        processPool.addHisProcess(processId);
    }
    
    // 将结束流程的case记入历史
    @Override
    public void saveHisCase(BPMCase hisCase) throws BPMException
    {
        // Delegates storage of the finished process's case to the case manager.
        caseManager.saveHisCase(hisCase);
    }

   /**
    * 删除case
    * @param theCase
    * @throws BPMException
    */
    @Override
    public void deleteCase(BPMCase theCase) throws BPMException
    {
        // A null case is ignored without error.
        if(theCase != null)
            caseManager.remove(theCase);
    }

    /**
     * 删除Process
     * @param processId
     * @throws BPMException
     */
    @Override
    public void deleteProcess(String processId)throws BPMException
    {
        // Delegates removal of the process from the running pool by id.
        processPool.deleteRunningProcess(processId);
    }

}
