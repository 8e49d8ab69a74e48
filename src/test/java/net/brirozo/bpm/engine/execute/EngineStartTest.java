package net.brirozo.bpm.engine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.engine.message.MessageManagerImpl;
import net.brirozo.bpm.engine.processdef.ProcessDefManagerImpl;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.license.LicenseManager;
import net.brirozo.bpm.task.WorkItemManagerImpl;
import net.brirozo.bpm.util.EngineConfig;

import com.rentedex.v3x.common.workflow.engine.org.V3XOrgManagement;

import org.junit.Test;

public class EngineStartTest {

    @Test
    public void startWiresTheDomainsAndRefusesToRunWithoutALicence() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        assertEquals("Engine_1", engine.getDomain());
        assertEquals("bpm", engine.getDatabase());
        assertEquals("Org_1", engine.getOrgManager());
        assertTrue(WAPIFactory.getProcessDefManager("Engine_1") instanceof ProcessDefManagerImpl);
        assertTrue(WAPIFactory.getWorkItemManager("Task_1") instanceof WorkItemManagerImpl);
        assertTrue(WAPIFactory.getOrgManagement("Org_1") instanceof V3XOrgManagement);
        assertTrue(WAPIFactory.getMessageManager() instanceof MessageManagerImpl);
        assertSame(engine.getProcessPool(), EngineTestSupport.engine().getProcessPool());

        String processId = EngineTestSupport.deploy("parallel.xml", "start_unlicensed");
        assertEquals(Long.valueOf(0), engine.runCase("5001", processId, "refused", null, null, null, false));
    }

    @Test
    public void licenceIsRefusedWhenMissingOrGrantingNoUser() throws Exception {
        EngineTestSupport.engine();
        try {
            new LicenseManager(EngineConfig.getEngineHome(), "license.xml").check();
            fail("the shipped licence grants no user");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no user"));
        }
        try {
            new LicenseManager(EngineConfig.getEngineHome(), "missing.xml").check();
            fail("a missing licence is refused");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not found"));
        }
    }
}
