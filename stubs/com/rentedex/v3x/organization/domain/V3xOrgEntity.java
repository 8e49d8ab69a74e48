/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgEntity: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.Group;

import java.io.Serializable;

/**
 * Base of the organisation's entities (accounts, departments, posts, levels, roles, teams and
 * members). Two entities are equal when they are of the same kind and have the same id.
 */
public abstract class V3xOrgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Id standing for the whole group, i.e. all accounts, where the manager takes an account id. */
    public static final Long VIRTUAL_ACCOUNT_ID = Long.valueOf(-1L);

    private final Long id;
    private final String name;
    private final Long orgAccountId;

    protected V3xOrgEntity(Long id, String name, Long orgAccountId) {
        this.id = id;
        this.name = name;
        this.orgAccountId = orgAccountId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** @return id of the account the entity belongs to */
    public Long getOrgAccountId() {
        return orgAccountId;
    }

    /** @return the kind of entity: Account, Department, Level, Member, Post, Role or Team */
    public abstract String getEntityType();

    /** The entity as a share-model group (id, name and the entity type as group type). */
    Group toGroup() {
        Group group = new Group();
        group.setId(String.valueOf(id));
        group.setName(name);
        group.setGroupTypeId(getEntityType());
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        V3xOrgEntity other = (V3xOrgEntity) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + (id == null ? 0 : id.hashCode());
    }
}
