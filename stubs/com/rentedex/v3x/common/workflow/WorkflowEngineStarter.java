/* Stand-in for the V3X platform's Spring wiring of the workflow engine: builds the engine's objects with setters,
   hands them to WAPIFactory and initialises it, as the platform's application context does. */
package com.rentedex.v3x.common.workflow;

import com.rentedex.v3x.common.SystemEnvironment;
import com.rentedex.v3x.common.workflow.engine.org.V3XOrgManagement;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.brirozo.bpm.dao.bpmcase.impl.BPMCaseDaoImpl;
import net.brirozo.bpm.dao.caserun.impl.CaseRunDaoImpl;
import net.brirozo.bpm.dao.processrunning.impl.ProcessRunningDaoImpl;
import net.brirozo.bpm.dao.workitem.impl.WorkitemDaoImpl;
import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseConfig;
import net.brirozo.bpm.database.HibernateUtil;
import net.brirozo.bpm.engine.execute.BPMCaseDAO;
import net.brirozo.bpm.engine.execute.CaseManager;
import net.brirozo.bpm.engine.execute.CaseRunBLOBDAO;
import net.brirozo.bpm.engine.execute.CaseRunDAO;
import net.brirozo.bpm.engine.execute.ExecutListnerList;
import net.brirozo.bpm.engine.execute.ExecuteSubProcess;
import net.brirozo.bpm.engine.execute.HisCaseRunBLOBDAO;
import net.brirozo.bpm.engine.execute.HisCaseRunDAO;
import net.brirozo.bpm.engine.execute.HisHistoryCaseRunBLOBDAO;
import net.brirozo.bpm.engine.execute.HisHistoryCaseRunDAO;
import net.brirozo.bpm.engine.execute.HisProcessInRunningBLOBDAO;
import net.brirozo.bpm.engine.execute.HisProcessInRunningDAO;
import net.brirozo.bpm.engine.execute.HistoryCaseRunBLOBDAO;
import net.brirozo.bpm.engine.execute.HistoryCaseRunDAO;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.execute.ProcessInRunningBLOBDAO;
import net.brirozo.bpm.engine.execute.ProcessInRunningDAO;
import net.brirozo.bpm.engine.execute.ProcessPool;
import net.brirozo.bpm.engine.execute.SubProcessDAO;
import net.brirozo.bpm.engine.message.MessageBLOBDAO;
import net.brirozo.bpm.engine.message.MessageConsumer;
import net.brirozo.bpm.engine.message.MessageDAO;
import net.brirozo.bpm.engine.message.MessageManagerImpl;
import net.brirozo.bpm.engine.processdef.ProcessDefManagerImpl;
import net.brirozo.bpm.engine.timer.TimerManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.org.OrgGroupDAO;
import net.brirozo.bpm.org.OrgGroupTypeDAO;
import net.brirozo.bpm.org.OrgGroupUserDAO;
import net.brirozo.bpm.org.OrgManagementImpl;
import net.brirozo.bpm.org.OrgUser;
import net.brirozo.bpm.task.BPMWorkItemList;
import net.brirozo.bpm.task.Dispatcher;
import net.brirozo.bpm.task.HisHistoryWorkitemBLOBDAO;
import net.brirozo.bpm.task.HisHistoryWorkitemDAO;
import net.brirozo.bpm.task.HisWorkitemBLOBDAO;
import net.brirozo.bpm.task.HisWorkitemDAO;
import net.brirozo.bpm.task.HisWorkitemInfoDAO;
import net.brirozo.bpm.task.HistoryWorkitemBLOBDAO;
import net.brirozo.bpm.task.HistoryWorkitemDAO;
import net.brirozo.bpm.task.WorkItemManagerImpl;
import net.brirozo.bpm.task.WorkitemBLOBDAO;
import net.brirozo.bpm.task.WorkitemDAO;
import net.brirozo.bpm.task.WorkitemInfoDAO;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

public final class WorkflowEngineStarter {

    /**
     * The classes the engine stores, each with the DataUtil key its code looks it up by and its twin for
     * Oracle BLOB columns. The first class of each table creates that table.
     */
    private static final Object[][] MAPPED = {
        { CaseRunDAO.className, CaseRunDAO.class, CaseRunBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.CaseRunBLOBDAO", CaseRunBLOBDAO.class, CaseRunBLOBDAO.class, Boolean.FALSE },
        { BPMCaseDAO.className, BPMCaseDAO.class, BPMCaseDAO.class, Boolean.FALSE },
        { HistoryCaseRunDAO.className, HistoryCaseRunDAO.class, HistoryCaseRunBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.HistoryCaseRunBLOBDAO", HistoryCaseRunBLOBDAO.class, HistoryCaseRunBLOBDAO.class, Boolean.FALSE },
        { HisCaseRunDAO.className, HisCaseRunDAO.class, HisCaseRunBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.HisCaseRunBLOBDAO", HisCaseRunBLOBDAO.class, HisCaseRunBLOBDAO.class, Boolean.FALSE },
        { HisHistoryCaseRunDAO.className, HisHistoryCaseRunDAO.class, HisHistoryCaseRunBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.HisHistoryCaseRunBLOBDAO", HisHistoryCaseRunBLOBDAO.class, HisHistoryCaseRunBLOBDAO.class, Boolean.FALSE },
        { ProcessInRunningDAO.className, ProcessInRunningDAO.class, ProcessInRunningBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.ProcessInRunningBLOBDAO", ProcessInRunningBLOBDAO.class, ProcessInRunningBLOBDAO.class, Boolean.FALSE },
        { HisProcessInRunningDAO.className, HisProcessInRunningDAO.class, HisProcessInRunningBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.HisProcessInRunningBLOBDAO", HisProcessInRunningBLOBDAO.class, HisProcessInRunningBLOBDAO.class, Boolean.FALSE },
        { SubProcessDAO.className, SubProcessDAO.class, SubProcessDAO.class, Boolean.TRUE },
        { WorkitemDAO.className, WorkitemDAO.class, WorkitemBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.WorkitemBLOBDAO", WorkitemBLOBDAO.class, WorkitemBLOBDAO.class, Boolean.FALSE },
        { WorkitemInfoDAO.className, WorkitemInfoDAO.class, WorkitemInfoDAO.class, Boolean.FALSE },
        { HistoryWorkitemDAO.className, HistoryWorkitemDAO.class, HistoryWorkitemBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.HistoryWorkitemBLOBDAO", HistoryWorkitemBLOBDAO.class, HistoryWorkitemBLOBDAO.class, Boolean.FALSE },
        { HisWorkitemDAO.className, HisWorkitemDAO.class, HisWorkitemBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.HisWorkitemBLOBDAO", HisWorkitemBLOBDAO.class, HisWorkitemBLOBDAO.class, Boolean.FALSE },
        { HisWorkitemInfoDAO.className, HisWorkitemInfoDAO.class, HisWorkitemInfoDAO.class, Boolean.FALSE },
        { HisHistoryWorkitemDAO.className, HisHistoryWorkitemDAO.class, HisHistoryWorkitemBLOBDAO.class, Boolean.TRUE },
        { "net.brirozo.HisHistoryWorkitemBLOBDAO", HisHistoryWorkitemBLOBDAO.class, HisHistoryWorkitemBLOBDAO.class, Boolean.FALSE },
        { MessageDAO.className, MessageDAO.class, MessageBLOBDAO.class, Boolean.TRUE },
        { MessageConsumer.className, MessageConsumer.class, MessageConsumer.class, Boolean.TRUE },
        { "net.brirozo.bpm.org.OrgUser", OrgUser.class, OrgUser.class, Boolean.TRUE },
        { "net.brirozo.bpm.org.OrgGroupTypeDAO", OrgGroupTypeDAO.class, OrgGroupTypeDAO.class, Boolean.TRUE },
        { "net.brirozo.bpm.org.OrgGroupDAO", OrgGroupDAO.class, OrgGroupDAO.class, Boolean.TRUE },
        { "net.brirozo.bpm.org.OrgGroupUserDAO", OrgGroupUserDAO.class, OrgGroupUserDAO.class, Boolean.TRUE },
    };

    /** The engine's own organisation (OrgConfig.BRIROZO_IMPL), under its id in org.config; its tables are in MAPPED. */
    private static final String OWN_ORG = "Org_2";

    private static boolean started;

    private WorkflowEngineStarter() {
    }

    /**
     * Copies the engine home to a temporary application folder, creates the tables, wires the engine and
     * initialises WAPIFactory. Runs once per JVM.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        File app = Files.createTempDirectory("v3x-app").toFile();
        copy(new File(SystemEnvironment.getA8ApplicationFolder(), "WEB-INF/lib/engine_home").toPath(),
                new File(app, "WEB-INF/lib/engine_home").toPath());
        System.setProperty("v3x.application.folder", app.getAbsolutePath());
        String home = EngineConfig.getEngineHome();
        DataUtil.Init2(home + File.separator + "database.config");

        Map engineMap = new HashMap();
        Map defManagerMap = new HashMap();
        Map workItemMap = new HashMap();
        Map orgMap = new HashMap();
        Map sessionFactories = new HashMap();
        List domains = EngineConfig.getDomainList();
        for (int i = 0; i < domains.size(); i++) {
            DomainConfig domain = (DomainConfig) domains.get(i);
            SessionFactory sessionFactory = (SessionFactory) sessionFactories.get(domain.getDatabase());
            if (sessionFactory == null) {
                sessionFactory = createTables(domain.getDatabase());
                sessionFactories.put(domain.getDatabase(), sessionFactory);
            }

            ProcessRunningDaoImpl processRunningDao = new ProcessRunningDaoImpl();
            processRunningDao.setSessionFactory(sessionFactory);
            CaseRunDaoImpl caseRunDao = new CaseRunDaoImpl();
            caseRunDao.setSessionFactory(sessionFactory);
            BPMCaseDaoImpl bpmCaseDao = new BPMCaseDaoImpl();
            bpmCaseDao.setSessionFactory(sessionFactory);
            WorkitemDaoImpl workitemDao = new WorkitemDaoImpl();
            workitemDao.setSessionFactory(sessionFactory);
            workitemDao.setProcessRunningDao(processRunningDao);

            ProcessPool processPool = new ProcessPool();
            processPool.setProcessRunningDao(processRunningDao);
            CaseManager caseManager = new CaseManager();
            caseManager.setCaseRunDao(caseRunDao);
            caseManager.setBpmCaseDao(bpmCaseDao);
            ExecutListnerList listener = new ExecutListnerList();
            listener.addListener(new Dispatcher());
            listener.addListener(TimerManager.getTimerManager());
            listener.addListener(new ExecuteSubProcess(domain.getDatabase()));

            ProcessEngineImpl engine = new ProcessEngineImpl();
            engine.setProcessPool(processPool);
            engine.setCaseManager(caseManager);
            engine.setListener(listener);
            engine.setContext(new HashMap());
            engineMap.put(domain.getId(), engine);

            ProcessDefManagerImpl defManager = new ProcessDefManagerImpl();
            defManager.setDomain(domain.getId());
            defManagerMap.put(domain.getId(), defManager);

            BPMWorkItemList itemList = new BPMWorkItemList(domain.getDatabase());
            itemList.setWorkitemDao(workitemDao);
            WorkItemManagerImpl itemManager = new WorkItemManagerImpl();
            itemManager.setItemlist(itemList);
            itemManager.setDomain(domain.getTask());
            workItemMap.put(domain.getTask(), itemManager);

            orgMap.put(domain.getOrg_manager(), new V3XOrgManagement());
        }
        orgMap.put(OWN_ORG, new OrgManagementImpl());

        Constructor constructor = WAPIFactory.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        WAPIFactory factory = (WAPIFactory) constructor.newInstance();
        factory.setEngineMap(engineMap);
        factory.setDefManagerMap(defManagerMap);
        factory.setWorkItemMap(workItemMap);
        factory.setOrgMap(orgMap);
        factory.setMessageManager(new MessageManagerImpl());
        WAPIFactory.initEngine();
        started = true;
    }

    /**
     * Creates the tables of the mapped classes through the engine's DataUtil, registers their DataUtil keys,
     * and returns the session factory the platform hands to its DAOs.
     */
    private static SessionFactory createTables(String database) throws Exception {
        Configuration config = new HibernateUtil(DatabaseConfig.getConfig(database)).getConfig();
        for (int i = 0; i < MAPPED.length; i++) {
            String key = (String) MAPPED[i][0];
            Class daoClass = (Class) MAPPED[i][1];
            if (((Boolean) MAPPED[i][3]).booleanValue()) {
                DataUtil.createTable(database, key, daoClass);
            }
            DataUtil.addDaoClass(database, key, daoClass, (Class) MAPPED[i][2]);
            config.addClass(daoClass);
        }
        return config.buildSessionFactory();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            Iterator<Path> iter = files.iterator();
            while (iter.hasNext()) {
                Path file = iter.next();
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Starts the engine and prints what it reports.
     */
    public static void main(String[] args) throws Exception {
        start();
        List domains = EngineConfig.getDomainList();
        System.out.println("engine home: " + EngineConfig.getEngineHome());
        for (int i = 0; i < domains.size(); i++) {
            DomainConfig domain = (DomainConfig) domains.get(i);
            System.out.println("domain " + domain.getId() + ": engine " + WAPIFactory.getProcessEngine(domain.getId())
                    + ", process definitions " + WAPIFactory.getProcessDefManager(domain.getId())
                    + ", work items (" + domain.getTask() + ") " + WAPIFactory.getWorkItemManager(domain.getTask())
                    + ", organisation (" + domain.getOrg_manager() + ") "
                    + WAPIFactory.getOrgManagement(domain.getOrg_manager()));
            Long caseId = WAPIFactory.getProcessEngine(domain.getId()).runCase("admin", "any", "start check", null,
                    null, null, false);
            System.out.println("runCase returned " + caseId
                    + (caseId.longValue() == 0 ? ": the engine is not licensed and refuses to run a case" : ""));
        }
        WAPIFactory.shutdownEngine();
        System.exit(0);
    }
}
