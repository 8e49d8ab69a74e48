package net.brirozo.bpm;

import com.rentedex.v3x.common.workflow.WorkflowEngineStarter;
import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import net.brirozo.bpm.engine.execute.BPMExecute;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.role.RoleManager;

/**
 * Starts the engine once through the host wiring and runs cases behind the licence check, the way
 * ProcessEngineImpl.runCase does after its check.
 */
public final class EngineTestSupport {

    public static final String DOMAIN = "Engine_1";

    private EngineTestSupport() {
    }

    public static ProcessEngineImpl engine() throws Exception {
        // Every helper calls this, so start() runs before each use.
        WorkflowEngineStarter.start();
        return (ProcessEngineImpl) WAPIFactory.getProcessEngine(DOMAIN);
    }

    /** The XML of a process file beside this class, with its id replaced by processId. */
    public static String xml(String file, String processId) {
        InputStream in = EngineTestSupport.class.getResourceAsStream(file);
        // The \A delimiter makes the whole stream one token. A missing resource fails here.
        String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // Only the first id attribute is replaced. processId goes into a regex replacement, so it
        // must not contain '$' or '\'.
        return xml.replaceFirst("id=\"[^\"]*\"", "id=\"" + processId + "\"");
    }

    /** Adds the process in dev and makes it ready; returns its id. */
    public static String deploy(String file, String processId) throws Exception {
        engine();
        ProcessDefManager defManager = WAPIFactory.getProcessDefManager(DOMAIN);
        defManager.addProcessInDev(xml(file, processId));
        // false makes a new index on every deploy.
        defManager.setProcessInDevReady("admin", processId, false);
        return processId;
    }

    public static BPMExecute execute() throws Exception {
        ProcessEngineImpl engine = engine();
        return new BPMExecute(engine.getDomain(), engine.getContext(), engine.getDatabase(),
                engine.getProcessPool(), engine.getCaseManager(), engine.getListener());
    }

    /** Starts a case of the process as user, behind the licence check. */
    public static long startCase(String processId, String user, Map data) throws Exception {
        Map dataMap = data == null ? new HashMap() : data;
        // When the caller passes a map, appName is written into that map.
        dataMap.put("appName", "collaboration");
        return execute().StartCase(WorkFlowOrgManager.getWorkFlowOrgManager(DOMAIN), RoleManager.getManager(DOMAIN),
                user, processId, "case of " + processId, dataMap, null, null, false);
    }
}
