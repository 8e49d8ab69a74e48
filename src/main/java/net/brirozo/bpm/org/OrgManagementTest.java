/*
 * Serves a fixed, in-memory organization through the OrgManagement interface: eight users, two
 * group types (department and position), and four groups per type linked by parent ids. Membership
 * is hard-coded in getUserByGroup. getGroupByUser derives a user's groups by walking every type,
 * every group and every member, so it always agrees with that table. Groups and group types are
 * built anew on each call, while users are the same eight field instances everywhere. Change
 * listeners live in one static list shared by all instances.
 */
package net.brirozo.bpm.org;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.GroupType;
import net.brirozo.bpm.resource.api.OrgChangeListner;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.resource.api.User;

public class OrgManagementTest implements OrgManagement {
    /**
     * Each user is a single instance, so the constructor's list and every getUserByGroup result
     * hand out the same objects.
     */
    private User user1 = new User("zhaolei", "赵磊");
    private User user2 = new User("sunpeng", "孙鹏");
    private User user3 = new User("zhoujun", "周军");
    private User user4 = new User("wuhao", "吴浩");
    private User user5 = new User("chenmin", "陈敏");
    private User user6 = new User("tom", "tom");
    private User user7 = new User("lintao", "林涛");
    private User user8 = new User("test", "测试", "test", "test@mail.example");

    /**
     * getAllUser returns this list itself and getUser searches it, so changes made through the
     * returned list affect later lookups.
     */
    ArrayList list = new ArrayList();

    public OrgManagementTest() {
        list.add(user1);
        list.add(user2);
        list.add(user3);
        list.add(user4);
        list.add(user5);
        list.add(user6);
        list.add(user7);
        list.add(user8);
    }

    public List getAllUser() {
       return this.list;
    }

    /**
     * A new list on each call, with department first and position second; getGroupByUser visits
     * the types in this order.
     */
    public List getAllGroupType() {
        ArrayList list = new ArrayList();
        list.add(new GroupType("department"));
        list.add(new GroupType("position"));
        return list;
    }

    /**
     * In department, company is the root and the other three groups name it as parent. In
     * position, CTO is under CEO, and enginer and test are under CTO. Any other id yields an empty
     * list, and a null id throws because equals is called on it.
     */
    public List getAllGroupByType(String groupTypeId) {
        ArrayList list = new ArrayList();
        if (groupTypeId.equals("department")) {
            Group g0 = new Group("company", "公司");
            g0.setOwner("zhaolei");
            list.add(g0);

            Group g1 = new Group("xinxibu", "信息部");
            g1.setParentId(g0.getId());
            g1.setOwner("sunpeng");
            list.add(g1);

            Group g2 = new Group("yewubu", "业务部");
            g2.setParentId(g0.getId());
            g2.setOwner("admin");
            list.add(g2);

            Group g3 = new Group("guanlibu", "管理部");
            g3.setParentId(g0.getId());
            g3.setOwner("zhaolei");
            list.add(g3);
        }
        if(groupTypeId.equals("position")){
            Group g0 = new Group("CEO", "CEO");
            g0.setOwner("zhaolei");
            list.add(g0);

            Group g1 = new Group("CTO", "CTO");
            g1.setOwner("sunpeng");
            g1.setParentId(g0.getId());
            list.add(g1);

            Group g2 = new Group("enginer", "开发工程师");
            g2.setOwner("admin");
            g2.setParentId(g1.getId());
            list.add(g2);

            Group g3 = new Group("test", "测试工程师");
            g3.setOwner("test");
            g3.setParentId(g1.getId());
            list.add(g3);
        }
        return list;
    }

    /**
     * Members come from a fixed table keyed by type id and group id. Unknown pairs, company
     * included, give an empty list. includeChildren does not affect the result, so CEO returns
     * only user1.
     */
    public List getUserByGroup(String groupTypeId, String groupId, boolean includeChildren) {
        ArrayList list = new ArrayList();
        if(groupTypeId.equals("position")){
            if(groupId.equals("CEO")) {
                list.add(user1);
            }
             if(groupId.equals("CTO")) {
                list.add(user2);
            }
             if(groupId.equals("enginer")) {
                 list.add(user3);
                 list.add(user4);
                 list.add(user5);
                 list.add(user6);
             }
             if(groupId.equals("test")) {
                list.add(user7);
                list.add(user8);
             }
        }
        if(groupTypeId.equals("department")){
            if(groupId.equals("xinxibu")) {
                list.add(user1);
                list.add(user2);
                list.add(user3);
                list.add(user4);
            }
            if(groupId.equals("yewubu")) {
                list.add(user5);
                list.add(user6);
                list.add(user7);
                list.add(user8);
            }
            if(groupId.equals("guanlibu")) {
                list.add(user1);
                list.add(user2);
                list.add(user7);
                list.add(user8);
            }
        }
        return list;
    }

    /**
     * Passes true for includeChildren, which gives the same list as false would.
     */
    public List getUserByGroup(String groupTypeId, String groupId) throws
            BPMException {
        return getUserByGroup(groupTypeId, groupId, true);
    }

    /**
     * Static, so a listener added through one instance is seen by every instance until it is
     * removed.
     */
    private static List listners = new ArrayList();
    String domain;
    public void addChangeListner(OrgChangeListner listner) {
        listners.add(listner);
    }

    public void removeChangeListner(OrgChangeListner listner) {
        listners.remove(listner);
    }
    /**
     * Calls onChanged on each listener in registration order, passing this instance.
     */
    private void notifyChange(){
        for(int i=0;i<listners.size();i++) {
            OrgChangeListner listner = (OrgChangeListner)listners.get(i);
            listner.onChanged(this);
        }
    }

     /**
      * Linear search by id; returns null when nothing matches.
      */
     public User getUser(String userid) {
         for(int i=0;i<list.size();i++){
             User user = (User)list.get(i);
             if(user.getId().equals(userid)){
                 return user;
             }
         }
         return null;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * A fixed count matching the eight users added in the constructor. It does not read the list.
     */
    public int getUserNumber() {
        return 8;
    }

    /**
     * Ignores the filters and the range and returns the whole user list.
     */
    public List getAllUser(String userId,String userName,int begin,int length) throws BPMException {
        return getAllUser();
    }

    public void setId(String orgId) {
    }

    public String getId() {
        return null;
    }

    public GroupType getGroupType(String groupTypeId) {
        if(groupTypeId.equals("department")){
            return new GroupType("department");
        }
        if(groupTypeId.equals("position")){
            return new GroupType("position");
        }
        return null;
    }

    /**
     * Known pairs get a new group built from id and name only; parent id and owner are not set
     * here. Unknown pairs give null.
     */
    public Group getGroup(String groupTypeId, String Id) {
        if(groupTypeId.equals("department")){
            if(Id.equals("company")) {
                return new Group("company", "公司");
            }
            if(Id.equals("xinxibu")) {
                return new Group("xinxibu", "信息部");
            }
            if(Id.equals("yewubu")) {
                return new Group("yewubu", "业务部");
            }
            if(Id.equals("guanlibu")) {
                return new Group("guanlibu", "管理部");
            }
            return null;
        }
        if(groupTypeId.equals("position")){
            if(Id.equals("CEO")) {
                return new Group("CEO", "CEO");
            }
            if(Id.equals("CTO")) {
                return new Group("CTO", "CTO");
            }
            if(Id.equals("enginer")) {
                return new Group("enginer", "开发工程师");
            }
            if(Id.equals("test")) {
                return new Group("test", "测试工程师");
            }
        }
        return null;
    }

    /**
     * Example: for user2 the department pass finds xinxibu and guanlibu and the position pass
     * finds CTO, giving [xinxibu, guanlibu, CTO].
     */
    public List getGroupByUser(String userId) throws BPMException {
        List list = new ArrayList();

        List groupTypeList = this.getAllGroupType();
        for (int i = 0; i < groupTypeList.size(); i++) {
            GroupType type = (GroupType) groupTypeList.get(i);
            List groupList = this.getAllGroupByType(type.getId());
            for (int j = 0; j < groupList.size(); j++) {
                Group group = (Group) groupList.get(j);
                List userInGroup = this.getUserByGroup(type.getId(), group.getId());
                for (int k = 0; k < userInGroup.size(); k++) {
                    User user = (User) userInGroup.get(k);
                    // Stops scanning members at the first match so each group is added at most
                    // once.
                    if (user.id.equals(userId)) {
                        list.add(group);
                        break;
                    }
                }
            }
        }
        return list;
    }
}
