/*
 * Maps action ids to Boolean grants; an action never set reads as denied, and setAccess replaces
 * any earlier value for the same id.
 */
package net.brirozo.bpm.role;

import java.io.Serializable;
import java.util.HashMap;

public class ACL implements  Cloneable,Serializable {
	public static final long serialVersionUID = 1L;

	HashMap acl = new HashMap();

	public boolean isAccess(String actionId){
        Boolean bool=(Boolean)acl.get(actionId);
		if(bool ==null)
			return false;
		else
			return bool.booleanValue();
	}

	public void setAccess(String actionId,boolean newBool){
		Boolean bool=(Boolean)acl.get(actionId);
		if(bool !=null)
			acl.remove(actionId);
		acl.put(actionId,Boolean.valueOf(newBool));
	}
}
