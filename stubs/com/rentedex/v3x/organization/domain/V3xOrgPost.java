/* Stand-in for the V3X platform class com.rentedex.v3x.organization.domain.V3xOrgPost: only the members the engine calls. */
package com.rentedex.v3x.organization.domain;

import com.rentedex.v3x.common.organization.sharemodel.Group;

/**
 * A post (job position) of an account.
 */
public class V3xOrgPost extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    public V3xOrgPost(Long id, String name, Long orgAccountId) {
        super(id, name, orgAccountId);
    }

    @Override
    public String getEntityType() {
        return "Post";
    }

    /** @return the post as a share-model group of type Post */
    public Group getGroup() {
        return toGroup();
    }
}
