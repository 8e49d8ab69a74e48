/*
 * Orders users by ascending sort id; the shared instance can be reused because the comparator
 * holds no state.
 */
package com.rentedex.v3x.common.workflow.engine.org;

import net.brirozo.bpm.resource.api.User;

import java.util.Comparator;

public class CompareSortUser implements Comparator<User> {
	public static final CompareSortUser CompareSortUserInstance = new CompareSortUser();

	public int compare(User ent1, User ent2) {
		long id1 = ent1.getSortId().intValue();
		long id2 = ent2.getSortId().intValue();
		// Explicit comparison avoids the overflow that subtracting ids could cause.
		return id1 > id2 ? 1 : id1 < id2 ? -1 : 0;
	}
}
