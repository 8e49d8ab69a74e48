/*
 * Persistent form of a Group. Copy constructors and createGroup convert to and from the plain
 * Group, and equality and hashing depend on id alone.
 */
package net.brirozo.bpm.org;

import net.brirozo.bpm.resource.api.Group;

/**
 * 引擎自有组织中的组: 表 org_group 的持久化类(映射见 OrgGroupDAO.hbm.xml).
 * ownerName 和 parentName 是查询时填写的显示值, 不保存.
 */
public class OrgGroupDAO extends Group {

    public static final long serialVersionUID = 1L;

    public OrgGroupDAO() {
        super();
    }

    public OrgGroupDAO(Group group) {
        super(group);
    }

    /**
     * 返回与持久化无关的组对象
     */
    public Group createGroup() {
        return new Group(this);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Only another OrgGroupDAO can be equal, so a plain Group with the same id is not. Two
        // instances with null ids are equal.
        if (!(other instanceof OrgGroupDAO)) {
            return false;
        }
        String otherId = ((OrgGroupDAO) other).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    public int hashCode() {
        // Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
