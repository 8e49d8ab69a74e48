package net.brirozo.bpm.engine.execute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mchange.v2.c3p0.C3P0Registry;

import java.io.IOException;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.license.LicenseManager;
import net.brirozo.bpm.org.OrgUser;
import net.brirozo.bpm.util.EngineConfig;

import org.junit.Test;

public class EngineStartTest {

    @Test
    public void startedEngineRefusesToRunWithoutALicence() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        String processId = EngineTestSupport.deploy("parallel.xml", "start_unlicensed");
        // Without a licence, runCase returns 0 instead of starting the case.
        assertEquals(Long.valueOf(0), engine.runCase("5001", processId, "refused", null, null, null, false));
    }

    @Test
    public void licenceIsRefusedWhenMissingOrGrantingNoUser() throws Exception {
        EngineTestSupport.engine();
        try {
            // The shipped licence file exists but grants no user; check reports this as an
            // IOException.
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

    @Test
    public void dataUtilQueriesAgainAfterAnEndedQueryAndClosesTheFactoryItRebuilds() throws Exception {
        String database = EngineTestSupport.engine().getDatabase();
        DataUtil data = new DataUtil(database);
        // Runs the query twice, so a query after endQuery has to work again.
        for (int i = 0; i < 2; i++) {
            data.createQuery("from " + OrgUser.class.getName()).list();
            data.endQuery();
        }
        // Removing and re-adding a DAO class rebuilds the session factory. An unchanged pool count
        // shows the old factory's pool was closed.
        int pools = C3P0Registry.getNumPooledDataSources();
        DataUtil.removeDaoClass(database, "net.brirozo.bpm.org.OrgUser");
        DataUtil.addDaoClass(database, "net.brirozo.bpm.org.OrgUser", OrgUser.class, OrgUser.class);
        DataUtil.openSession(database).close();
        assertEquals(pools, C3P0Registry.getNumPooledDataSources());
    }
}
