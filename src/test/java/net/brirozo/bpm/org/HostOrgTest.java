package net.brirozo.bpm.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.definition.BPMParticipantType;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.resource.PartyManager;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.resource.api.User;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.EngineConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host organisation (stubs/v3x-org.xml) as the start wires it: Org_1 is V3XOrgManagement, and the
 * actors of a running case resolve to its members.
 */
public class HostOrgTest {

    /**
     * All tests share one case started by 5003, so relation actors resolve against that starter.
     */
    private static BPMCase theCase;
    private static BPMProcess process;

    @BeforeClass
    public static void startCase() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        EngineTestSupport.deploy("org_actors.xml", "org_actors");
        theCase = engine.getCase(EngineTestSupport.startCase("org_actors", "5003", null));
        process = engine.getProcess(theCase.getProcessIndex());
    }

    /** The ids of the users the node's actors resolve to, as the Dispatcher asks for them. */
    private static String users(String nodeId) throws Exception {
        BPMActivity activity = process.getActivityById(nodeId);
        List users = Acl.getUserList(WorkFlowOrgManager.getWorkFlowOrgManager(EngineTestSupport.DOMAIN),
                RoleManager.getTaskManager("Task_1"), activity.getActorList(), "WorkItem", "WorkItem.Do",
                activity, theCase, process);
        return hostIds(users);
    }

    private static String hostIds(List users) {
        List ids = new ArrayList();
        for (int i = 0; i < users.size(); i++) {
            // Acl returns host-organisation users, not the engine's User type.
            ids.add(((com.rentedex.v3x.common.organization.sharemodel.User) users.get(i)).getId());
        }
        return ids.toString();
    }

    private static String ids(List list) {
        List ids = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            // OrgManagement lists mix User and Group; any other element fails the cast.
            ids.add(o instanceof User ? ((User) o).getId() : ((Group) o).getId());
        }
        return ids.toString();
    }

    private static String group(Group group) {
        return group.getGroupTypeId() + " " + group.getId() + " " + group.getName();
    }

    @Test
    public void actorsResolveToTheEnabledMembersOfTheHostOrganisation() throws Exception {
        // The lists are compared as text, so both order and membership are asserted.
        assertEquals("[5004]", users("member"));
        assertEquals("[5003, 5004]", users("post"));
        assertEquals("[5001, 5002]", users("level"));
        assertEquals("[5002, 5003, 5005]", users("team"));
        // the starter 5003 is in Finance (2002), whose DepManager is 5002
        assertEquals("[5002]", users("rel"));

        // a case with the ready nodes b and c: the parties of exactly those nodes are pending
        ProcessEngineImpl engine = EngineTestSupport.engine();
        BPMCase parallel = engine.getCase(EngineTestSupport.startCase(
                EngineTestSupport.deploy("parallel.xml", "org_pending"), "5001", null));
        List parties = engine.getPendingPeople("5001", parallel);
        // Order is asserted here and the size is checked afterwards, so an extra party also fails.
        assertEquals("5002 5003", ((BPMParticipant) parties.get(0)).getId() + " "
                + ((BPMParticipant) parties.get(1)).getId());
        assertEquals(2, parties.size());
    }

    @Test
    public void departmentWithAndWithoutChildrenAndUnknownMember() throws Exception {
        // Finance has Payroll (2003, with 5004 and the disabled 5006) below it
        assertEquals("[5002, 5003, 5004]", users("dep"));
        // depOnly leaves out the child department Payroll, so 5004 drops out.
        assertEquals("[5002, 5003]", users("depOnly"));
        // An actor naming no existing member resolves to an empty list rather than an error.
        assertEquals("[]", users("unknown"));
        assertNull(WorkFlowOrgManager.getWorkFlowOrgManager(EngineTestSupport.DOMAIN).getUser("9999"));
    }

    @Test
    public void hostOrganisationListsMembersAndGroups() throws Exception {
        OrgManagement org = WAPIFactory.getOrgManagement("Org_1");
        // enabled members of both accounts, the external 5007 included, the disabled 5006 not
        assertEquals("[5001, 5002, 5003, 5004, 5005, 5007]", ids(org.getAllUser()));
        assertEquals("[2001, 2002, 2003, 2101]", ids(org.getAllGroupByType("Department")));
        assertEquals("[5002, 5003, 5004]", ids(org.getUserByGroup("Department", "2002")));
        // With false, child departments are left out, giving the same result as depOnly.
        assertEquals("[5002, 5003]", ids(org.getUserByGroup("Department", "2002", false)));
        assertEquals("Account 1001 Rentedex Group Headquarters", group(org.getGroup("Account", "1001")));
        assertEquals("Post 3002 Clerk", group(org.getGroup("Post", "3002")));
        assertEquals("Team 6001 Budget Review Team", group(org.getGroup("Team", "6001")));
    }

    @Test
    public void partyManagerCachesTheOrganisationAsParties() throws Exception {
        PartyManager parties = PartyManager.getPartyManager(EngineTestSupport.DOMAIN);
        BPMParticipant team = new BPMParticipant("6001", "");
        team.setType(new BPMParticipantType("Team"));
        assertEquals("[5002, 5003, 5005]", ids(parties.getUserByParty(team, true, null)));
        BPMParticipant finance = new BPMParticipant("2002", "");
        finance.setType(new BPMParticipantType("Department"));
        assertTrue(parties.isInParty("5003", finance));
        // 5005 is a member of account 1002, not of Finance.
        assertTrue(!parties.isInParty("5005", finance));
        assertEquals("Finance", parties.getGroupByUserAndGroupType("5003", "Department").getName());
        assertEquals("Wang Fang", parties.getUserById("5003").getName());
    }

    @Test
    public void accountMembersAndLevelGroupOfTheHostOrganisation() throws Exception {
        OrgManagement org = WAPIFactory.getOrgManagement("Org_1");
        assertEquals("[5005]", ids(org.getUserByGroup("Account", "1002")));
        assertEquals("Level 4001 Executive", group(org.getGroup("Level", "4001")));
    }

    @Test
    public void partyManagerReloadsAfterAChangeAndForEachDomain() throws Exception {
        PartyManager parties = PartyManager.getPartyManager(EngineTestSupport.DOMAIN);
        parties.getUserById("5003");
        // Reloading must keep the same number of party types, not add them a second time.
        int types = parties.getPartyTypeList().size();
        parties.onChanged(WAPIFactory.getOrgManagement("Org_1"));
        assertEquals("Wang Fang", parties.getUserById("5003").getName());
        assertEquals(types, parties.getPartyTypeList().size());

        // A second domain on Org_1 gets its own PartyManager with the same members; it is removed
        // in finally so later tests see only the usual domain.
        EngineConfig.addDomain("org_Engine", "Task_1", "Org_1", "bpm");
        try {
            assertEquals("Wang Fang", PartyManager.getPartyManager("org_Engine").getUserById("5003").getName());
        } finally {
            EngineConfig.removeDomain("org_Engine");
        }
    }
}
