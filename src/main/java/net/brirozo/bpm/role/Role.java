/*
 * Holds a role's id, name and description, plus a map from access item to the ACL of actions
 * granted on it. setACLChecked reads that map to mark each ACLItem in a list.
 */
package net.brirozo.bpm.role;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import net.brirozo.bpm.definition.ACLItem;

public class Role implements Cloneable,Serializable {
	public static final long serialVersionUID = 1L;

	String Id;

	String Name;

	String desc;

	HashMap aclMap = new HashMap();

	/**
	 * Replaces any ACL already stored for this item.
	 */
	public void setACL(String accessItem, ACL newAcl){
		ACL acl=(ACL)aclMap.get(accessItem);
        if(acl !=null) aclMap.remove(accessItem);
        aclMap.put(accessItem,newAcl);
	}
	
	/**
	 * Returns null when no ACL was set for the item.
	 */
	public ACL getACL(String accessItem){
	  return (ACL)aclMap.get(accessItem);
	}
	
	public Role(String Id,String Name){
		this.Id = Id;
		this.Name = Name;
	}
	
	public Role(){
		
	}

	public String getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String string) {
		desc = string;
	}

	public void setId(String string) {
		Id = string;
	}

	public void setName(String string) {
		Name = string;
	}
	/**
	 * Overwrites checked on every item in place: for item "doc" with action "edit", it becomes
	 * true only if an ACL for "doc" exists and grants "edit".
	 */
	public void setACLChecked(List aclList){
		for (int i=0;i<aclList.size();i++)
		{

				ACLItem item=(ACLItem)aclList.get(i);
                ACL acl = getACL(item.item);
                if(acl==null){
                	item.checked=false;
                }else if(acl.isAccess(item.action))
                {
                	item.checked=true;
                }else{
                	item.checked=false;
                }
		}

	}
}
