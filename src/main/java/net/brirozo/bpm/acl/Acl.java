/*
 * Decides which users a workflow actor resolves to, and whether a user may perform an action on an
 * ACL item. getUserList builds a context map from the activity, the case, the process and the
 * case's form context data, then asks the first actor for its user list. checkACLs collects the
 * distinct role ids of the actors and grants access if any one role passes. Each role's check
 * requires the user to be in the actor's party and the role's ACL to allow the action.
 */
package net.brirozo.bpm.acl;

import com.rentedex.v3x.common.organization.sharemodel.User;
import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.role.ACL;
import net.brirozo.bpm.role.Role;
import net.brirozo.bpm.role.RoleManager;

public class Acl {
    private List actors;
    private Map userMap;
    private WorkFlowOrgManager workFlowOrgManager;
    private RoleManager roleManager;

    public Acl(WorkFlowOrgManager workFlowOrgManager,
				RoleManager roleManager, List actors) {
		this.workFlowOrgManager = workFlowOrgManager;
		this.roleManager = roleManager;
		this.actors = actors;
    }

    /**
     * Returns true for any arguments, without reading the actors or managers held by the instance.
     */
    public boolean check(String user, String aclItem, String aclAction) {
		return true;
    }

  public static List getUserList(WorkFlowOrgManager workFlowOrgManager,
									RoleManager roleManager,
									List actors, String aclItem,
									String aclAction, BPMActivity humenActivity,
									BPMCase theCase, BPMProcess process) {
		Map context = new HashMap();
		context.put("activity", humenActivity);
		context.put("case", theCase);
		context.put("process", process);

		// Without form context data, the defaults are an empty field map, a null current activity,
		// a workitem id of -1 and the case start user as Sender. With form context data present
		// but no workitem id, the id is null instead of -1.
		Map caseDataMap = theCase.getDataMap();
		if(caseDataMap != null && caseDataMap.get("col_form_context_data") != null) {
			Map formContextData = (Map) caseDataMap.get("col_form_context_data");
			if(formContextData.get("fieldValueMap") != null) {
				context.put("fieldValueMap", formContextData.get("fieldValueMap"));
			} else {
				context.put("fieldValueMap", new HashMap());
			}
			
			if(formContextData.get("CurrentActivity") != null) {
				context.put("CurrentActivity", formContextData.get("CurrentActivity"));
			} else {
				context.put("CurrentActivity", null);
			}
			
			if(formContextData.get("currentWorkitemId") != null) {
				context.put("currentWorkitemId", formContextData.get("currentWorkitemId"));
			} else {
				context.put("currentWorkitemId", null);
			}
			
			if(formContextData.get("Sender") != null) {
				context.put("Sender", formContextData.get("Sender"));
			} else {
				context.put("Sender", theCase.getStartUser());
			}
		} else {
			context.put("fieldValueMap", new HashMap());
			context.put("CurrentActivity", null);
			context.put("currentWorkitemId", Long.valueOf(-1));
			context.put("Sender", theCase.getStartUser());
		}
		// Only the first actor is asked for users; an empty actors list throws
		// IndexOutOfBoundsException here.
		BPMActor actor = (BPMActor) actors.get(0);
		return actor.getUserList(workFlowOrgManager, context);
    }
    
    /**
     * Keeps each listed user whose id is a key of map, keyed by that id, so a repeated id keeps
     * the last user seen.
     */
    private static HashMap getAndUser(HashMap map, List list) {
        HashMap newMap = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            User user = (User) list.get(i);
            if (map.containsKey(user.getId())) {
                newMap.put(user.getId(), user);
            }
        }
        return newMap;
    }

    public static boolean checkACL(WorkFlowOrgManager workFlowOrgManager,
			   RoleManager roleManager,
			   BPMActor actor, String userId,
			   String aclItem, String aclAction) {
		// Party membership is tested first, so a user outside the actor's party fails whatever the
		// role allows.
		if (!workFlowOrgManager.isInParty(userId, actor.getParty())) {
		    return false;
		}
		return checkACL(roleManager, actor.getRoleId(),
				aclItem, aclAction);
    }

    /**
			* 检查指定的角色的权限
			* @param roleManager
			* @param roleId
			* @param aclItem
			* @param aclAction
			* @return
			*/
    public static boolean checkACL(RoleManager roleManager,
				   String roleId, String aclItem,
				   String aclAction) {

		// Denies when the role id is unknown or the role has no ACL entry for the item; otherwise
		// that entry decides the action.
		Role role = roleManager.getRoleById(roleId);
		if (role == null) {
	    return false;
		}
		ACL acl = role.getACL(aclItem);
		if (acl == null) {
	    return false;
		}
		return acl.isAccess(aclAction);

    }

    /**
			* 检查ACL权限设置
			* @param workFlowOrgManager WorkFlowOrgManager
			* @param roleManager RoleManager
			* @param actors List
			* @param userId String
			* @param aclItem String
			* @param aclAction String
			* @return boolean
			*/
    public static boolean checkACLs(WorkFlowOrgManager workFlowOrgManager,
				    RoleManager roleManager, List actors,
				    String userId, String aclItem, String aclAction) {
		// The literal "admin" id passes before any actor is examined; a null userId throws
		// NullPointerException here.
		if (userId.equals("admin")) {
	    return true;
		}

		// With no actors there is nothing to restrict, so access is granted.
		if (actors.size() == 0) {
	    return true;
		}
		List rolelist = new ArrayList();
		// Gathers distinct role ids in first-seen order by linear search; actors with roles A, B,
		// A give [A, B].
		for (int i = 0; i < actors.size(); i++) {
	    BPMActor actor = (BPMActor) actors.get(i);
	    boolean find = false;
	    for (int j = 0; j < rolelist.size(); j++) {
				String roleid = (String) rolelist.get(j);
				if (roleid.equals(actor.getRoleId())) {
				    find = true;
				    break;
				}
	    }
	    if (!find) {
				rolelist.add(actor.getRoleId());
	    }
		}
		for (int k = 0; k < rolelist.size(); k++) {
	    //角色之间是或的关系。
	    String roleid = (String) rolelist.get(k);
	    // Roles are ORed: the first role that passes grants access.
	    boolean ret = checkACLs(workFlowOrgManager, roleManager, actors, userId,
				    aclItem, aclAction, roleid);
	    if (ret) {
				return true;
				}
		}
		return false;
    }

    public static boolean checkACLs(WorkFlowOrgManager workFlowOrgManager,
			RoleManager roleManager, List actors,
			String userId, String aclItem, String aclAction,
			String roleId) {
		//每个人员之间是与的关系.

		//首先处理强制不能访问。
		for (int i = 0; i < actors.size(); i++) {
				BPMActor actor = (BPMActor) actors.get(i);
				if (!actor.getRoleId().equals(roleId)) {
				    continue;
				}
				// Condition 1 actors are left for the second pass. Condition 0 actors are
				// mandatory: one failed check denies. Any other condition excludes: one passing
				// check denies.
				if (actor.getCondition() == 1) {
				    continue;
				}
				if (actor.getCondition() == 0) {
				    if (!checkACL(workFlowOrgManager, roleManager, actor,
						  userId, aclItem, aclAction)) {
					return false;
				    }
				} else {
				    if (checkACL(workFlowOrgManager, roleManager, actor,
						 userId, aclItem, aclAction)) {
					return false;
				    }
				}
		}
		// ret stays true if this role has no condition 1 actors; otherwise one of them must pass.
		// For example, with two such actors, a failing first and a passing second give true.
		boolean ret = true;
		for (int i = 0; i < actors.size(); i++) {
				BPMActor actor = (BPMActor) actors.get(i);
				if (!actor.getRoleId().equals(roleId)) {
				    continue;
				}
				if (actor.getCondition() != 1) {
				    continue;
				}
				ret = false;
				if (checkACL(workFlowOrgManager, roleManager,
					     actor,
					     userId, aclItem, aclAction)) {
				    ret = true;
				    break;
				}
		}
		return ret;
    }
}
