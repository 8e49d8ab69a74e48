package net.brirozo.bpm.engine.wapi;

import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.ObjectTypeTree;

public interface ProcessDefManager {

   public abstract String getDomain();

   public abstract void setDomain(String domain)
               throws BPMException;

   public abstract ObjectTypeTree getTypeTree();

   public abstract ProcessObject LoadProcessFromFile(String processId);


   public abstract ProcessObject getProcessInDev(String domain, String processId)
               throws BPMException;


   public abstract ProcessObject getProcessInReady(String domain, String processId)
               throws BPMException;


   public abstract void deleteProcessInDev(String domain, String processId)
               throws BPMException;


   public abstract void deleteProcessInReady(String domain, String processId)
               throws BPMException;


   public abstract void setProcessInDevReady(String domain, String processId,
                                             boolean ready)
               throws BPMException;


   public abstract List getAllProcessInDev(String domain, String domainFlag,
                                           int start, int offset)
               throws BPMException;


   public List getAllProcessInDevWithCheckInfo(String domain, String domainFlag,
                                               int start, int offset)
               throws BPMException;


   public abstract List getAllProcessInReady(String domain, String domainFlag,
                                             int start, int offset)
               throws BPMException;


   public List getAllProcessInReadyWithCheckInfo(String domain, String domainFlag,
           int start, int offset)
           throws BPMException;

   /**
    * 查找所有在指定域中有权限启动的流程定义
    * @param domain
    * @param domainFlag
    * @return List
    * @throws BPMException
    */
   public abstract List getHumenStartProcess(String domain, String domainFlag)
               throws BPMException;


   public abstract boolean updateProcessInDev(String domain, ProcessObject proc)
               throws BPMException;


   public abstract void addProcessInDev(ProcessObject proc)
               throws BPMException;


   public abstract void addProcessInDev(String xml)
               throws BPMException;


   public abstract FormDatas getStartFormDatas(String domain,
                                               String processId)
               throws BPMException;


   public abstract FormDatas getReturnFormDatas(String domain,
                                                String processId)
               throws BPMException;


   public abstract List getAllCanDelegateActivity(String xml);


   public abstract List getNextHumenActivitis(String xml, String activityName)
               throws BPMException;


   public abstract void saveOrUpdateProcessInReady(ProcessObject proc)
               throws BPMException;
}
