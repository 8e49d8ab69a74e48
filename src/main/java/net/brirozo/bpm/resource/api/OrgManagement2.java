/*
 * Abstract write side of the organization model, covering adding, updating and deleting users,
 * group types and groups, membership changes, ordering moves, a notify switch and a Transaction
 * handle. Every member is abstract and the class holds no state, so all behaviour and any call
 * order come from subclasses.
 */
package net.brirozo.bpm.resource.api;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.Transaction;

public abstract class OrgManagement2
{
	public abstract void setNotify(boolean isNotify); 	
	public abstract void DeleteUser(String id) throws BPMException;
	public abstract void addUser(User user) throws BPMException;  
	public abstract GroupType getGroupType(String id)throws BPMException;
	public abstract void addGroupType(GroupType groupType)throws BPMException;
	public abstract void ClearPassword(String id)throws BPMException;
	public abstract void Update(User user)throws BPMException;
	public abstract void addGroup(Group group)throws BPMException;
	public abstract void DeleteGroupType(String id)throws BPMException;
	/**
	 * Update is overloaded for User, GroupType and Group, so a call with a bare null argument is
	 * ambiguous and will not compile without a cast.
	 */
	public abstract void Update(GroupType groupType)throws BPMException;	
	public abstract void DeleteGroup(String id)throws BPMException;	
	/**
	 * Takes groupTypeId before groupId, while both addUserToGroup variants take groupId before
	 * groupTypeId, so check the argument order when pairing these calls.
	 */
	public abstract void removeMember(String userId,String groupTypeId,String groupId)throws BPMException;
	public abstract void addUserToGroup(String userId,String groupId,String groupTypeId)throws BPMException;
	public abstract void addUserToGroup2(String userId,String groupId,String groupTypeId)throws BPMException;
	public abstract void Update(Group group) throws BPMException;
	public abstract Transaction getTransaction()throws BPMException;
	public abstract void moveGroup(String groupTypeId, String groupId, boolean isUp) throws BPMException;
	public abstract void moveUser(String groupTypeId, String groupId, String userId, boolean isUp) throws BPMException;
}
