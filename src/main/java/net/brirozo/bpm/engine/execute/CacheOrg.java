/*
 * Adapts the party data held by a PartyManager to the OrgManagement view of users, group types and
 * groups. Persons become User objects, each party type other than the person type becomes a
 * GroupType, and parties of a requested type become Group records carrying parent and type ids.
 * User lookups by group build a stub participant from the given ids and hand membership
 * resolution, optionally including child groups, to the manager. The only state is the manager
 * passed at construction.
 */
package net.brirozo.bpm.engine.execute;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.definition.BPMParticipantType;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.resource.PartyManager;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.GroupType;
import net.brirozo.bpm.resource.api.OrgChangeListner;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.resource.api.User;

public class CacheOrg implements OrgManagement {
    /**
     * Source of every party list read here; set once in the constructor and not reassigned.
     */
    private PartyManager partyManager;

    public CacheOrg(PartyManager partyManager) {
        this.partyManager = partyManager;
    }

    public void setId(String id) throws BPMException {
        throw new BPMException("CacheOrg.setId not implement! ");

    }

    public String getId() {
        return null;
    }

    public User getUser(String userid) throws BPMException {
        throw new BPMException("CacheOrg.getUser not implement! ");
    }

    public int getUserNumber() throws BPMException {
        throw new BPMException("CacheOrg.getUserNumber not implement! ");
    }

    public List getAllUser(String userId, String userName, int begin,
                           int length) throws BPMException {
        throw new BPMException("CacheOrg.getAllUser not implement! ");
    }

    public List getAllUser() throws BPMException {
        // When the manager returns null, this empty list is returned instead, so callers can
        // always iterate the result.
        List userList = new ArrayList();
        List list = partyManager.getPartyByType(PartyManager.
                                                PARTY_TYPE_PERSON.id);
        if (list == null) {
            return userList;
        }
        for (int i = 0; i < list.size(); i++) {
            // Each entry of a person-typed list is cast to BPMParticipant; any other element type
            // fails with ClassCastException.
            BPMParticipant party = (BPMParticipant) list.get(i);
            userList.add(new User(party.getId(), party.getName()));
        }
        return userList;

    }

    public List getAllGroupType() throws BPMException {
        List typeList = new ArrayList();
        List list = partyManager.getPartyTypeList();
        if (list == null) {
            return typeList;
        }
        for (int i = 0; i < list.size(); i++) {
            BPMParticipantType type = (BPMParticipantType) list.get(i);
            // The person type is skipped because persons are exposed through getAllUser; for
            // example, types [person, dept, role] yield two group types, dept and role.
            if(!type.id.equals(PartyManager.PARTY_TYPE_PERSON.id)) {
                typeList.add(new GroupType(type.id));
            }
        }
        return typeList;


    }

    public GroupType getGroupType(String Id) throws BPMException {
        throw new BPMException("CacheOrg.getGroupType not implement! ");
    }

    public List getAllGroupByType(String groupTypeId) throws BPMException {
       List groupList = new ArrayList();
       List list = partyManager.getPartyByType(groupTypeId);
       if(list==null) return groupList;
       for(int i=0;i<list.size();i++) {
           BPMParticipant party = (BPMParticipant)list.get(i);
           Group group = new Group(party.getId(),party.getName());
           // The parent id is copied so callers can rebuild the group hierarchy, while the type id
           // is the requested one rather than one read from the party.
           group.setParentId(party.getParentId());
           group.setGroupTypeId(groupTypeId);
           groupList.add(group);
       }
       return groupList;
    }

    public Group getGroup(String groupTypeId, String groupId) throws BPMException {
        throw new BPMException("CacheOrg.getGroup not implement! ");

    }

    public void addChangeListner(OrgChangeListner orgChangeListner) {

    }

    public void removeChangeListner(OrgChangeListner orgChangeListner) {

    }

    public List getUserByGroup(String groupTypeId, String groupId, boolean includeChildren) throws
            BPMException {
        // The participant only carries the ids as a lookup key; its name is left empty.
        BPMParticipant party = new BPMParticipant(groupId,"");
        party.setType(new BPMParticipantType(groupTypeId));
        return partyManager.getUserByParty(party,includeChildren,null);
    }

    public List getUserByGroup(String groupTypeId, String groupId) throws
            BPMException {
        // Defaults to including members of child groups.
        return this.getUserByGroup(groupTypeId, groupId, true);
    }

    public List getGroupByUser(String userId) throws BPMException {
        throw new BPMException("CacheOrg.getGroupByUser not implement! ");
    }

}
