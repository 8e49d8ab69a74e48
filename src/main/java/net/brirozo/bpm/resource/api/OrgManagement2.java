package net.brirozo.bpm.resource.api;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.Transaction;

public abstract class OrgManagement2
{
	public abstract void setNotify(boolean b); 	
	public abstract void DeleteUser(String id) throws BPMException;
	public abstract void addUser(User d) throws BPMException;  
	public abstract GroupType getGroupType(String id)throws BPMException;
	public abstract void addGroupType(GroupType d)throws BPMException;
	public abstract void ClearPassword(String id)throws BPMException;
	public abstract void Update(User d)throws BPMException;
	public abstract void addGroup(Group g)throws BPMException;
	public abstract void DeleteGroupType(String id)throws BPMException;
	public abstract void Update(GroupType d)throws BPMException;	
	public abstract void DeleteGroup(String id)throws BPMException;	
	public abstract void removeMember(String typeid,String groupId,String userId)throws BPMException;
	public abstract void addUserToGroup(String user,String groupType,String group)throws BPMException;
	public abstract void addUserToGroup2(String user,String groupType,String group)throws BPMException;
	public abstract void Update(Group g) throws BPMException;
	public abstract Transaction getTransaction()throws BPMException;
	public abstract void moveGroup(String id, String newParentId, boolean insertBefore) throws BPMException;
	public abstract void moveUser(String id, String orgId, String newParentId, boolean insertBefore) throws BPMException;
}
