/* Stand-in for the V3X platform class com.rentedex.v3x.organization.dao.OrgHelper: only the members the engine calls. */
package com.rentedex.v3x.organization.dao;

import com.rentedex.v3x.common.exceptions.BusinessException;
import com.rentedex.v3x.organization.domain.V3xOrgEntity;
import com.rentedex.v3x.organization.manager.OrgManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Display names of roles.
 */
public final class OrgHelper {

    private static final Log log = LogFactory.getLog(OrgHelper.class);

    private OrgHelper() {
    }

    /**
     * A role's display name derived from its name: the prefixes {@code Sender}, {@code NodeUser}
     * and {@code Super} become "Sender's", "Previous node user's" and "superior", {@code Dep}
     * becomes "Department", and the camel-case words are separated, e.g.
     * {@code SenderSuperDepManager} gives "Sender's superior Department Manager".
     *
     * @return the display name; "" for a null or empty name
     */
    public static String getRoleShowNameByName(String roleName) {
        if (roleName == null || roleName.trim().length() == 0) {
            return "";
        }
        String rest = roleName.trim();
        StringBuilder show = new StringBuilder();
        if (rest.startsWith("Sender")) {
            show.append("Sender's ");
            rest = rest.substring("Sender".length());
        } else if (rest.startsWith("NodeUser")) {
            show.append("Previous node user's ");
            rest = rest.substring("NodeUser".length());
        }
        if (rest.startsWith("Super") && rest.length() > "Super".length()) {
            show.append("superior ");
            rest = rest.substring("Super".length());
        }
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(rest.charAt(i - 1))) {
                words.append(' ');
            }
            words.append(c);
        }
        for (String word : words.toString().split(" ")) {
            if (word.length() == 0) {
                continue;
            }
            show.append("Dep".equals(word) ? "Department" : word).append(' ');
        }
        return show.toString().trim();
    }

    /**
     * @return the display name of the role the organisation manager knows by that id (see
     *         {@link #getRoleShowNameByName(String)}); the id itself when there is no such role
     *         or the organisation cannot answer
     */
    public static String getRoleShowNameById(OrgManager orgManager, long roleId) {
        try {
            V3xOrgEntity role = orgManager == null ? null : orgManager.getEntity("Role", Long.valueOf(roleId));
            if (role != null) {
                return getRoleShowNameByName(role.getName());
            }
        } catch (BusinessException e) {
            log.warn("role " + roleId + ": " + e.getMessage());
        }
        return String.valueOf(roleId);
    }
}
