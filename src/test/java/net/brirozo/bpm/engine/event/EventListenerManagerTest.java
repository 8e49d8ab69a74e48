package net.brirozo.bpm.engine.event;

import static org.junit.Assert.assertEquals;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.role.RoleManager;

import org.junit.Test;

public class EventListenerManagerTest {

    /** Remembers the events it is given and the cases that finished. */
    static class Recorder extends AbstractEventListener {
        final List<Integer> events = new ArrayList<Integer>();
        final List<Long> finished = new ArrayList<Long>();

        /**
         * Records the event id, then passes the event on to the base class, which is what reaches
         * onProcessFinished.
         */
        public boolean onEvent(Event event, Map data) throws net.brirozo.bpm.engine.exception.BPMException {
            events.add(Integer.valueOf(event.getId()));
            return super.onEvent(event, data);
        }

        protected boolean onProcessFinished(Map data) {
            // The finished case arrives in the data under "_case".
            finished.add(Long.valueOf(((BPMCase) data.get("_case")).getId()));
            return false;
        }
    }

    /**
     * Listed and Configured exist only to give listeners distinct classes. The second test expects
     * a set listener of the same class as a registered one to get no events.
     */
    static class Listed extends Recorder {
    }

    static class Configured extends Recorder {
    }

    /** Runs a case of parallel.xml, deployed as processId, for the application to its end; returns its id. */
    private static long runCase(String processId, String appName) throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        EngineTestSupport.deploy("parallel.xml", processId);
        Map data = new HashMap();
        data.put("appName", appName);
        // appName in the case data picks which application's listeners get the events.
        long caseId = EngineTestSupport.execute().StartCase(WorkFlowOrgManager.getWorkFlowOrgManager(EngineTestSupport.DOMAIN),
                RoleManager.getManager(EngineTestSupport.DOMAIN), "5001", processId, "event case", data, null, null, false);
        // Finishing b and then c passes the join and ends the case.
        engine.finishActivity("5002", caseId, "b", null, null, new HashMap(), null);
        engine.finishActivity("5003", caseId, "c", null, null, new HashMap(), null);
        return caseId;
    }

    @Test
    public void eventsReachTheListenersOfTheCaseApplicationOnly() throws Exception {
        Recorder mine = new Recorder();
        Recorder other = new Recorder();
        EventListenerManager.register("adm_app", mine);
        EventListenerManager.register("adm_other", other);
        long caseId = runCase("adm_event_app", "adm_app");
        // mine gets event 17 twice and then 4, in that order. other is registered under a
        // different application and gets nothing.
        assertEquals("[17, 17, 4]", mine.events.toString());
        assertEquals(Collections.singletonList(Long.valueOf(caseId)), mine.finished);
        assertEquals(0, other.events.size());
    }

    @Test
    public void hostSetsAndRegisteredListenersAreCalledOnceEach() throws Exception {
        Listed listed = new Listed();
        EventListenerManager.register("collaboration", listed);
        Listed listedInSet = new Listed();
        Configured configured = new Configured();
        Map<String, Set<AbstractEventListener>> map = new HashMap<String, Set<AbstractEventListener>>();
        map.put("edoc", new HashSet<AbstractEventListener>());
        map.put("collaboration", new HashSet<AbstractEventListener>());
        map.get("collaboration").add(listedInSet);
        map.get("collaboration").add(configured);
        // The map is given through an instance setter and takes effect at init.
        new EventListenerManager().setEventListenerMap(map);
        EventListenerManager.init();

        Long caseId = Long.valueOf(runCase("adm_event_coll", "collaboration"));
        assertEquals(1, Collections.frequency(listed.finished, caseId));
        assertEquals(1, Collections.frequency(configured.finished, caseId));
        // listedInSet shares the class of the already registered listed and receives nothing, so
        // the case's end is counted once per class.
        assertEquals(0, listedInSet.events.size());
    }
}
