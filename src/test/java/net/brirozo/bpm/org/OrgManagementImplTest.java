package net.brirozo.bpm.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.GroupType;
import net.brirozo.bpm.resource.api.User;

import org.junit.Test;

/**
 * The engine's own organisation (Org_2 in org.config, OrgManagementImpl) storing users, groups, group types
 * and memberships in the engine's database.
 */
public class OrgManagementImplTest {

    /**
     * Starts the engine before the lookup. The cast holds only while Org_2 is bound to
     * OrgManagementImpl.
     */
    private static OrgManagementImpl org() throws Exception {
        EngineTestSupport.engine();
        return (OrgManagementImpl) WAPIFactory.getOrgManagement("Org_2");
    }

    /**
     * The name is derived from the id, so "orgt_top" gives "Group orgt_top". A null parent makes a
     * top-level group, and a null owner leaves the group without one.
     */
    private static Group group(String type, String id, String parent, String owner) {
        Group group = new Group(id, "Group " + id);
        group.setGroupTypeId(type);
        group.setParentId(parent);
        group.setOwner(owner);
        return group;
    }

    /**
     * Takes a raw list of User or Group and keeps the order it was returned in. Any other element
     * fails the cast to Group, and an empty list gives "[]".
     */
    private static String ids(List list) {
        List ids = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            ids.add(o instanceof User ? ((User) o).getId() : ((Group) o).getId());
        }
        return ids.toString();
    }

    @Test
    public void userGroupAndMembershipAreStoredAndReadBack() throws Exception {
        OrgManagementImpl org = org();
        org.addGroupType(new GroupType("orgt_dept"));
        org.addUser(new User("orgt_boss", "Boss", "secret", "boss@example.com"));
        org.addUser(new User("orgt_ann", "Ann", "pw", "ann@example.com"));
        // The group type and the users are stored before the groups and memberships, because a
        // group of an unknown type and a membership of an unknown user are refused.
        org.addGroup(group("orgt_dept", "orgt_top", null, "orgt_boss"));
        org.addGroup(group("orgt_dept", "orgt_sub", "orgt_top", null));
        org.addUserToGroup2("orgt_ann", "orgt_sub", "orgt_dept");

        User ann = org.getUser("orgt_ann");
        assertEquals("ann@example.com", ann.getEmail());
        assertTrue(ann.checkPassword("pw"));
        assertEquals("orgt_top", org.getGroup("orgt_dept", "orgt_sub").getParentId());
        // Groups come back in the order they were added, parent first.
        assertEquals("[orgt_top, orgt_sub]", ids(org.getAllGroupByType("orgt_dept")));
        // the owner of a new group becomes its member
        assertEquals("[orgt_boss]", ids(org.getUserByGroup("orgt_dept", "orgt_top")));
        assertEquals("[orgt_ann]", ids(org.getUserByGroup("orgt_dept", "orgt_sub")));
        assertEquals("orgt_sub", org.getUserGroup("orgt_ann", "orgt_dept"));
        // the own group has no owner; one level up it is the boss
        assertNull(org.getManager("orgt_ann", "orgt_dept", Integer.valueOf(0)));
        assertEquals("orgt_boss", org.getManager("orgt_ann", "orgt_dept", Integer.valueOf(1)));
    }

    @Test
    public void usersAndGroupsMoveChangeAndGo() throws Exception {
        OrgManagementImpl org = org();
        org.addGroupType(new GroupType("orgt_team"));
        org.addUser(new User("orgt_a", "A", "", ""));
        org.addUser(new User("orgt_b", "B", "", ""));
        org.addGroup(group("orgt_team", "orgt_t1", null, null));
        org.addGroup(group("orgt_team", "orgt_t2", null, null));
        org.addUserToGroup2("orgt_a", "orgt_t1", "orgt_team");
        org.addUserToGroup2("orgt_b", "orgt_t1", "orgt_team");

        // With true, orgt_b moves ahead of orgt_a, who joined the group first.
        org.moveUser("orgt_team", "orgt_t1", "orgt_b", true);
        assertEquals("[orgt_b, orgt_a]", ids(org.getUserByGroup("orgt_team", "orgt_t1")));
        // The same holds for groups: orgt_t2 is now listed before orgt_t1.
        org.moveGroup("orgt_team", "orgt_t2", true);
        assertEquals("[orgt_t2, orgt_t1]", ids(org.getAllGroupByType("orgt_team")));

        User b = org.getUser("orgt_b");
        b.setName("Bee");
        org.Update(b);
        assertEquals("Bee", org.getUser("orgt_b").getName());

        org.removeMember("orgt_a", "orgt_team", "orgt_t1");
        assertEquals("[orgt_b]", ids(org.getUserByGroup("orgt_team", "orgt_t1")));
        // Deleting a user also ends its memberships, as the empty member list below shows.
        org.DeleteUser("orgt_b");
        assertNull(org.getUser("orgt_b"));
        assertEquals("[]", ids(org.getUserByGroup("orgt_team", "orgt_t1")));
        // Deleting a group type takes its groups with it.
        org.DeleteGroupType("orgt_team");
        assertNull(org.getGroupType("orgt_team"));
        assertEquals("[]", ids(org.getAllGroupByType("orgt_team")));
    }

    @Test
    public void duplicateUserAndUnknownReferencesAreRefused() throws Exception {
        OrgManagementImpl org = org();
        org.addGroupType(new GroupType("orgt_unit"));
        org.addUser(new User("orgt_dup", "First", "", ""));
        org.addGroup(group("orgt_unit", "orgt_u1", null, null));
        try {
            org.addUser(new User("orgt_dup", "Second", "", ""));
            fail("a user id is stored once");
        } catch (BPMException e) {
            // Duplicate and dangling ids both come back as DATABASE_ERROR, not as a code of their
            // own.
            assertEquals("DATABASE_ERROR", e.getExceptionCode());
        }
        // The refused second insert leaves the first row as it was.
        assertEquals("First", org.getUser("orgt_dup").getName());
        try {
            org.addUserToGroup2("orgt_nobody", "orgt_u1", "orgt_unit");
            fail("an unknown user joins no group");
        } catch (BPMException e) {
            assertEquals("DATABASE_ERROR", e.getExceptionCode());
        }
        try {
            org.addGroup(group("orgt_nosuchtype", "orgt_u2", null, null));
            fail("a group needs a known group type");
        } catch (BPMException e) {
            assertEquals("DATABASE_ERROR", e.getExceptionCode());
        }
        // Refused calls leave no membership and no group behind.
        assertEquals("[]", ids(org.getUserByGroup("orgt_unit", "orgt_u1")));
        assertNull(org.getGroup("orgt_nosuchtype", "orgt_u2"));
    }

    @Test
    public void unknownUserHasNoEmailNorNameAndPasswordsAreMatchedExactly() throws Exception {
        OrgManagementImpl org = org();
        assertNull(org.getUserEmail("orgt_nobody"));
        // getUserName takes the organisation id before the user id.
        assertNull(org.getUserName("Org_2", "orgt_nobody"));
        // "Aa" and "BB" have the same String.hashCode
        org.addUser(new User("orgt_pw", "Pw", "Aa", ""));
        User user = org.getUser("orgt_pw");
        assertTrue(user.checkPassword("Aa"));
        // This fails if passwords are matched by hash code, since "BB" would then pass.
        assertFalse(user.checkPassword("BB"));
    }
}
