/*
 * Persistent form of a GroupType. It is copied field by field (id, attr1, attr2) to and from the
 * plain type, and equality and hashing depend only on id.
 */
package net.brirozo.bpm.org;

import net.brirozo.bpm.resource.api.GroupType;

/**
 * 引擎自有组织中的组类型: 表 org_grouptype 的持久化类(映射见 OrgGroupTypeDAO.hbm.xml).
 */
public class OrgGroupTypeDAO extends GroupType {

    public static final long serialVersionUID = 1L;

    public OrgGroupTypeDAO() {
        // Passes a null id to GroupType.
        super(null);
    }

    public OrgGroupTypeDAO(GroupType type) {
        // type must not be null, since its id is read at once; only id, attr1 and attr2 are
        // copied.
        super(type.getId());
        this.attr1 = type.getAttr1();
        this.attr2 = type.getAttr2();
    }

    /**
     * 返回与持久化无关的组类型对象
     */
    public GroupType createGroupType() {
        GroupType type = new GroupType(id);
        type.setAttr1(attr1);
        type.setAttr2(attr2);
        return type;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Only another OrgGroupTypeDAO matches, and two instances with null ids are equal.
        if (!(other instanceof OrgGroupTypeDAO)) {
            return false;
        }
        String otherId = ((OrgGroupTypeDAO) other).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    public int hashCode() {
        // Agrees with equals by hashing the id alone; a null id gives 0.
        return id == null ? 0 : id.hashCode();
    }
}
