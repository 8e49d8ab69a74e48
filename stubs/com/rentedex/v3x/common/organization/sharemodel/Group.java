/* Stand-in for the V3X platform class com.rentedex.v3x.common.organization.sharemodel.Group: only the members the engine calls. */
package com.rentedex.v3x.common.organization.sharemodel;

import java.io.Serializable;

/**
 * A group of people (account, department, post, level, role, team) as the platform hands it
 * to other modules.
 */
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String groupTypeId;

    public Group() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @param groupTypeId the kind of group: Account, Department, Level, Post, Role or Team */
    public void setGroupTypeId(String groupTypeId) {
        this.groupTypeId = groupTypeId;
    }
}
