/*
 * Caches running process definitions in memory, keyed by process index and backed by
 * IProcessRunningDao: reads check the map first and fall back to the store, while writes go to the
 * store and then to the map. initPool replaces the cache with a fresh batch of running processes,
 * and organization changes clear the data cached inside each process. Most methods are
 * synchronized on the pool, so cache and store updates for one index don't interleave; the history
 * lookup is not synchronized and bypasses the map.
 */
package net.brirozo.bpm.engine.execute;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.dao.processrunning.IProcessRunningDao;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.resource.api.OrgChangeListner;
import net.brirozo.bpm.resource.api.OrgManagement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 流程池，保存运行中的流程，以流程的index为键，通过IProcessRunningDao持久化
 */
public class ProcessPool implements OrgChangeListner {

    private static final Log log = LogFactory.getLog(ProcessPool.class);

    /** 初始化时载入的流程数量 */
    private static final int INIT_LOAD_NUM = 200;

    private IProcessRunningDao processRunningDao;

    private Map processMap = new HashMap();

    public ProcessPool() {
    }

    public void setProcessRunningDao(IProcessRunningDao processRunningDao) {
        this.processRunningDao = processRunningDao;
    }

    /**
     * 载入运行中的流程
     */
    public synchronized void initPool() {
        processMap.clear();
        // Passes 200 as the load size and the ordinal of running, which is 0, as the state filter;
        // null entries in the result are skipped.
        List list = processRunningDao.loadProcess(INIT_LOAD_NUM, StateEnum.processState.running.ordinal());
        for (int i = 0; i < list.size(); i++) {
            BPMProcess process = (BPMProcess) list.get(i);
            if (process != null) {
                processMap.put(process.getIndex(), process);
            }
        }
        log.info("process pool loaded " + processMap.size() + " processes");
    }

    /**
     * 把流程加入流程池，已存在的则更新
     */
    public synchronized void addRunningProcess(BPMProcess process) throws BPMException {
        // Inserts only when the index is in neither the map nor the store, and updates otherwise;
        // a second call for the same index is therefore an update.
        if (!processMap.containsKey(process.getIndex()) && processRunningDao.getProcess(process.getIndex()) == null) {
            processRunningDao.addProcess(process);
        } else {
            processRunningDao.updateProcess(process);
        }
        processMap.put(process.getIndex(), process);
    }

    public synchronized void updateRunningProcess(BPMProcess process) throws BPMException {
        if (!processMap.containsKey(process.getIndex()) && processRunningDao.getProcess(process.getIndex()) == null) {
            // Throws when the index exists neither in the map nor in the store; in that case
            // nothing is written.
            throw new BPMException("PROCESS_NOT_EXITE_IN_RUN", new Object[] { process.getIndex() });
        }
        processRunningDao.updateProcess(process);
        processMap.put(process.getIndex(), process);
    }

    /**
     * 得到运行中的流程，不存在时返回null
     */
    public synchronized BPMProcess getRunningProcess(String index) throws BPMException {
        if (index == null) {
            return null;
        }
        BPMProcess process = (BPMProcess) processMap.get(index);
        // A miss is looked up in the store and cached only when found, so an unknown index queries
        // the store on every call.
        if (process == null) {
            process = processRunningDao.getProcess(index);
            if (process != null) {
                processMap.put(index, process);
            }
        }
        return process;
    }

    public BPMProcess getHisRunningProcess(String index) throws BPMException {
        return processRunningDao.getHisProcess(index);
    }

    /**
     * 清除流程中缓存的编译类和人员
     */
    public synchronized void clearAllProcessClass() {
        Iterator iter = processMap.values().iterator();
        while (iter.hasNext()) {
            BPMProcess process = (BPMProcess) iter.next();
            process.setActionClass(null);
            process.clearCacheInfo();
        }
    }

    public synchronized void finishProcessState(String index) throws BPMException {
        // Only the stored state changes, to the ordinal of finished, which is 1; the map keeps its
        // entry until deleteRunningProcess.
        processRunningDao.updateProcessState(index, StateEnum.processState.finished.ordinal());
    }

    public synchronized void addHisProcess(String index) throws BPMException {
        processRunningDao.addHisProcess(index);
    }

    public synchronized void deleteRunningProcess(String index) throws BPMException {
        processRunningDao.deleteProcess(index);
        // The map entry is removed after the store delete, so if the DAO throws, the cached
        // process stays in the map.
        processMap.remove(index);
    }

    /**
     * 组织机构变化时清除流程中缓存的人员
     */
    public synchronized void onChanged(OrgManagement mgr) {
        Iterator iter = processMap.values().iterator();
        while (iter.hasNext()) {
            ((BPMProcess) iter.next()).clearCacheInfo();
        }
    }
}
