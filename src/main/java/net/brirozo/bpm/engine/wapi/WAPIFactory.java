/*
 * Static registry that hands out process definition managers, engines, work item managers and org
 * managers from four maps, plus one message manager. The maps and message manager arrive through
 * instance setters that write static fields, so every static getter sees the injected values. When
 * its map is null, each getter except getWorkFlowOrgManager and getMessageManager first calls
 * init(null). init runs under a lock on initTime and performs only the stages its init code
 * selects. A null code runs every stage.
 */
package net.brirozo.bpm.engine.wapi;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.OrgConfig;
import net.brirozo.bpm.util.TaskConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 这个类提供了获取对象的入口
 */
public class WAPIFactory {

   private static final Log log = LogFactory.getLog(WAPIFactory.class);

   /**
    * Keyed by domain name; getProcessDefManager returns the entry for the requested domain, or
    * null if none.
    */
   private static Map defManagerMap;

   /**
    * 获取流程定义实例映射表
    *
    * @return Map
    */
   public static Map getDefManagerMap() {
      return defManagerMap;
   }

   /**
    * 设置流程定义实例映射表
    *
    * @param defManagerMap Map
    */
   public void setDefManagerMap(Map defManagerMap) {
      // Writes the static field, so the value is shared by all callers of the static getter.
      this.defManagerMap = defManagerMap;
   }

   /**
    * Keyed by domain; the engine stage of init sets each engine's domain to String.valueOf of its
    * key.
    */
   private static Map engineMap;

   /**
    * 获取引擎映射表
    *
    * @return Map
    */
   public static Map getEngineMap() {
      return engineMap;
   }

   /**
    * 设置引擎映射表
    *
    * @param engineMap Map
    */
   public void setEngineMap(Map engineMap) {
      this.engineMap = engineMap;
   }

   /**
    * Keyed by manager id, as looked up by getWorkItemManager.
    */
   private static Map workItemMap;

   public static Map getWorkItemMap() {
      return workItemMap;
   }

   public void setWorkItemMap(Map workItemMap) {
      this.workItemMap = workItemMap;
   }

   /**
    * Keyed by org id; the org stage of init copies each key into its OrgManagement's id.
    */
   private static Map OrgMap;

   public static Map getOrgMap() {
      return OrgMap;
   }

   public void setOrgMap(Map OrgMap) {
      this.OrgMap = OrgMap;
   }

   /**
    * 是否已经初始化过
    */
   private static boolean hasInited = false;
   //如果没有初始化就初始化
   public static final String INIT_IF_NOT_INIT = "if_not_init";
   public static final String INIT_ORG         = "org";
   public static final String INIT_ENGINE      = "engine";
   public static final String INIT_DATABASE    = "database";
   public static final String INIT_COMPONENT   = "component";
   public static final String INIT_WORKITEM    = "workitem";

   /**
    * Serves as the monitor for init, so concurrent init calls run one at a time.
    */
   public static Date initTime = new Date();
   /**
    * Set only when init reaches its end without an early return or an exception.
    */
   public static boolean initFinished = false;
   private static MessageManager messageManager;


   private WAPIFactory() {
      log.info("Brirozo Release 2.3.5 (build: CVSTag=JK_2_3_5 date=20060622)");
   }

   /**
    * Example: init("org") passes both early checks, marks hasInited, initializes the message
    * manager and skips the work item stage. It then runs the org stage, and also the engine stage,
    * because that stage accepts the org code too.
    */
   private static void init(String init_code) throws BPMException {
      synchronized (initTime) {
         try {
            // 从引擎的内存中去掉已生成的并可以启动的流程实例
            if (init_code != null && init_code.equals(INIT_COMPONENT)) {
               Iterator iter = engineMap.values().iterator();
               while (iter.hasNext()) {
                  ProcessEngine engine = (ProcessEngine) iter.next();
                  engine.clearCacheProcess();
               }
               return;
            }

            // The if_not_init code turns into a full initialization on the first call and does
            // nothing after a successful one.
            if (init_code != null && init_code.equals(INIT_IF_NOT_INIT)) {
               if (hasInited)
                  return;
               else
                  init_code = null;
            }

            log.info("Brirozo CLASS_ROOT_DIR:" +
                       EngineConfig.getEngineConfig().getClassRootDir());

            // Set before the stages run; the catch below resets it, so a failed init is retried by
            // a later if_not_init call.
            hasInited = true;

            // 数据库连接不在此初始化，只记录日志
            if (init_code == null || init_code.equals(INIT_DATABASE)) {
               log.info("初始化数据库连接");
            }

            //初始化消息管理
            try {
               // Runs for every init code that gets this far, whichever stages are selected.
               messageManager.init();
               log.info("初始化消息管理器");
            } catch (BPMException e) {
               e.printStackTrace();
               throw new BPMException("MESSAGE_ERROR", e.getMessage());
            }

            /**
             * 初始化 WorkItemManager  与task.config 建立映射关系
             */
            if (init_code == null || init_code.equals(INIT_WORKITEM)) {
               TaskConfig.Init(EngineConfig.getEngineHome() +
                               "/task.config");
               log.info("workItemMap:=" + workItemMap);
               log.info("初始化任务事项管理器");
            }

            if (init_code == null || init_code.equals(INIT_ORG)) {
               OrgConfig.Init(EngineConfig.getEngineHome() +
                              "/org.config");
               // Gives each OrgManagement its map key as id, so an org knows the id it is
               // registered under.
               Iterator orgMapIter = OrgMap.keySet().iterator();
               while (orgMapIter.hasNext()) {
                  Object key = orgMapIter.next();
                  log.info("key:=" + key);
                  log.info("value:=" + OrgMap.get(key));
                  OrgManagement org = (OrgManagement) OrgMap.get(key);
                  org.setId(String.valueOf(key));
               }
               log.info("OrgMap:=" + OrgMap);
               log.info("初始化组织模型管理器");
            }

            if (init_code == null ||
                init_code.equals(INIT_ENGINE) ||
                init_code.equals(INIT_ORG)) {
               // Each engine gets its domain from its key and fresh empty update and ready-added
               // maps, discarding what those maps held before.
               Iterator engineMapIter = engineMap.keySet().iterator();
               while (engineMapIter.hasNext()) {
                  Object key = engineMapIter.next();
                  log.info("key:=" + key);
                  log.info("value:=" + engineMap.get(key));
                  ProcessEngine engine = (ProcessEngine) engineMap.get(key);
                  engine.setDomain(String.valueOf(key));
                  engine.setUpdateProcessMap(new HashMap());
                  engine.setReadyAddedMap(new HashMap());
               }
               log.info("defManagerMap:=" + defManagerMap);
               log.info("engineMap:=" + engineMap);
               log.info("初始化工作流流程模板定义管理器和引擎");

            }
            log.info("defManagerMap:=" + defManagerMap);
            log.info("engineMap:=" + engineMap);
            log.info("workItemMap:=" + workItemMap);
            log.info("OrgMap:=" + OrgMap);

         }
         catch (Exception e) {
            // Any failure clears hasInited and is rethrown as a generic SYSTEM_ERROR, so the
            // original message survives only in the printed stack trace.
            e.printStackTrace();
            hasInited = false;
            throw new BPMException("SYSTEM_ERROR");
         }
         initFinished = true;
      }
   }

   public static ProcessDefManager getProcessDefManager(String domain) throws BPMException {

      // Lazy initialization happens only while the map is still null; later calls go straight to
      // the lookup.
      if (defManagerMap == null) {
            WAPIFactory.init(null);
      }

      return (ProcessDefManager) defManagerMap.get(domain);
   }


   public static WorkFlowOrgManager getWorkFlowOrgManager(String domain){
	  // Does not trigger init; returns null when the domain has no config, otherwise delegates
	  // using the config's id.
	  DomainConfig engineConfig = EngineConfig.getConfig(domain);
	  if(engineConfig == null)return null;
	  log.info("engineConfig.getId():=" + engineConfig.getId());
	  return WorkFlowOrgManager.getWorkFlowOrgManager(engineConfig.getId());
   }


   public static void initEngine(String init_code) throws BPMException {
	   init(init_code);
   }
   public static void initEngine() throws BPMException {
      init(null);
   }

   public static void shutdownEngine() throws BPMException {
      shutdown();
   }

   private static void shutdown() throws BPMException {
      // Does nothing when no message manager was ever injected.
      if (messageManager != null)
            messageManager.shutdowm();
   }

   /**
    * 获取引擎实例
    *
    * @param domain String
    * @return ProcessEngine
    */
   public static ProcessEngine getProcessEngine(String domain) throws BPMException {
      if (engineMap == null)
            WAPIFactory.init(null);
      return (ProcessEngine) engineMap.get(domain);

   }

   /**
    * 获取事项管理器
    *
    * @param managerId String
    * @return WorkItemManager
    * @throws BPMException
    */
   public static WorkItemManager getWorkItemManager(String managerId) throws
         BPMException {
      // A null id returns null before any lazy initialization is attempted.
      if (managerId == null)
         return null;
      if (workItemMap == null)
            WAPIFactory.init(null);
      return (WorkItemManager) workItemMap.get(managerId);
   }


   /**
    * 获取组织结构管理类(用户/部门/角色/岗位)
    *
    * @param orgId String
    * @return OrgManagement
    * @throws BPMException
    */
   public static OrgManagement getOrgManagement(String orgId) throws BPMException {
      if (OrgMap == null)
            WAPIFactory.init(null);
      return (OrgManagement) OrgMap.get(orgId);
   }


    public void setMessageManager(MessageManager messageManager){
        // Writes the static field, making the manager visible to the static getMessageManager and
        // to init.
        this.messageManager = messageManager;
    }

    /**
     * 获取消息管理器实例
     *
     * @return MessageManager
     */
    public static MessageManager getMessageManager() {
        // Returns null until setMessageManager has been called.
        return messageManager;
    }



}
