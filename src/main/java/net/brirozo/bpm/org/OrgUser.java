package net.brirozo.bpm.org;

import net.brirozo.bpm.resource.api.User;

/**
 * 引擎自有组织中的用户: 表 org_user 的持久化类(映射见 OrgUser.hbm.xml).
 * 密码以加盐散列的密码码保存(属性 passwordCode, 见 User.setPassword).
 */
public class OrgUser extends User {

    public static final long serialVersionUID = 1L;

    public OrgUser() {
        super();
    }

    public OrgUser(User user) {
        super(user);
    }

    /**
     * 返回与持久化无关的用户对象
     */
    public User createUser() {
        return new User(this);
    }

    /**
     * Equality is by id only, and only to another OrgUser, so a plain User with the same id is not
     * equal. hashCode follows the same id.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrgUser)) {
            return false;
        }
        String otherId = ((OrgUser) other).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
