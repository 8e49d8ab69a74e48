/*
 * Stores an organisation's users, group types, groups and group memberships in a database named by
 * the database field, converting between the API types (User, Group, GroupType) and the persisted
 * OrgUser, OrgGroupDAO, OrgGroupTypeDAO and OrgGroupUserDAO objects. Most public methods first
 * return an empty list, null, zero or nothing when no database has been set, then build a fresh
 * OrgDataUtil for that database and turn a DatabaseException into BPMException with
 * DATABASE_ERROR. Most write methods end with notifyChange, which calls the listeners held in a
 * static list shared by all instances unless this instance has notifications switched off. setId
 * or setDatabase must run first, since setDatabase registers the DAO classes and stores the
 * database name. Display order of groups within a type, and of members within a group, is kept in
 * sortIndex values that moveGroup and moveUser renumber and swap.
 */
package net.brirozo.bpm.org;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.database.HibernateTransaction;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.Transaction;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.GroupType;
import net.brirozo.bpm.resource.api.OrgChangeListner;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.resource.api.OrgManagement2;
import net.brirozo.bpm.resource.api.User;
import net.brirozo.bpm.util.OrgConfig;

/**
 * 组织管理服务的数据管理类的数据库实现
 * 
 */
public class OrgManagementImpl extends OrgManagement2 implements
        OrgManagement {
    /**
     * 增加用户
     * 
     */
    public void addUser(User user) throws BPMException {
        try {
            if (database == null) {
                return;
            }
            // A null or empty id throws DatabaseException here, which the catch below turns into
            // BPMException with DATABASE_ERROR, so nothing is written.
            if (user.getId() == null || user.getId().equals("")) {
                System.err.println("Need userId !");
                throw new DatabaseException("Need userId !");
            }

            // A user with no password code gets an empty password before it is stored.
            if (user.getPasswordCode() == null)
                user.setPassword("");

            OrgDataUtil data = new OrgDataUtil(getDatabase());
            data.add(new OrgUser(user));

            // Listeners are called only after the insert returns; a failed insert jumps to the
            // catch and nobody is notified.
            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 删除用户
     * 
     */
    public void DeleteUser(String userId) throws BPMException {
        try {
            if (database == null) {
                return;
            }
            // The id is wrapped in a User with an empty second argument so it can go through the
            // same id check and OrgUser conversion as addUser before deletion.
            User user = new User(userId, "");
            if (user.getId() == null || user.getId().equals("")) {
                System.err.println("Need userId !");
                throw new DatabaseException("Need userId !");
            }

            // The user with id "admin" is never deleted; the call returns without touching the
            // database or calling listeners.
            if (user.getId().equals("admin"))
                return;

            OrgDataUtil data = new OrgDataUtil(getDatabase());
            data.Delete(new OrgUser(user));

            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 增加组类型
     * 
     * 
     */
    public void addGroupType(GroupType newData) throws BPMException {
        try {
            if (database == null) {
                return;
            }

            // A group type needs an id; null or empty ends in BPMException before any database
            // work.
            if (newData.getId() == null || newData.getId().equals("")) {
                System.err.println("Need groupTypeId !");

                throw new DatabaseException("Need groupTypeId !");
            }

            OrgDataUtil data = new OrgDataUtil(getDatabase());
            data.add(new OrgGroupTypeDAO(newData));

            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 增加组
     * 
     * 
     */
    public void addGroup(Group newData) throws BPMException {
        try {
            if (database == null) {
                return;
            }

            // Both the type id and the group id are checked before anything is read or written, so
            // a rejected group leaves nothing behind.
            if (newData.getGroupTypeId() == null
                    || newData.getGroupTypeId().equals("")) {
                System.err.println("Need groupTypeId !");

                throw new DatabaseException("Need groupTypeId !");
            }

            if (newData.getId() == null || newData.getId().equals("")) {
                System.err.println("Need groupId !");

                throw new DatabaseException("Need groupId !");
            }

            // The new group's sortIndex is the number of groups already in its type, which puts it
            // last: with three groups at indexes 0, 1 and 2 the new one gets 3. The count is read
            // before the insert, so the new group does not count itself.
            newData.setSortIndex(this.getAllGroupByType(
                    newData.getGroupTypeId()).size());

            OrgDataUtil data = new OrgDataUtil(getDatabase());
            data.addGroup(new OrgGroupDAO(newData));

            // The owner becomes a member only when an owner id is set and getUser finds that user;
            // addUserToGroup stores the membership with sortIndex 0 and calls listeners itself, so
            // they are called once for it and once more below.
            if (newData.getOwner() != null
                    && getUser(newData.getOwner()) != null)
                addUserToGroup(newData.getOwner(), newData.getId(), newData
                        .getGroupTypeId());

            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 给某个组加用户
     * 
     * 
     */
    public void addUserToGroup2(String userId, String groupId,
            String groupTypeId) throws BPMException {
        if (database == null) {
            return;
        }

        try {
            if (userId == null || userId.equals("") || groupId == null
                    || groupId.equals("") || groupTypeId == null
                    || groupTypeId.equals("")) {
                System.err.println("Need Id !");

                throw new DatabaseException("Need Id !");
            }

            // The new member's sortIndex is the current member count, which appends it: a group
            // with members at 0 and 1 gives the new one 2.
            int sortIndex = getUserByGroup(groupTypeId, groupId).size();
            OrgDataUtil data = new OrgDataUtil(getDatabase());
            data.addUserToGroup2(new OrgGroupUserDAO(userId, groupId,
                    groupTypeId, sortIndex));

            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * add user to group
     * 
     */
    public void addUserToGroup(String userId, String groupId,
            String groupTypeId) throws BPMException {
        if (database == null) {
            return;
        }

        try {
            if (userId == null || userId.equals("") || groupId == null
                    || groupId.equals("") || groupTypeId == null
                    || groupTypeId.equals("")) {
                System.err.println("Need Id !");

                throw new DatabaseException("Need Id !");
            }

            OrgDataUtil data = new OrgDataUtil(getDatabase());
            // Unlike addUserToGroup2, the membership is always stored with sortIndex 0, whatever
            // the group already holds; moveUser renumbers members by list position before it
            // swaps.
            data.addUserToGroup(new OrgGroupUserDAO(userId, groupId,
                    groupTypeId, 0));

            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * get all user
     */
    public List getAllUser() throws BPMException {
        if (database == null) {
            return new ArrayList();
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            // Each OrgUser from the data layer is replaced in place by the User it creates, so the
            // returned list holds API users.
            List list = data.getAllUser();
            for (int i = 0; i < list.size(); i++) {
                OrgUser user = (OrgUser) list.get(i);
                list.set(i, user.createUser());
            }
            return list;
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 获得所有的GroupType
     * 
     */
    public List getAllGroupType() throws BPMException {
        if (database == null) {
            return new ArrayList();
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            List list = data.getAllGroupType();
            for (int i = 0; i < list.size(); i++) {
                OrgGroupTypeDAO dao = (OrgGroupTypeDAO) list.get(i);
                list.set(i, dao.createGroupType());
            }
            return list;
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * get all group by type
     */
    public List getAllGroupByType(String groupTypeId) throws BPMException {
        if (database == null) {
            return new ArrayList();
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            // Each group DAO becomes a Group that also carries display names: the owner's user
            // name and the parent group's name, the parent being looked up within the same group
            // type. A missing owner or parent leaves that name unset instead of failing.
            List list = data.getAllGroupByType(groupTypeId);
            for (int i = 0; i < list.size(); i++) {
                OrgGroupDAO dao = (OrgGroupDAO) list.get(i);
                Group g = dao.createGroup();
                String ownerId = dao.getOwner();
                if (ownerId != null) {
                    User ownerUser = data.getUser(ownerId);
                    if (ownerUser != null)
                        g.setOwnerName(ownerUser.getName());
                }
                String parentId = dao.getParentId();
                if (parentId != null) {
                    Group parentGroup = data.getGroup(groupTypeId, parentId);
                    if (parentGroup != null)
                        g.setParentName(parentGroup.getName());
                }

                list.set(i, g);
            }
            return list;
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * get all user by group
     */
    public List getUserByGroup(String groupTypeId, String groupId,
            boolean includeChildren) throws BPMException {
        if (database == null) {
            return new ArrayList();
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            // Membership rows come back first, and each is replaced in place by the user it points
            // to, read separately by user id.
            List list = data.getUserByGroup(groupTypeId, groupId);
            for (int i = 0; i < list.size(); i++) {
                OrgGroupUserDAO dao = (OrgGroupUserDAO) list.get(i);
                OrgUser user = data.getUser(dao.getUserid());
                list.set(i, user.createUser());
            }
            return list;
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * Shorthand that passes includeChildren as true.
     */
    public List getUserByGroup(String groupTypeId, String groupId)
            throws BPMException {
        return this.getUserByGroup(groupTypeId, groupId, true);
    }

    /**
     * Static, so a listener added through any instance is called for changes made through every
     * instance.
     */
    private static List listners = new ArrayList();

    /**
     * add ChangeListner
     * 
     */
    public void addChangeListner(OrgChangeListner listner) {
        listners.add(listner);
    }

    /**
     * remove ChangeListner
     * 
     */
    public void removeChangeListner(OrgChangeListner listner) {
        listners.remove(listner);
    }

    /**
     * Per-instance switch; while false, notifyChange calls nobody, so a batch of changes can run
     * without callbacks until setNotify turns it back on.
     */
    private boolean isNotify = true;

    /**
     * notify change
     * 
     */
    private void notifyChange() {
        // Listeners are called in the order they were added, on the calling thread, each receiving
        // this instance as the changed source.
        if (isNotify) {
            for (int i = 0; i < listners.size(); i++) {
                OrgChangeListner listner = (OrgChangeListner) listners.get(i);
                listner.onChanged(this);
            }
        }
    }

    /**
     * A database error here is printed and reported as zero users instead of being thrown.
     */
    public int getUserNumber() throws BPMException {
        if (database == null) {
            return 0;
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            return data.getUserNumber();
        } catch (DatabaseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The paged arguments go straight to the data layer, and its list is returned as it comes,
     * with no per-element conversion here.
     */
    public List getAllUser(String userId, String userName, int begin, int length)
            throws BPMException {
        if (database == null) {
            return new ArrayList();
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            return data.getAllUser(userId, userName, begin, length);
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * Returns null both when the user does not exist and when the read throws DatabaseException,
     * so callers such as addGroup and ClearPassword see the two cases alike.
     */
    public User getUser(String userId) throws BPMException {
        if (database == null) {
            return null;
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            OrgUser user = data.getUser(userId);
            if (user == null)
                return null;
            return user.createUser();
        } catch (DatabaseException e) {

            return null;
        }
    }

    /**
     * Like getUser, a missing row and a database error both give null.
     */
    public GroupType getGroupType(String groupTypeId) throws BPMException {
        if (database == null) {
            return null;
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            OrgGroupTypeDAO dao = data.getGroupType(groupTypeId);
            if (dao == null)
                return null;
            return dao.createGroupType();
        } catch (DatabaseException e) {

            return null;
        }
    }

    /**
     * Unlike getAllGroupByType, the returned Group has no owner or parent name filled in; a
     * missing row or database error gives null.
     */
    public Group getGroup(String groupTypeId, String groupId)
            throws BPMException {
        if (database == null) {
            return null;
        }
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            OrgGroupDAO group = data.getGroup(groupTypeId, groupId);
            if (group == null)
                return null;
            return group.createGroup();
        } catch (DatabaseException e) {
            return null;
        }
    }

    /**
     * The user is read through getUser, so an unknown id or read error ends the call quietly;
     * otherwise the password is emptied and the whole user is written back.
     */
    public void ClearPassword(String userId) throws BPMException {
        try {
            if (database == null) {
                return;
            }
            OrgDataUtil data = new OrgDataUtil(getDatabase());

            User user = this.getUser(userId);
            if (user == null)
                return;
            user.setPassword("");

            data.update(new OrgUser(user));

            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * Writes the user as given; no id check is made here, unlike addUser.
     */
    public void Update(User user) throws BPMException {
        try {
            if (database == null) {
                return;
            }
            OrgDataUtil data = new OrgDataUtil(getDatabase());

            data.update(new OrgUser(user));

            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * After the group is saved, a set owner is added as a member through addUserToGroup2 at the
     * end of the member order, which calls listeners itself before the call below.
     */
    public void Update(Group group) throws BPMException {
        if (database == null) {
            return;
        }
        try {
            OrgDataUtil data = new OrgDataUtil(getDatabase());
            data.update(new OrgGroupDAO(group));
            if (group.getOwner() != null)
                this.addUserToGroup2(group.getOwner(), group.getId(), group
                        .getGroupTypeId());
            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * Saves the group type as given and calls listeners.
     */
    public void Update(GroupType groupType) throws BPMException {
        if (database == null) {
            return;
        }
        try {
            OrgDataUtil data = new OrgDataUtil(getDatabase());
            data.update(new OrgGroupTypeDAO(groupType));
            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }

    }

    /**
     * Only the id is set on an otherwise empty DAO before it is passed to Delete.
     */
    public void DeleteGroupType(String groupTypeId) throws BPMException {
        if (database == null) {
            return;
        }
        try {
            OrgDataUtil data = new OrgDataUtil(getDatabase());
            OrgGroupTypeDAO dao = new OrgGroupTypeDAO();
            dao.setId(groupTypeId);
            data.Delete(dao);
            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * As with DeleteGroupType, an otherwise empty DAO carrying only the group id is passed to
     * Delete.
     */
    public void DeleteGroup(String groupId) throws BPMException {
        if (database == null) {
            return;
        }
        try {
            OrgDataUtil data = new OrgDataUtil(getDatabase());
            OrgGroupDAO dao = new OrgGroupDAO();
            dao.setId(groupId);
            data.Delete(dao);
            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * The membership row is described by user, group and group type ids together.
     */
    public void removeMember(String userId, String groupTypeId, String groupId)
            throws BPMException {
        if (database == null) {
            return;
        }
        try {
            OrgDataUtil data = new OrgDataUtil(getDatabase());
            OrgGroupUserDAO dao = new OrgGroupUserDAO();
            dao.setUserid(userId);
            dao.setGroupid(groupId);
            dao.setGrouptypeid(groupTypeId);
            data.Delete(dao);
            notifyChange();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 获得用户在指定组类型中所属的组。
     * 
     * @param userId
     * @param groupTypeId
     * @return the group id, or null if none
     * @throws BPMException
     */
    public String getUserGroup(String userId, String groupTypeId)
            throws BPMException {
        if (database == null) {
            return null;
        }

        try {
            // Null or empty ids give null without opening the data layer.
            if (userId == null || userId.equals("")) {

                return null;
            }
            if (groupTypeId == null || groupTypeId.equals("")) {

                return null;
            }
            OrgDataUtil data = new OrgDataUtil(database);
            return data.getUserGroup(userId, groupTypeId);

        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 获得制定等级的主管的接口函数。
     * 
     * @param userId
     * @param groupTypeId
     * @param level
     * @return the owner of the group found by walking up level parents
     * @throws BPMException
     */
    public String getManager(String userId, String groupTypeId, Integer level)
            throws BPMException {
        if (database == null) {
            return null;
        }
        try {
            // 参数检验。

            if (userId == null || userId.equals("")) {

                return null;
            }
            if (groupTypeId == null || groupTypeId.equals("")) {

                return null;
            }
            if (level == null) {

                return null;
            }
            // The level counts parent steps to climb: 0 gives the owner of the user's own group, 1
            // the owner of its parent, and so on; a negative level acts like 0.
            int l = level.intValue();

            // The walk starts at the group the user belongs to in this type; if there is none, the
            // loop returns null at once.
            String groupId = this.getUserGroup(userId, groupTypeId);

            OrgDataUtil data = new OrgDataUtil(database);
            OrgGroupDAO group;
            // Example with level 2 and a chain A, parent B, parent C: A is read, l becomes 1 and
            // the walk moves to B; B is read, l becomes 0 and it moves to C; C is read and its
            // owner returned. If the chain runs out before the level is used up, the loop breaks
            // and the owner of the topmost group reached is returned.
            while (true) {

                if (groupId == null) {
                    return null;
                }
                group = data.getGroup(groupTypeId, groupId);

                if (l <= 0) {
                    return group.getOwner();
                }
                l--;
                groupId = group.getParentId();
                if (groupId == null)
                    break;
            }
            return group.getOwner();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    public String getUserEmail(String userId) throws BPMException {
        if (database == null) {
            return null;
        }
        try {
            OrgDataUtil data = new OrgDataUtil(database);

            // An unknown user gives null; a database error is thrown as BPMException.
            OrgUser user = data.getUser(userId);
            if (user == null)
                return null;
            return user.getEmail();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }

    }

    public String getUserName(String domain, String userId)
            throws BPMException {
        if (database == null) {
            return null;
        }
        try {
            OrgDataUtil data = new OrgDataUtil(database);
            OrgUser user = data.getUser(userId);
            if (user == null)
                return null;
            return user.getName();
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    public String getDatabase() {
        return database;
    }

    /**
     * The four org DAO classes are registered with DataUtil under their class names for this
     * database before the name is stored, so a registration failure leaves the previous database
     * in place.
     */
    public void setDatabase(String database) throws DatabaseException {
        DataUtil.addDaoClass(database,
                "net.brirozo.bpm.org.OrgGroupDAO",
                OrgGroupDAO.class, OrgGroupDAO.class);
        DataUtil.addDaoClass(database,
                "net.brirozo.bpm.org.OrgGroupTypeDAO",
                OrgGroupTypeDAO.class, OrgGroupTypeDAO.class);
        DataUtil.addDaoClass(database,
                "net.brirozo.bpm.org.OrgGroupUserDAO",
                OrgGroupUserDAO.class, OrgGroupUserDAO.class);
        DataUtil.addDaoClass(database,
                "net.brirozo.bpm.org.OrgUser",
                OrgUser.class, OrgUser.class);
        this.database = database;
    }

    /**
     * @param orgId
     *            The id to set; its configured database is used if present.
     * @throws BPMException
     */
    public void setId(String orgId) throws BPMException {
        // The org id selects an OrgConfig; when one exists its database is applied through
        // setDatabase, and the id is stored only if that succeeds. With no config the id is still
        // stored and the database stays unchanged.
        OrgConfig config = OrgConfig.getConfig(orgId);

        if (config != null) {
            try {
                this.setDatabase(config.getDatabase());
            } catch (DatabaseException e) {
                throw new BPMException("DATABASE_ERROR");
            }
        }
        this.id = orgId;
    }

    /**
     * @return Returns the id.
     */
    public String getId() {
        return id;
    }

    private String id;

    private String database;

    /**
     * Finds the user's groups by reading every group of every type and then each group's members,
     * stopping a group's member scan at the first match. The number of reads grows with types
     * times groups, since each group fetches its members separately; the returned groups carry
     * owner and parent names.
     */
    public List getGroupByUser(String userId) throws BPMException {
        List list = new ArrayList();
        List groupTypeList = this.getAllGroupType();
        for (int i = 0; i < groupTypeList.size(); i++) {
            GroupType type = (GroupType) groupTypeList.get(i);
            List groupList = this.getAllGroupByType(type.getId());
            for (int j = 0; j < groupList.size(); j++) {
                Group group = (Group) groupList.get(j);
                List userInGroup = this.getUserByGroup(type.getId(), group
                        .getId());
                for (int k = 0; k < userInGroup.size(); k++) {
                    User user = (User) userInGroup.get(k);
                    if (user.id.equals(userId)) {
                        list.add(group);
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * A new session is opened on the configured database on each call and wrapped in a
     * HibernateTransaction, so each call returns a separate transaction.
     */
    public Transaction getTransaction() throws BPMException {
        try {
            return new HibernateTransaction(DataUtil.openSession(this.database));
        } catch (DatabaseException e) {

            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * 在用户树中向上或向下移动组
     */
    public void moveGroup(String groupTypeId, String groupId, boolean isUp)
            throws BPMException {
        // A group that cannot be read ends the call with nothing changed.
        Group theGroup = this.getGroup(groupTypeId, groupId);
        if (theGroup == null)
            return;
        if (isUp) {
            // A group already at index 0 cannot move up.
            if (theGroup.sortIndex == 0)
                return;
            // The groups of the type are walked in their returned order, and any group whose index
            // differs from its position is renumbered and saved, which closes gaps left in the
            // indexes. On reaching the group one index below the moved group, the two indexes are
            // swapped and both saved. Example moving up a group at index 2: positions 0 and 1 keep
            // their indexes, then the group at 1 gets 2 and the moved group gets 1.
            List list = this.getAllGroupByType(groupTypeId);
            for (int i = 0; i < list.size(); i++) {
                Group group = (Group) list.get(i);
                if (group.sortIndex != i) {
                    group.sortIndex = i;
                    // Each save goes through Update, which calls listeners and, for a group with
                    // an owner, adds that owner as a member again.
                    this.Update(group);
                }
                if (group.sortIndex == theGroup.sortIndex - 1) {
                    group.sortIndex = theGroup.sortIndex;
                    theGroup.sortIndex--;
                    this.Update(group);
                    this.Update(theGroup);
                    break;
                }
            }
        } else {
            // Moving down runs the same renumbering walk, swapping with the group one index above
            // the moved one.
            List list = this.getAllGroupByType(groupTypeId);
            if (theGroup.sortIndex - 1 == list.size())
                return;
            for (int i = 0; i < list.size(); i++) {
                Group group = (Group) list.get(i);
                if (group.sortIndex != i) {
                    group.sortIndex = i;
                    this.Update(group);
                }
                if (group.sortIndex == theGroup.sortIndex + 1) {
                    group.sortIndex = theGroup.sortIndex;
                    theGroup.sortIndex++;
                    this.Update(group);
                    this.Update(theGroup);
                    break;
                }
            }
        }
    }

    public void moveUser(String groupTypeId, String groupId, String userId,
            boolean isUp) throws BPMException {
        if (userId == null)
            return;
        // Unlike moveGroup, rows are handled as membership DAOs and saved directly through the
        // data layer, so no listener is called for a move.
        OrgGroupUserDAO theUser = null;
        List list = null;
        OrgDataUtil data = new OrgDataUtil(getDatabase());
        try {
            list = data.getUserByGroup(groupTypeId, groupId);
            // Every membership row is renumbered to its list position, 0 to n-1, and saved if it
            // differed, while the row for userId is remembered; later comparisons use these new
            // indexes.
            for (int i = 0; i < list.size(); i++) {
                OrgGroupUserDAO dao = (OrgGroupUserDAO) list.get(i);
                if (dao.getUserid().equals(userId))
                    theUser = dao;
                if (dao.getSortIndex() != i) {
                    dao.setSortIndex(i);
                    data.update(dao);
                }
            }
            if (theUser != null && list != null) {
                if (isUp) {
                    // A member already at index 0 cannot move up.
                    if (theUser.getSortIndex() == 0)
                        return;
                    for (int i = 0; i < list.size(); i++) {
                        OrgGroupUserDAO dao = (OrgGroupUserDAO) list.get(i);
                        // The neighbour one index above the member swaps indexes with it, e.g.
                        // member at 3 and neighbour at 2 become 2 and 3, and both rows are saved.
                        if (dao.getSortIndex() == theUser.getSortIndex() - 1) {
                            dao.setSortIndex(theUser.getSortIndex());
                            theUser.setSortIndex(theUser.getSortIndex() - 1);
                            data.update(theUser);
                            data.update(dao);
                            break;
                        }
                    }

                } else {
                    if (theUser.getSortIndex() - 1 == list.size())
                        return;
                    for (int i = 0; i < list.size(); i++) {
                        OrgGroupUserDAO dao = (OrgGroupUserDAO) list.get(i);
                        // Moving down swaps with the neighbour one index below in the same way,
                        // e.g. member at 1 and neighbour at 2 become 2 and 1.
                        if (dao.getSortIndex() == theUser.getSortIndex() + 1) {
                            dao.setSortIndex(theUser.getSortIndex());
                            theUser.setSortIndex(theUser.getSortIndex() + 1);
                            data.update(theUser);
                            data.update(dao);
                            break;
                        }
                    }

                }
            }
        } catch (DatabaseException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    /**
     * Setting the flag also calls notifyChange at once, so switching notifications back on tells
     * listeners once about changes made while off; switching them off calls nobody.
     */
    public void setNotify(boolean isNotify) {
        this.isNotify = isNotify;
        notifyChange();
    }
}
