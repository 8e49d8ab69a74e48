/*
 * Holds one cached participant together with the user or group it resolves to and a list of member
 * users, and answers whether a user id belongs to it. Member users arrive through addUser, which
 * ignores null and skips any user whose id is already listed. isIncludeUser checks the single user
 * first and then the member list, both by id. addUser and getUserList recreate the list when it is
 * null, so callers never receive null from getUserList.
 */
package net.brirozo.bpm.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.User;

/**
 * PartyManager 缓存的一个参与方: 参与方本身, 它所对应的用户(人员参与方)
 * 或组(组参与方), 以及组中的用户. 以 XStream 保存和载入.
 */
public class PartyMap implements Serializable {

    public static final long serialVersionUID = 1L;

    private BPMParticipant party;
    private User user;
    private Group group;
    /**
     * Raw list that must hold only User objects, because isInList casts every element to User.
     */
    private List userList = new ArrayList();

    public PartyMap(BPMParticipant party) {
        this.party = party;
    }

    public BPMParticipant getParty() {
        return party;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * 向参与方加入一个用户(同一ID只加一次)
     */
    public void addUser(User user) {
        if (user == null) {
            return;
        }
        if (userList == null) {
            userList = new ArrayList();
        }
        // Duplicates are judged by id, not by object identity: adding two different User objects
        // both with id "u1" keeps only the first.
        if (!isInList(user.getId())) {
            userList.add(user);
        }
    }

    /**
     * 参与方中的用户(组参与方加入的用户)
     */
    public List getUserList() {
        if (userList == null) {
            userList = new ArrayList();
        }
        return userList;
    }

    /**
     * 用户是否属于该参与方: 人员参与方就是这个用户, 或组参与方包含这个用户
     */
    public boolean isIncludeUser(String userId) {
        if (userId == null) {
            return false;
        }
        // A person participant matches its own user, e.g. user "u1" gives true for "u1" without
        // looking at the member list.
        if (user != null && userId.equals(user.getId())) {
            return true;
        }
        return isInList(userId);
    }

    private boolean isInList(String userId) {
        if (userList == null || userId == null) {
            return false;
        }
        for (int i = 0; i < userList.size(); i++) {
            User u = (User) userList.get(i);
            if (u != null && userId.equals(u.getId())) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        // Prints the participant id and the member count, e.g. "p1 3", and "null 0" for a
        // participant-less map with no members.
        return (party == null ? "null" : party.getId()) + " " + getUserList().size();
    }
}
