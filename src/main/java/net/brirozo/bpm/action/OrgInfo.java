/*
 * Answers organisation questions for process actions through a PartyManager looked up once per
 * engine domain: fetching users and groups, climbing to ancestor groups by level, testing group
 * membership, collecting users who belong to two groups, and resolving a group owner as a manager.
 * Each method that queries the manager first checks that it was found and that its required string
 * arguments are non-empty. When a check fails it returns null, false or an empty list instead of
 * querying. getUserInTowGroup reuses isUserInGroup for each candidate user and recurses into child
 * parties.
 */
package net.brirozo.bpm.action;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.definition.BPMParticipantType;
import net.brirozo.bpm.resource.PartyManager;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.User;

public class OrgInfo {
	/**
	 * Set once in the constructor and may be null, so every querying method checks it before use.
	 */
	PartyManager	partyManager;
	public OrgInfo(String engineDomain)
	{
		partyManager = PartyManager.getPartyManager(engineDomain);
	}
	public Group getGroup(String groupId,String groupTypeId)
	{
		if(partyManager == null)
		{
			return null;
		}
		if(groupId == null || groupId.trim().equals("") == true)
		{
			return null;
		}
		if(groupTypeId == null || groupTypeId.equals("") == true)
		{
			return null;
		}
		return (Group)partyManager.getGroup(groupId,groupTypeId).clone();
	}
	public User getUser(String userId)
	{
		if(partyManager == null)
		{
			return null;
		}
		if(userId == null || userId.equals("") == true)
		{
			return null;
		}
		User user = partyManager.getUserById(userId);
		User newUser = null;
		if(user != null)
		{
			// Cloning first means the blanked password affects only the returned copy, not the
			// user object the manager handed back.
			newUser = (User)user.clone();
			//屏蔽密码
			newUser.setPassword("");
		}
		return newUser;
	}
	/**
	 * 根据用户以及用户的组织类型得到，用户所在组织类型中的组，默认情况下用户处于唯一的群组中
	 * @param userId
	 * @param groupTypeId
	 * @param level    如果等级参数是0，表示本级部门，1表示使用级别为1的上级部门
	 * @return
	 */
	public Group getUserGroup(String userId,String groupTypeId,int level)
	{
		//参数只能是自然数，不能为负数
		if(level < 0)
		{
			return null;
		}
		if(partyManager == null)
		{
			return null;
		}
		if(userId == null || userId.equals("") == true)
		{
			return null;
		}
		if(groupTypeId == null || groupTypeId.equals("") == true)
		{
			return null;
		}
		Group group = partyManager.getGroupByUserAndGroupType(userId,groupTypeId);
		//本级部门
		if(level == 0)
		{
			// Level 0 returns the lookup result as is, including null when the user has no group
			// of that type.
			return group;
		}
		// For higher levels a missing own group ends the walk before getParentGroup is asked, and
		// the level is passed to it unchanged.
		if(group == null)
		{
			return null;
		}
		//其他等级
		group =  partyManager.getParentGroup(group,level);
		return group;
	}
	/**
	 * 检查用户是否在iddept 的 type类型部门下
	 * @param userId  用户id
	 * @param idtype  部门类型
	 * @param iddept  部门id
	 * @return
	 */
	public boolean isUserInGroup(String userId,String idtype,String iddept)
	{
		if(partyManager == null)
		{
			return false;
		}
		if(userId == null || userId.equals("") == true)
		{
			return false;
		}
		if(idtype == null || idtype.equals("") == true)
		{
			return false;
		}
		if(iddept == null || iddept.equals("") == true)
		{
			return false;
		}
		// Compares ids exactly against each group of that type found for the user.
		List list = partyManager.getAllGroupByUserAndGroupType(userId,idtype);
		if(list == null)
		{
			return false;
		}
		for(int i=0;i<list.size();i++)
		{
			Group group = (Group)list.get(i);
			if(group.getId().equals(iddept) == true)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * 查询存在两个部门中的用户
	 * @param idMaintype
	 * @param iddept
	 * @param downstream
	 * @param idOthertype
	 * @param idOtherdept
	 * @return
	 */
	public List getUserInTowGroup(String idMaintype,String iddept,int downstream,String idOthertype,String idOtherdept)
	{
		// Created up front so every early exit returns an empty, modifiable list rather than null.
		List retList = new ArrayList();
		if(partyManager == null)
		{
			return retList;
		}
		if(iddept == null || iddept.equals("") == true)
		{
			return retList;
		}
		if(idMaintype == null || idMaintype.equals("") == true)
		{
			return retList;
		}
		// Limits recursion depth: children get downstream - 1 and a negative value returns empty,
		// so 0 checks only iddept and 1 also its direct children.
		if(downstream < 0)
		{
			return retList;
		}
		//检查本部门
		BPMParticipant party = new BPMParticipant(iddept,"");
		party.setType(new BPMParticipantType(idMaintype));
		List list = partyManager.getUserByParty(party,false,null);
		for(int i=0;i<list.size();i++)
		{
			User user = (User)list.get(i);
			// idOthertype and idOtherdept are not checked here; if either is empty, isUserInGroup
			// returns false and no user is added.
			if(this.isUserInGroup(user.getId(),idOthertype,idOtherdept) == true)
			{
				//如果在相同的组织中
				retList.add(user);
			}
		}
		//处理下级部门
		List childList = partyManager.getChildrenParty(party);
		if(childList == null)
		{
			return retList;
		}
		for(int i=0;i<childList.size();i++)
		{
			BPMParticipant child = (BPMParticipant)childList.get(i);
			// Results are appended without removing duplicates, so a user matched in several
			// searched departments appears once per department.
			retList.addAll(getUserInTowGroup(idMaintype,child.getId(),downstream - 1,idOthertype,idOtherdept));
		}
		return retList;
	}
	public String getUserId(List list)
	{
		if(list == null)
		{
			return "";
		}
		// Each id is followed by a semicolon, so users a and b give "a;b;"; an empty list gives
		// "".
		String retStr = "";
		for(int i=0;i<list.size();i++)
		{
			User user = (User)list.get(i);
			retStr += user.getId()+";";
		}
		return retStr;
	}
	/**
	 * 得到指定用户的指定部门类型的第level个等级领导
	 * @param iduser
	 * @param idGroupType
	 * @param level
	 * @return
	 */
	public User getManager(String iduser,String idGroupType,int level)
	{
		if(partyManager == null)
		{
			return null;
		}
		if(iduser == null || iduser.equals("") == true)
		{
			return null;
		}
		if(idGroupType == null || idGroupType.equals("") == true)
		{
			return null;
		}
		if(level < 0)
		{
			return null;
		}
		Group group = partyManager.getGroupByUserAndGroupType(iduser,idGroupType);
		if(group == null)
		{
			//没有找到用户所在的部门
			return null;
		}
		if(level == 0)
		{
			// The group's owner value is used as a user id; level 0 means the owner of the user's
			// own group.
			return partyManager.getUserById(group.getOwner());
		}
		// Higher levels first resolve the ancestor group and return null when there is none.
		group = partyManager.getParentGroup(group,level);
		if(group == null)
		{
			//没有找到用户level的部门
			return null;
		}
		return partyManager.getUserById(group.getOwner());
	}
}
