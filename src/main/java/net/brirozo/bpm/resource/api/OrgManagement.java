/*
 * Declares read access to users, group types, groups and memberships, plus registration of
 * OrgChangeListner callbacks. Most methods declare BPMException, and the lists come back as raw
 * List, so callers cast the elements themselves.
 */
package net.brirozo.bpm.resource.api;

import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;

public interface OrgManagement {

	public void setId(String id)throws BPMException;
	public String getId();


	public List getAllUser()throws BPMException;


	public List getAllGroupType()throws BPMException;

	public List getAllGroupByType(String groupTypeId)throws BPMException;


	/**
	 * The group type id comes before the group id here, in the same order as getGroup.
	 */
	public List getUserByGroup(String groupTypeId,String groupId) throws BPMException;

	public List getUserByGroup(String groupTypeId,String groupId,boolean includeSubGroup) throws BPMException;

	public void addChangeListner(OrgChangeListner listner);

	public void removeChangeListner(OrgChangeListner listner);

	public User getUser(String id)throws BPMException;

	public int getUserNumber()throws BPMException;

	public List getAllUser(String userId,String userName,int begin,int pageSize)throws BPMException;

	public GroupType getGroupType(String groupTypeID)throws BPMException;

	public Group getGroup(String groupTypeID,String groupId)throws BPMException;

	public List getGroupByUser(String userId)throws BPMException;

}
