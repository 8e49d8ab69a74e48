package net.brirozo.bpm.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMParticipantType;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.role.Role;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.TaskConfig;

import org.junit.Test;

/**
 * The role files shipped in the engine home (Engine_1_role.config, task_Task_1_role.config) giving or
 * denying actions to the actors of a process.
 */
public class AclTest {

    private static WorkFlowOrgManager org() {
        return WorkFlowOrgManager.getWorkFlowOrgManager(EngineTestSupport.DOMAIN);
    }

    private static BPMActor actor(String roleId, int condition) {
        // Every actor here is the Finance department, 2002, differing only in role and condition.
        return new BPMActor("2002", "Finance", new BPMParticipantType("Department"), roleId, condition, true, "1001");
    }

    private static List actors(BPMActor first, BPMActor second) {
        List list = new ArrayList();
        list.add(first);
        if (second != null) {
            list.add(second);
        }
        return list;
    }

    @Test
    public void roleFileAllowsOneActionAndDeniesAnother() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        EngineTestSupport.deploy("acl_roles.xml", "acl_roles");
        // User 5003 starts the case. The process is fetched by the case's index, so the actors
        // come from the version the case runs.
        BPMCase theCase = engine.getCase(EngineTestSupport.startCase("acl_roles", "5003", null));
        BPMProcess process = engine.getProcess(theCase.getProcessIndex());
        List actors = process.getActivityById("handle").getActorList();
        // Task_1's roles come from task_Task_1_role.config in the engine home.
        RoleManager taskRoles = RoleManager.getTaskManager("Task_1");

        // the actor's role "Handler" may do the work item but not entrust it; the administrator may
        assertTrue(Acl.checkACLs(org(), taskRoles, actors, "5003", "WorkItem", "WorkItem.Do"));
        assertFalse(Acl.checkACLs(org(), taskRoles, actors, "5003", "WorkItem", "WorkItem.Entrust"));
        assertTrue(Acl.checkACLs(org(), taskRoles, actors, "admin", "WorkItem", "WorkItem.Entrust"));

        // Process-level roles come from Engine_1_role.config.
        RoleManager processRoles = RoleManager.getManager(EngineTestSupport.DOMAIN);
        assertTrue(Acl.checkACL(processRoles, "Actor", "Process", "Process.Start"));
        assertFalse(Acl.checkACL(processRoles, "Actor", "Process", "Process.Cancel"));
        assertTrue(Acl.checkACL(processRoles, "Admin", "Process", "Process.Cancel"));
    }

    @Test
    public void rolesAreAlternativesAndNotInvertsAnActor() throws Exception {
        EngineTestSupport.engine();
        RoleManager taskRoles = RoleManager.getTaskManager("Task_1");
        // one of two roles allowing is enough
        assertTrue(Acl.checkACLs(org(), taskRoles, actors(actor("Handler", BPMActor.CONDITION_AND),
                actor("Actor", BPMActor.CONDITION_AND)), "5003", "WorkItem", "WorkItem.Entrust"));
        // a NOT actor allows what its role denies, and denies what it allows
        List not = actors(actor("Handler", BPMActor.CONDITION_NOT), null);
        assertTrue(Acl.checkACLs(org(), taskRoles, not, "5003", "WorkItem", "WorkItem.Entrust"));
        assertFalse(Acl.checkACLs(org(), taskRoles, not, "5003", "WorkItem", "WorkItem.Do"));
        // a role the file does not have, or an action it does not name, allows nothing
        assertFalse(Acl.checkACLs(org(), taskRoles, actors(actor("Nobody", BPMActor.CONDITION_AND), null), "5003",
                "WorkItem", "WorkItem.Do"));
        assertFalse(Acl.checkACLs(org(), taskRoles, actors(actor("Actor", BPMActor.CONDITION_OR), null), "5003",
                "WorkItem", "WorkItem.Nothing"));
    }

    @Test
    public void aUserOutsideTheActorGetsNothingFromItsRole() throws Exception {
        EngineTestSupport.engine();
        RoleManager taskRoles = RoleManager.getTaskManager("Task_1");
        // The actor and role stay the same below, so only the user's membership of 2002 changes
        // the answer.
        List finance = actors(actor("Actor", BPMActor.CONDITION_AND), null);
        assertTrue(Acl.checkACLs(org(), taskRoles, finance, "5003", "WorkItem", "WorkItem.Entrust"));
        // 5005 works in Sales, not in Finance (2002)
        assertFalse(Acl.checkACLs(org(), taskRoles, finance, "5005", "WorkItem", "WorkItem.Entrust"));
    }

    @Test
    public void unreadableRoleFileIsReportedAndKept() throws Exception {
        EngineTestSupport.engine();
        // Registers a throwaway task, so its role file is task_acl_Task_role.config in the engine
        // home.
        TaskConfig.add("acl_Task", "bpm");
        File file = new File(EngineConfig.getEngineHome(), "task_acl_Task_role.config");
        try {
            // The XML is left unclosed, so the role file cannot be parsed.
            Files.write(file.toPath(), "<role_config><role>".getBytes("UTF-8"));
            try {
                RoleManager.getTaskManager("acl_Task").addRole(new Role("New", "New"));
                fail("a role file that cannot be read gives no role manager");
            } catch (BPMException e) {
                assertEquals("XML_ERROR", e.getExceptionCode());
            }
            // A failed load must leave the file exactly as written.
            assertEquals("<role_config><role>", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } finally {
            // Cleanup runs even when an assertion fails, so later tests do not see the task or its
            // file.
            TaskConfig.remove("acl_Task");
            file.delete();
        }
    }
}
