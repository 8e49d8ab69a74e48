/*
 * Declares the operations a per-domain process definition manager offers. These read, list, add,
 * update and delete process definitions kept in two sets, in development and ready, mostly scoped
 * by user and process id. WAPIFactory.getProcessDefManager returns implementations from a map
 * keyed by domain name. The list methods take start and offset for paging and return raw Lists, so
 * callers must cast the elements.
 */
package net.brirozo.bpm.engine.wapi;

import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.ObjectTypeTree;

public interface ProcessDefManager {

   public abstract String getDomain();

   /**
    * Declared to throw BPMException, so implementations may reject a domain value.
    */
   public abstract void setDomain(String domain)
               throws BPMException;

   public abstract ObjectTypeTree getTypeTree();

   public abstract ProcessObject LoadProcessFromFile(String processId);


   public abstract ProcessObject getProcessInDev(String user, String processId)
               throws BPMException;


   public abstract ProcessObject getProcessInReady(String user, String processId)
               throws BPMException;


   public abstract void deleteProcessInDev(String user, String processId)
               throws BPMException;


   public abstract void deleteProcessInReady(String user, String processId)
               throws BPMException;


   /**
    * Carries a boolean, so one call can either set or clear the ready state of a development
    * definition.
    */
   public abstract void setProcessInDevReady(String user, String processId,
                                             boolean ready)
               throws BPMException;


   public abstract List getAllProcessInDev(String user, String domainFlag,
                                           int start, int offset)
               throws BPMException;


   public List getAllProcessInDevWithCheckInfo(String user, String domainFlag,
                                               int start, int offset)
               throws BPMException;


   public abstract List getAllProcessInReady(String user, String domainFlag,
                                             int start, int offset)
               throws BPMException;


   public List getAllProcessInReadyWithCheckInfo(String user, String domainFlag,
           int start, int offset)
           throws BPMException;

   /**
    * 查找所有在指定域中有权限启动的流程定义
    * @param user
    * @param domainFlag
    * @return List
    * @throws BPMException
    */
   public abstract List getHumenStartProcess(String user, String domainFlag)
               throws BPMException;


   /**
    * Returns a boolean result rather than void, unlike the add and delete methods.
    */
   public abstract boolean updateProcessInDev(String user, ProcessObject proc)
               throws BPMException;


   public abstract void addProcessInDev(ProcessObject proc)
               throws BPMException;


   /**
    * Overload of addProcessInDev taking the definition as an XML string instead of a
    * ProcessObject.
    */
   public abstract void addProcessInDev(String xml)
               throws BPMException;


   public abstract FormDatas getStartFormDatas(String processId,
                                               String nodeId)
               throws BPMException;


   public abstract FormDatas getReturnFormDatas(String processId,
                                                String nodeId)
               throws BPMException;


   /**
    * Works on a definition passed as XML text rather than a stored process id, and unlike its
    * neighbours declares no checked exception.
    */
   public abstract List getAllCanDelegateActivity(String xml);


   public abstract List getNextHumenActivitis(String xml, String activityName)
               throws BPMException;


   public abstract void saveOrUpdateProcessInReady(ProcessObject proc)
               throws BPMException;
}
