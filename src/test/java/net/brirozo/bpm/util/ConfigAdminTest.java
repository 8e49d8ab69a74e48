package net.brirozo.bpm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.database.DatabaseConfig;

import org.junit.Test;

public class ConfigAdminTest {

    /**
     * Reads a config file of the engine home as UTF-8 text, so the assertions check what was
     * written to disk.
     */
    private static String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(EngineConfig.getEngineHome(), name).toPath()), "UTF-8");
    }

    @Test
    public void domainIsSavedReloadedRenamedAndRemoved() throws Exception {
        EngineTestSupport.engine();
        File home = new File(EngineConfig.getEngineHome());
        assertEquals("adm_Engine", EngineConfig.addDomain("adm_Engine", "Task_1", "Org_1", "bpm"));
        try {
            // Adding an id that exists already gives null instead of the id.
            assertNull(EngineConfig.addDomain("adm_Engine", "Task_1", "Org_1", "bpm"));
            assertTrue(new File(home, "adm_Engine/dev").isDirectory() && new File(home, "adm_Engine/ready").isDirectory());
            // Reloading with Init checks that the new domain survived in engine.config and that
            // the existing Engine_1 entry is still there.
            EngineConfig.Init();
            assertEquals("Org_1", EngineConfig.getConfig("adm_Engine").getOrg_manager());
            assertEquals("bpm", EngineConfig.getConfig("Engine_1").getDatabase());

            // Renaming onto an id that is taken is refused. Renaming to a free id moves the
            // folders and the saved entry.
            assertFalse(EngineConfig.updateDomain("adm_Engine", "Engine_1", "Task_1", "Org_1", "bpm"));
            assertTrue(EngineConfig.updateDomain("adm_Engine", "adm_Engine2", "Task_1", "Org_1", "bpm"));
            assertNull(EngineConfig.getConfig("adm_Engine"));
            assertTrue(new File(home, "adm_Engine2/dev").isDirectory());
            assertTrue(file("engine.config").contains("<id>adm_Engine2</id>"));
        } finally {
            // Both names are removed because a failure can leave the domain under either one.
            // After a passing run, adm_Engine is already gone, so this removes an absent id.
            EngineConfig.removeDomain("adm_Engine");
            EngineConfig.removeDomain("adm_Engine2");
        }
        assertNull(EngineConfig.getConfig("adm_Engine2"));
        assertFalse(new File(home, "adm_Engine2").exists());
        assertFalse(file("engine.config").contains("adm_Engine"));
        assertEquals("Engine_1", EngineConfig.getConfig("Engine_1").getId());
    }

    @Test
    public void adminPasswordChangesOnlyWithTheOldOne() throws Exception {
        EngineTestSupport.engine();
        EngineConfig config = EngineConfig.getEngineConfig();
        // A wrong old password returns false and leaves the password unchanged.
        assertFalse(config.changeAdminPassword("admin", "wrong", "adm_secret"));
        assertTrue(config.changeAdminPassword("admin", "admin", "adm_secret"));
        try {
            assertTrue(file("engine.config").contains("<password>adm_secret</password>"));
            assertTrue(config.checkAdmin("admin", "adm_secret"));
        } finally {
            // Puts back "admin", the password this test starts from.
            config.changeAdminPassword("admin", "adm_secret", "admin");
        }
        assertTrue(file("engine.config").contains("<password>admin</password>"));
    }

    @Test
    public void orgTaskAndDatabaseSettingsAreSavedAndReloaded() throws Exception {
        EngineTestSupport.engine();
        assertEquals("adm_Org", OrgConfig.add("adm_Org", null, null, "bpm"));
        assertEquals("adm_Task", TaskConfig.add("adm_Task", "bpm"));
        DatabaseConfig database = new DatabaseConfig();
        database.setDialect("HSQL");
        database.setConnection_url("jdbc:hsqldb:mem:adm");
        assertEquals("adm_db", DatabaseConfig.add("adm_db", database));
        try {
            // A repeated id gives null, even when the content differs, as with the empty
            // DatabaseConfig.
            assertNull(OrgConfig.add("adm_Org", null, null, "bpm"));
            assertNull(TaskConfig.add("adm_Task", "bpm"));
            assertNull(DatabaseConfig.add("adm_db", new DatabaseConfig()));
            assertEquals(OrgConfig.BRIROZO_IMPL, OrgConfig.getConfig("adm_Org").getImply_class());
            assertTrue(file("org.config").contains("<id>adm_Org</id>"));
            assertTrue(file("task.config").contains("<id>adm_Task</id>"));
            // The trailing "<" checks that the URL is the whole element text, not the start of a
            // longer value.
            assertTrue(file("database.config").contains("jdbc:hsqldb:mem:adm<"));

            assertTrue(OrgConfig.updateDomain("adm_Org", "adm_Org2", "false", OrgConfig.BRIROZO_IMPL, "bpm"));
            assertEquals("false", OrgConfig.getConfig("adm_Org2").getReadonly());
            assertTrue(TaskConfig.updateDomain("adm_Task", "adm_Task2", "bpm"));
            assertEquals("bpm", TaskConfig.getConfig("adm_Task2").getDatabase());
            DatabaseConfig changed = new DatabaseConfig();
            changed.setId("adm_db");
            changed.setDialect("MySQL");
            // The id stays the same, so only the settings are replaced.
            assertTrue(DatabaseConfig.updateDomain("adm_db", changed));
            assertEquals("MySQL", DatabaseConfig.getConfig("adm_db").getDialect());
        } finally {
            OrgConfig.remove("adm_Org");
            OrgConfig.remove("adm_Org2");
            TaskConfig.remove("adm_Task");
            TaskConfig.remove("adm_Task2");
            DatabaseConfig.remove("adm_db");
        }
        assertNull(OrgConfig.getConfig("adm_Org2"));
        assertNull(TaskConfig.getConfig("adm_Task2"));
        assertNull(DatabaseConfig.getConfig("adm_db"));
        // Every id this test made starts with "adm_", so no trace of any of them may remain.
        assertFalse(file("org.config").contains("adm_") || file("task.config").contains("adm_")
                || file("database.config").contains("adm_db"));
    }

    @Test
    public void configsWithoutEntriesFindNoDomain() throws Exception {
        EngineTestSupport.engine();
        File engineConfig = new File(EngineConfig.getEngineHome(), "engine.config");
        // Saved so that the finally block can restore the file and no other test sees the stripped
        // config.
        byte[] saved = Files.readAllBytes(engineConfig.toPath());
        List orgs = OrgConfig.getOrgList();
        try {
            // An admin entry with no domains: the lookup must give null, not throw.
            Files.write(engineConfig.toPath(), "<engine_config><admin>admin</admin></engine_config>".getBytes("UTF-8"));
            EngineConfig.Init();
            assertNull(EngineConfig.getConfig("Engine_1"));
            OrgConfig.setOrgList(null); // as when org.config did not load
            // Removing from a missing org list must not throw.
            OrgConfig.remove("Org_1");
            assertNull(OrgConfig.getConfig("Org_1"));
        } finally {
            OrgConfig.setOrgList(orgs);
            Files.write(engineConfig.toPath(), saved);
            // Init again so that memory matches the restored file.
            EngineConfig.Init();
        }
        assertEquals("Engine_1", EngineConfig.getConfig("Engine_1").getId());
    }
}
