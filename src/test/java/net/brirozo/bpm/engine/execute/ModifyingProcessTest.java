package net.brirozo.bpm.engine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rentedex.v3x.common.web.util.ApplicationContextHolder;
import com.rentedex.v3x.organization.manager.OnLineManager;
import com.rentedex.v3x.organization.manager.OrgManager;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.wapi.ProcessEngine;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.junit.After;
import org.junit.Test;

public class ModifyingProcessTest {

    /**
     * Both managers come from the application context. ONLINE controls whether the editor lina
     * counts as online.
     */
    private static final OrgManager ORG = (OrgManager) ApplicationContextHolder.getBean("OrgManager");
    private static final OnLineManager ONLINE = (OnLineManager) ApplicationContextHolder.getBean("onLineManager");

    /** The designer opens a process (member 5002, login lina, is its editor). */
    private static BPMProcess edit(ProcessEngine engine, String processId) throws Exception {
        BPMProcess process = BPMProcess.fromXML(EngineTestSupport.xml("parallel.xml", processId));
        process.setModifyUser("5002");
        engine.updateModifyingProcess(process);
        return process;
    }

    /**
     * Logs lina out after each test; editorOfflineOrGoneIsNoLongerReported relies on lina starting
     * offline.
     */
    @After
    public void editorLogsOut() {
        ONLINE.setOnline("lina", false);
    }

    @Test
    public void processIsHeldForItsEditorAndReportedToOthers() throws Exception {
        EngineTestSupport.engine();
        ProcessEngine engine = WAPIFactory.getProcessEngine(EngineTestSupport.DOMAIN);
        ONLINE.setOnline("lina", true);
        BPMProcess process = edit(engine, "9120001");
        try {
            // The first update sets modifyNum to 1, and the second update below raises it to 2.
            assertEquals("1", process.getModifyNum());
            // Another member gets the editor's id; the editor himself gets null.
            assertEquals("5002", engine.checkModifyingProcess("9120001", "5001", ORG));
            assertNull(engine.checkModifyingProcess("9120001", "5002", ORG));
            assertNull(engine.getModifyingProcess("9120001", "5001"));
            assertSame(process, engine.getModifyingProcess("9120001", "5002"));
            engine.updateModifyingProcess(process);
            String xml = engine.getModifyingProcessXML("5002", "9120001");
            assertTrue(xml, xml.contains("modifyNum=\"2\"") && xml.contains("modifyUser=\"5002\""));

            // Only the editor can save. Saving returns the process and releases the hold.
            assertNull(engine.saveModifyingProcess("9120001", "5001"));
            assertSame(process, engine.saveModifyingProcess("9120001", "5002"));
            assertNull(engine.getModifyingProcess("9120001", "5002"));
        } finally {
            // The hold is deleted even if an assertion fails, so the process id is free again.
            engine.delModifyingProcess("9120001", "5002");
        }
    }

    @Test
    public void editorOfflineOrGoneIsNoLongerReported() throws Exception {
        EngineTestSupport.engine();
        ProcessEngine engine = WAPIFactory.getProcessEngine(EngineTestSupport.DOMAIN);
        edit(engine, "9120002");
        // While the editor is offline the process is not reported as held, even though the hold
        // still exists.
        assertNull(engine.checkModifyingProcess("9120002", "5001", ORG));
        ONLINE.setOnline("lina", true);
        assertEquals("5002", engine.checkModifyingProcess("9120002", "5001", ORG));

        engine.delModifyingProcess("9120002", "5002");
        assertNull(engine.checkModifyingProcess("9120002", "5001", ORG));
    }
}
