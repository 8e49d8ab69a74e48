/*
 * Converts organization entities (teams, departments, posts, levels) and dynamic role names into
 * workflow Group objects, tagging each with a type string such as "Team" or "Role". The list
 * methods walk a raw list, cast every element to one expected type and hand it to the matching
 * single-item converter, so output order follows input order.
 */
package com.rentedex.v3x.common.workflow.engine.org;

import com.rentedex.v3x.organization.domain.V3xOrgDepartment;
import com.rentedex.v3x.organization.domain.V3xOrgLevel;
import com.rentedex.v3x.organization.domain.V3xOrgPost;
import com.rentedex.v3x.organization.domain.V3xOrgTeam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.brirozo.bpm.resource.api.Group;

public class OrgUtil {
	public static Group toGroup(V3xOrgTeam team) {
		Group result = new Group();
		result.setGroupTypeId("Team");
		// Entity ids are turned into their string form, so an id of 42 becomes the group id "42".
		result.setId("" + team.getId());
		result.setName(team.getName());
		// Only team groups get explicit empty owner and parent fields; the other converters leave
		// those fields unset.
		result.setOwner("");
		result.setOwnerName("");
		result.setParentId("");
		result.setParentName("");
		return result;
	}

	public static Group toGroup(V3xOrgDepartment dep) {
		Group result = new Group();
		result.setGroupTypeId("Department");
		result.setId("" + dep.getId());
		result.setName(dep.getName());
		return result;
	}

	public static Group toGroup(V3xOrgPost post) {
		Group result = new Group();
		result.setGroupTypeId("Post");
		result.setId("" + post.getId());
		result.setName(post.getName());
		return result;
	}

	public static Group toGroup(V3xOrgLevel level) {
		Group result = new Group();
		result.setGroupTypeId("Level");
		result.setId("" + level.getId());
		result.setName(level.getName());
		return result;
	}
	
	public static Group toGroupFromRolename(String rolename){
		Group group = new Group();
		group.setGroupTypeId("Role");
		group.setId(rolename);
		// Every role group gets this same fixed name, so only the id, which is the role name
		// itself, tells them apart.
		group.setName("动态角色");
		return group;
	}

	public static List toGroupListFromDepartmentList(List list) {
		// A null list yields null rather than an empty list; an element of another type fails the
		// cast with ClassCastException.
		if (list == null)
			return null;
		List result = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			V3xOrgDepartment element = (V3xOrgDepartment) iter.next();
			result.add(OrgUtil.toGroup(element));
		}
		return result;
	}

	public static List toGroupListFromPostList(List list) {
		if (list == null)
			return null;
		List result = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			V3xOrgPost element = (V3xOrgPost) iter.next();
			result.add(OrgUtil.toGroup(element));
		}
		return result;
	}

	public static List toGroupListFromLevelList(List list) {
		if (list == null)
			return null;
		List result = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			V3xOrgLevel element = (V3xOrgLevel) iter.next();
			result.add(OrgUtil.toGroup(element));
		}
		return result;
	}

	public static List toGroupListFromTeamList(List list) {
		if (list == null)
			return null;
		List result = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			V3xOrgTeam element = (V3xOrgTeam) iter.next();
			result.add(OrgUtil.toGroup(element));
		}
		return result;
	}
	public static List toGroupListFromDynamicRoleList(List list) {
		if (list == null)
			return null;
		List result = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			// Elements must be role-name strings; each is used unchanged as the group id.
			String rolename = (String) iter.next();
			result.add(OrgUtil.toGroupFromRolename(rolename));
		}
		return result;		
	}
}
