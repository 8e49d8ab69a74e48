/*
 * Persistent membership row linking a user to a group of a given group type, with a sort position.
 * Identity is the triple of user, group and group type ids. equals and hashCode both use exactly
 * those three and ignore sortIndex, so two rows that differ only in sort position count as the
 * same membership.
 */
package net.brirozo.bpm.org;

import java.io.Serializable;

/**
 * 引擎自有组织中用户与组的成员关系: 表 org_groupuser 的持久化类(映射见 OrgGroupUserDAO.hbm.xml).
 * 标识是三个键(userid, groupid, grouptypeid)合在一起.
 */
public class OrgGroupUserDAO implements Serializable {

    public static final long serialVersionUID = 1L;

    private String userid;
    private String groupid;
    private String grouptypeid;
    /**
     * Used for ordering only; it is not part of equals or hashCode.
     */
    private int sortIndex;

    public OrgGroupUserDAO() {
    }

    public OrgGroupUserDAO(String userId, String groupId, String groupTypeId, int sortIndex) {
        this.userid = userId;
        this.groupid = groupId;
        this.grouptypeid = groupTypeId;
        this.sortIndex = sortIndex;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getGrouptypeid() {
        return grouptypeid;
    }

    public void setGrouptypeid(String grouptypeid) {
        this.grouptypeid = grouptypeid;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Null-tolerant comparison: two nulls match, and a null never matches a non-null value.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrgGroupUserDAO)) {
            return false;
        }
        OrgGroupUserDAO o = (OrgGroupUserDAO) other;
        // All three ids must match; a row with a different sortIndex is still equal.
        return same(userid, o.userid) && same(groupid, o.groupid) && same(grouptypeid, o.grouptypeid);
    }

    public int hashCode() {
        // Combines the three ids in the same order as equals, and each null adds 0. For example,
        // all-null ids give ((17*37)*37)*37 = 861101.
        int h = 17;
        h = h * 37 + (userid == null ? 0 : userid.hashCode());
        h = h * 37 + (groupid == null ? 0 : groupid.hashCode());
        h = h * 37 + (grouptypeid == null ? 0 : grouptypeid.hashCode());
        return h;
    }

    public String toString() {
        // Prints from broadest to narrowest, type/group/user, e.g. dept/g1/u9.
        return grouptypeid + "/" + groupid + "/" + userid;
    }
}
