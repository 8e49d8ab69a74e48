package com.rentedex.v3x.common.workflow.engine.org;

import com.rentedex.v3x.common.exceptions.BusinessException;
import com.rentedex.v3x.common.web.util.ApplicationContextHolder;
import com.rentedex.v3x.organization.domain.V3xOrgAccount;
import com.rentedex.v3x.organization.domain.V3xOrgDepartment;
import com.rentedex.v3x.organization.domain.V3xOrgEntity;
import com.rentedex.v3x.organization.domain.V3xOrgLevel;
import com.rentedex.v3x.organization.domain.V3xOrgMember;
import com.rentedex.v3x.organization.domain.V3xOrgPost;
import com.rentedex.v3x.organization.domain.V3xOrgTeam;
import com.rentedex.v3x.organization.manager.OrgManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.GroupType;
import net.brirozo.bpm.resource.api.OrgChangeListner;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.resource.api.User;

public class V3XOrgManagement implements OrgManagement {

	/**
	 * Builds one list with the virtual account's members first, then each account's external
	 * members in account order. Each member becomes a User carrying its account id and account
	 * short name.
	 */
	public List getAllUser() {
		List allMembers = null;
		List extMembers = null;
		List accounts = null;
		try {
			// External members are appended to this same list, so it holds both kinds of member
			// before conversion.
			allMembers = om.getAllMembers(V3xOrgEntity.VIRTUAL_ACCOUNT_ID);
			accounts = om.getAllAccounts();
			if (accounts != null) {
				for (int h = 0; h < accounts.size(); h++) {
					extMembers = om.getAllExtMembers(((V3xOrgAccount) accounts
							.get(h)).getId());
					if (extMembers != null) {
						for (int i = 0; i < extMembers.size(); i++) {
							allMembers.add(extMembers.get(i));
						}
					}
				}
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		List result = null;
		if (allMembers != null) {
			result = new ArrayList(allMembers.size());
			V3xOrgMember member = null;
			User user = null;
			Long accountId = Long.valueOf(0);
			String accountShortName = "";
			// Result size equals the merged member count. An empty list comes back when nothing
			// was loaded.
			for (int i = 0; i < allMembers.size(); i++) {
				member = (V3xOrgMember) allMembers.get(i);
				accountId = member.getOrgAccountId();
				try {
					accountShortName = om.getAccountById(accountId).getShortname();
				} catch (BusinessException e1) {
					e1.printStackTrace();
				}
				user = new User();
				user.setId("" + member.getId());								
				user.setName(member.getName());
				user.setAccountId(accountId.toString());
				user.setAccountShortName(accountShortName);
				user.setSortId(member.getSortId());		
				result.add(user);
			}
		} else {
			result = new ArrayList();
	
		}
		return result;
	}

	/**
	 * These ids are the exact, case-sensitive strings that getGroupType and getAllGroupByType
	 * compare against. A new type must be added here or lookups by that id return null.
	 */
	public List getAllGroupType() {
		List result = new ArrayList();
		GroupType department = new GroupType("Department");
		GroupType post = new GroupType("Post");
		GroupType team = new GroupType("Team");
		
		//增加level和dynamicrole
		GroupType orgLevel = new GroupType("Level");
		GroupType orgDynamicRole = new GroupType("Role");
		
		result.add(department);
		result.add(post);
		result.add(team);
		result.add(orgLevel);
		result.add(orgDynamicRole);
		
		return result;
	}

	/**
	 * Only Department, Level, Post and Team produce groups. "Role" passes the getGroupType check
	 * but matches no branch, so it yields an empty list, as do null and unknown ids.
	 */
	public List getAllGroupByType(String groupTypeId) {
		if (groupTypeId == null)
			return new ArrayList();
		GroupType gt = this.getGroupType(groupTypeId);
		if (gt == null)
			return new ArrayList();
		List result = new ArrayList();
		// Department and Level return straight from their branch. If loading fails, the method
		// falls through to the later checks, which cannot match, and returns the current result.
		if (groupTypeId.equals("Department")) {
			try {
				return OrgUtil
						.toGroupListFromDepartmentList(om.getAllDepartments(V3xOrgEntity.VIRTUAL_ACCOUNT_ID));
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		
		if(groupTypeId.equals("Level")){
			try {
				result = om.getAllLevels(V3xOrgEntity.VIRTUAL_ACCOUNT_ID);
				result=OrgUtil.toGroupListFromLevelList(result);
				return result;
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		
		if (groupTypeId.equals("Post")) {
			try {
				result = om.getAllPosts(V3xOrgEntity.VIRTUAL_ACCOUNT_ID);
				result=OrgUtil.toGroupListFromPostList(result);
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		if (groupTypeId.equals("Team")) {
			try {
				result = om.getAllTeams(V3xOrgEntity.VIRTUAL_ACCOUNT_ID);
				result=OrgUtil.toGroupListFromTeamList(result);

			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * Depth-first walk that adds every department below parent, each child followed by its own
	 * descendants. The parent itself is not added. Recursion depth equals the depth of the
	 * department tree.
	 */
	private void loop4Dept(OrgManager om, V3xOrgDepartment parent,
			List list) {
		List children = null;

		try {
			children = om.getChildDepartments(parent.getId(),true);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				V3xOrgDepartment oed = (V3xOrgDepartment) children.get(i);
				Group group = new Group();
				group.setId("" + oed.getId());
				group.setGroupTypeId("Department");
				group.setName(oed.getName());
				// Every group is added with a null parent, so the list carries no hierarchy.
				group.setParentId(null);
				list.add(group);
				loop4Dept(om, oed, list);
			}
		}
	}
	/**
	 * Defaults to including members of child departments.
	 */
	public List getUserByGroup(String groupTypeId, String groupId) {
		return this.getUserByGroup(groupTypeId,groupId,true);
	}
	/**
	 * Department, Account, Post, Team and Level are resolved. Any other type, including "Role",
	 * returns an empty list. groupId must parse as a long, or NumberFormatException leaves the
	 * method uncaught.
	 */
	public List getUserByGroup(String groupTypeId, String groupId,boolean includeChildren) {
		if (groupTypeId == null || groupId == null)
			return new ArrayList();
		List result = new ArrayList();
		if (groupTypeId.equals("Department")) {
			List allMembers = null;
			try {
				// The second argument is the negation of includeChildren.
				allMembers = om.getMembersByDepartment(Long.parseLong(groupId),!includeChildren);
				if (allMembers != null) {
					int size = allMembers.size();
					for (int i = 0; i < size; i++) {
						V3xOrgMember oem = (V3xOrgMember) allMembers.get(i);
						Long accountId = oem.getOrgAccountId();
						String accountShortName = "";
						try {
							// If this lookup fails, the user keeps an empty account short name and
							// is still added.
							accountShortName = om.getAccountById(accountId).getShortname();
						} catch (BusinessException e1) {
							e1.printStackTrace();
						}
						User user = new User();
						user.setId("" + oem.getId());
						user.setName(oem.getName());
						user.setAccountId("" + accountId);
						user.setAccountShortName(accountShortName);
						user.setSortId(oem.getSortId());
						result.add(user);
					}
				}
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		// "Account" is accepted here although getAllGroupType does not list it.
		if (groupTypeId.equals("Account")) {
			List allMembers = null;
			try {
				allMembers = om.getAllMembers(Long.parseLong(groupId));
				if (allMembers != null) {
					int size = allMembers.size();
					for (int i = 0; i < size; i++) {
						V3xOrgMember oem = (V3xOrgMember) allMembers.get(i);
						Long accountId = oem.getOrgAccountId();
						String accountShortName = "";
						try {
							accountShortName = om.getAccountById(accountId).getShortname();
						} catch (BusinessException e1) {
							e1.printStackTrace();
						}
						User user = new User();
						user.setId("" + oem.getId());
						user.setName(oem.getName());
						user.setAccountId("" + accountId);
						user.setAccountShortName(accountShortName);
						user.setSortId(oem.getSortId());
						result.add(user);
					}
				}
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		if (groupTypeId.equals("Post")) {
			List allMembers = null;
			try {
				allMembers = om.getMembersByPost(Long.valueOf(Long.parseLong(groupId)));
				if (allMembers != null) {
					int size = allMembers.size();
					for (int i = 0; i < size; i++) {
						V3xOrgMember oem = (V3xOrgMember) allMembers.get(i);
						Long accountId = oem.getOrgAccountId();
						String accountShortName = "";
						try {
							accountShortName = om.getAccountById(accountId).getShortname();
						} catch (BusinessException e1) {
							e1.printStackTrace();
						}
						User user = new User();
						user.setId("" + oem.getId());
						user.setName(oem.getName());
						user.setAccountId("" + accountId);
						user.setAccountShortName(accountShortName);
						user.setSortId(oem.getSortId());
						result.add(user);
					}
				}
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		if (groupTypeId.equals("Team")) {
			List allMembers = null;
			try {
				allMembers = om.getTeamMember(Long.parseLong(groupId));
				if (allMembers != null) {
					int size = allMembers.size();
					for (int i = 0; i < size; i++) {
						V3xOrgMember oem = (V3xOrgMember) allMembers.get(i);
						Long accountId = oem.getOrgAccountId();
						String accountShortName = "";
						try {
							accountShortName = om.getAccountById(accountId).getShortname();
						} catch (BusinessException e1) {
							e1.printStackTrace();
						}
						User user = new User();
						user.setId("" + oem.getId());
						user.setName(oem.getName());
						user.setAccountId("" + accountId);
						user.setAccountShortName(accountShortName);
						user.setSortId(oem.getSortId());
						result.add(user);
					}
				}
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		if (groupTypeId.equals("Level")) {
			List allMembers = null;
			try {
				allMembers = om.getMembersByLevel(Long.parseLong(groupId));
				if (allMembers != null) {
					int size = allMembers.size();
					for (int i = 0; i < size; i++) {
						V3xOrgMember oem = (V3xOrgMember) allMembers.get(i);
						Long accountId = oem.getOrgAccountId();
						String accountShortName = "";
						try {
							accountShortName = om.getAccountById(accountId).getShortname();
						} catch (BusinessException e1) {
							e1.printStackTrace();
						}
						User user = new User();
						user.setId("" + oem.getId());
						user.setName(oem.getName());
						user.setAccountId("" + accountId);
						user.setAccountShortName(accountShortName);
						user.setSortId(oem.getSortId());
						result.add(user);
					}
				}
			} catch (BusinessException e) {
				e.printStackTrace();
			}
		}
		// Every branch's users are sorted here, so the order comes from CompareSortUser rather
		// than from the org manager.
		Collections.sort(result, new CompareSortUser());
		return result;

	}

	public void addChangeListner(OrgChangeListner listner) {
		// The list is static, so a listener registered through any instance is shared by all of
		// them. Adding the same listener twice makes it get notified twice. Remove drops one
		// occurrence.
		listners.add(listner);

	}

	public void removeChangeListner(OrgChangeListner listner) {
		listners.remove(listner);

	}

	/**
	 * Listeners are called in registration order.
	 */
	private void notifyChange() {
		for (int i = 0; i < listners.size(); i++) {
			OrgChangeListner listner = (OrgChangeListner) listners.get(i);
			listner.onChanged(this);
		}
	}

	/**
	 * Returns null when the id is unknown or the lookup fails. Only id and name are set, with no
	 * account fields. A non-numeric userId throws NumberFormatException.
	 */
	public User getUser(String userId) {
		User result = null;
		V3xOrgMember oem = null;
		try {
			oem = (V3xOrgMember) om.getEntityById(V3xOrgMember.class, Long
					.parseLong(userId));
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		if (oem != null) {
			result = new User();
			result.setId("" + oem.getId());
			result.setName(oem.getName());
		}
		return result;

	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Returns -1 if the members could not be loaded. The count covers only the virtual account's
	 * members, not the external members that getAllUser() adds.
	 */
	public int getUserNumber() {
		int result = -1;
		try {
			List allMembers = om.getAllMembers(V3xOrgEntity.VIRTUAL_ACCOUNT_ID);
			if (allMembers != null) {
				result = allMembers.size();
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Returns the virtual account's members only, each with its account id and short name.
	 */
	public List getAllUser(String userId, String userName, int begin, int length)
			throws BPMException {
		List allMembers = null;
		try {
			allMembers = om.getAllMembers(V3xOrgEntity.VIRTUAL_ACCOUNT_ID);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		List result = null;
		if (allMembers != null) {
			result = new ArrayList(allMembers.size());
			V3xOrgMember member = null;
			User user = null;
			for (int i = 0; i < allMembers.size(); i++) {
				member = (V3xOrgMember) allMembers.get(i);
				Long accountId = member.getOrgAccountId();
				String accountShortName = "";
				try {
					accountShortName = om.getAccountById(accountId).getShortname();
				} catch (BusinessException e1) {
					e1.printStackTrace();
				}
				user = new User();
				user.setId("" + member.getId());
				user.setName(member.getName());
				user.setAccountId("" + accountId);
				user.setAccountShortName(accountShortName);
				user.setSortId(member.getSortId());
				result.add(user);
			}
		} else {
			result = new ArrayList();
		}
		return result;

	}

	public void setId(String orgId) {
		this.orgId = orgId;

	}

	public String getId() {
		return this.orgId;
	}

	/**
	 * Scans a freshly built type list on every call. The match is case-sensitive, and unknown ids
	 * give null.
	 */
	public GroupType getGroupType(String groupTypeId) {
		if (groupTypeId == null)
			return null;
		GroupType result = null;
		List groupTypeList = this.getAllGroupType();
		int size = groupTypeList.size();
		for (int i = 0; i < size; i++) {
			result = (GroupType) groupTypeList.get(i);
			if (result != null) {
				if (groupTypeId.equals(result.getId())) {
					return result;
				}
			}
		}

		return null;

	}

	/**
	 * Returns null for a null argument, an unknown type, or an entity that is missing or fails to
	 * load. Returned groups carry no parent id.
	 */
	public Group getGroup(String groupTypeId, String id) {
		if (groupTypeId == null || id == null)
			return null;
		Group result = null;
		if (groupTypeId.equals("Department")) {
			V3xOrgDepartment oed = null;
			try {
				oed = (V3xOrgDepartment) om.getEntityById(V3xOrgDepartment.class,
						Long.parseLong(id));
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			if (oed != null) {
				Group group = new Group();
				group.setGroupTypeId("Department");
				group.setId("" + oed.getId());
				group.setName(oed.getName());
				return group;
			}
		}
		if (groupTypeId.equals("Account")) {
			V3xOrgAccount oea = null;
			try {
				oea = (V3xOrgAccount) om.getEntityById(V3xOrgAccount.class, Long.parseLong(id));
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			if (oea != null) {
				Group group = new Group();
				group.setGroupTypeId("Account");
				group.setId("" + oea.getId());
				group.setName(oea.getName());
				return group;
			}
		}
		if (groupTypeId.equals("Level")) {
			V3xOrgLevel oel = null;
			try {
				oel = (V3xOrgLevel) om.getEntityById(V3xOrgLevel.class, Long.parseLong(id));
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			if (oel != null) {
				Group group = new Group();
				group.setGroupTypeId("Level");
				group.setId("" + oel.getId());
				group.setName(oel.getName());
				return group;
			}
		}
		if (groupTypeId.equals("Post")) {
			V3xOrgPost oep = null;
			try {
				oep = (V3xOrgPost) om.getEntityById(V3xOrgPost.class, Long.parseLong(id));
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			if (oep != null) {
				Group group = new Group();
				group.setGroupTypeId("Post");
				group.setId("" + oep.getId());
				group.setName(oep.getName());
				return group;
			}
		}
		if (groupTypeId.equals("Team")) {
			V3xOrgTeam oet = null;
			try {
				oet = (V3xOrgTeam) om.getEntityById(V3xOrgTeam.class, Long.parseLong(id));
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			if (oet != null) {
				Group group = new Group();
				group.setGroupTypeId("Team");
				group.setId("" + oet.getId());
				group.setName(oet.getName());
				return group;
			}
		}
		// Role groups are built from the id alone, with no entity lookup.
		if(groupTypeId.equals("Role")) {
			return OrgUtil.toGroupFromRolename(id);
		}
		
		return result;

	}

	public List getGroupByUser(String userId) throws BPMException {
		if (userId == null)
			return new ArrayList();

		List result = new ArrayList();

		return result;

	}

	private static List listners = new ArrayList();

	private String domain;
	/**
	 * Resolved from the application context when the instance is constructed, so the "OrgManager"
	 * bean must already exist by then.
	 */
	private OrgManager om = (OrgManager) ApplicationContextHolder.getBean("OrgManager");
	private String orgId = null;

}
