/*
 * Resolves BPM workflow participants into organization users and groups by delegating to the
 * OrgManager bean taken from the application context. getWorkFlowOrgManager caches one instance
 * per domain string in a static map, and init clears that cache. getUserByParty is the main path.
 * It reads the activity, case, sender and form values from a context map and picks an OrgManager
 * query by participant type and post match scope. It then turns the resulting members into User
 * objects carrying their account short name. The account of a case is looked up through handler
 * classes that are loaded reflectively when the class loads.
 */
package com.rentedex.v3x.common.workflow.engine.org;

import com.rentedex.v3x.common.exceptions.BusinessException;
import com.rentedex.v3x.common.organization.sharemodel.Group;
import com.rentedex.v3x.common.organization.sharemodel.User;
import com.rentedex.v3x.common.web.login.CurrentUser;
import com.rentedex.v3x.common.web.util.ApplicationContextHolder;
import com.rentedex.v3x.organization.domain.V3xOrgAccount;
import com.rentedex.v3x.organization.domain.V3xOrgDepartment;
import com.rentedex.v3x.organization.domain.V3xOrgEntity;
import com.rentedex.v3x.organization.domain.V3xOrgLevel;
import com.rentedex.v3x.organization.domain.V3xOrgMember;
import com.rentedex.v3x.organization.domain.V3xOrgPost;
import com.rentedex.v3x.organization.domain.V3xOrgRole;
import com.rentedex.v3x.organization.domain.V3xOrgTeam;
import com.rentedex.v3x.organization.manager.OrgManager;
import com.rentedex.v3x.util.Strings;
import com.rentedex.v3x.util.UniqueList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.definition.BPMParticipantType;
import net.brirozo.bpm.engine.exception.BPMException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: 组织模型实现类</p>
 * <p>Description: 为BPM提供组织模型的查询</p>
 */
public class WorkFlowOrgManager {
    private static Log log = LogFactory.getLog(WorkFlowOrgManager.class);


    /**
     * 人员（J2EE标准）
     */
    public static final String PARTY_TYPE_ID_PERSON = "user";
    /**
     * 人员
     */
    public static final BPMParticipantType PARTY_TYPE_PERSON = new BPMParticipantType(PARTY_TYPE_ID_PERSON);
    /**
     * 动态角色
     */
    public static final BPMParticipantType PARTY_TYPE_DYNAMIC_ROLE = new BPMParticipantType("Role");

    private String domain;

    private OrgManager orgManager;

    /**
     * Instance cache keyed by domain; it is null until the first getWorkFlowOrgManager call
     * creates it, and init sets it back to null.
     */
    private static transient Map managerMap = null;
	
    /**
     * The two method handles and the two handler objects stay null when the reflective load below
     * fails. getSummaryAccountId then catches the resulting exception and yields null.
     */
    public static Method methodGetAccoutIdByCaseIdOfCol;    
    public static Method methodGetAccoutIdByCaseIdOfEdoc;
    
    public static Object caseInitializedEventHandlerOfCol;
    public static Object caseInitializedEventHandlerOfEdoc;
    
    // 通过反射加载协同和公文的回调处理类，类不存在时忽略
    static{
    	// Each handler is loaded in its own try block, so a missing collaboration class does not
    	// stop the document handler from loading, and the reverse. The looked-up method takes a
    	// primitive long case id.
    	try{
			Class caseInitializedEventHandlerClass = Class.forName("com.rentedex.v3x.collaboration.callback.CaseInitializedEventHandler");
			caseInitializedEventHandlerOfCol = caseInitializedEventHandlerClass.newInstance();
			methodGetAccoutIdByCaseIdOfCol = caseInitializedEventHandlerClass.getDeclaredMethod("getAccoutIdByCaseId", new Class[]{Long.TYPE});
    	}catch(Exception e){
    	}
    
    	try{
			Class caseInitializedEventHandlerClass = Class.forName("com.rentedex.v3x.edoc.callback.CaseInitializedEventEdocHandler");
			caseInitializedEventHandlerOfEdoc = caseInitializedEventHandlerClass.newInstance();
			methodGetAccoutIdByCaseIdOfEdoc = caseInitializedEventHandlerClass.getDeclaredMethod("getAccoutIdByCaseId", new Class[]{Long.TYPE});
    	}catch(Exception e){
    	}
    }

    private WorkFlowOrgManager() {
        
        // The constructor is private, so instances come from getWorkFlowOrgManager. Each instance
        // captures the OrgManager bean at the moment it is created.
        orgManager = (OrgManager)ApplicationContextHolder.getBean("OrgManager");
    }

    /**
     * 清空已缓存的实例
     *
     */
    public static void init() {
            // After this, the next getWorkFlowOrgManager call builds a fresh map and new
            // instances, which fetch the OrgManager bean again.
            managerMap=null;

    }

    /**
     * 返回系统的组织结构
     * @param domain 组织结构的域名称（也就是代码中分配的一个具体组织结构）
     * @return WorkFlowOrgManager 返回系统的实例
     */
    public static synchronized WorkFlowOrgManager getWorkFlowOrgManager(String domain) {
        // Synchronized, so concurrent calls do not create two instances for one domain. The domain
        // field is reassigned on every call, but because the map is keyed by domain it always
        // receives the same value. Any exception is printed and null is returned.
        WorkFlowOrgManager manager=null;
        try{
            if (managerMap==null)
                managerMap=new HashMap();
            manager=(WorkFlowOrgManager)managerMap.get(domain);

            if (manager==null) {
                manager=new WorkFlowOrgManager();
                managerMap.put(domain, manager);
            }
            manager.domain=domain;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return manager;
    }

    /**
     * 未实现，始终返回null
     */
    public List getAllUser() throws BPMException {
        return null;
    }

    /**
     * 未实现，始终返回null
     */
    public List getAllGroup() throws BPMException {
            return null;
    }

    /**
     * 未实现，始终返回null
     */
    public List getUserByGroup(String groupTypeId, String groupId) throws BPMException {
        return null;
    }

    /**
     * 未实现，始终返回null
     */
    public List getGroupByUser(String userId) throws BPMException {
        return null;
    }

    /**
     * 返回用户
     * @param userId String
     * @return User 返回用户
     */
    public User getUser(String userId) throws BPMException {
    	User user = null;
        try{
            // userId must parse as a long. A parse failure, or any exception from a lookup, is
            // logged and null is returned. If the member is found but the account step throws, the
            // user is returned without an account short name.
            V3xOrgMember m = this.orgManager.getMemberById(Long.parseLong(userId));
        	user = m.getUser();
        	V3xOrgAccount account = orgManager.getAccountById(m.getOrgAccountId());
        	user.setAccountShortName(account.getShortname());
        }
        catch (NumberFormatException e) {
            log.error("", e);
        }
        catch (Exception e) {
            log.error("", e);
        }
        return user;
    }

    public User getUserById(String userId) throws BPMException{
    	return getUser(userId);
    }

    /**
     * 返回指定组类型和组ID的组
     * @param groupId String
     * @param groupTypeId String
     * @return Group 返回指定的组
     */
    public Group getGroup(String groupId, String groupTypeId) {
    	Group group =null;
//      获取实体类型
        V3xOrgEntity  entity=null;
        try{
			// A dynamic role has no organization entity, so a placeholder group is built from the
			// given id, with a fixed name and the Role type.
			if (PARTY_TYPE_DYNAMIC_ROLE.id.equals(groupTypeId)) {
				Group g = new Group();
				g.setId(groupId);
				g.setName("动态角色");
				g.setGroupTypeId("Role");
				return g;
			}else {
				
				// The entity type string decides which subclass cast applies. A Member entity, or
				// any type not listed, leaves the result null. A non-numeric groupId also gives
				// null.
				entity=this.orgManager.getEntity(groupTypeId, Long.parseLong(groupId));			
				if (entity==null)
					return group;					
				if (entity.getEntityType().equals("Account")) {
					group = ((V3xOrgAccount)entity).getGroup();
				}
				else if (entity.getEntityType().equals("Department")) {
					group = ((V3xOrgDepartment)entity).getGroup();
				}
				else if (entity.getEntityType().equals("Level")) {
					group = ((V3xOrgLevel)entity).getGroup();
				}
				else if (entity.getEntityType().equals("Member")) {
				}
				else if (entity.getEntityType().equals("Post")) {
					group = ((V3xOrgPost)entity).getGroup();
				}
				else if (entity.getEntityType().equals("Role")) {
					group = ((V3xOrgRole)entity).getGroup();
				}
				else if (entity.getEntityType().equals("Team")) {
					group = ((V3xOrgTeam)entity).getGroup();				
				}
			}
		}
		catch (NumberFormatException e) {
			log.error("", e);
		}
		catch (Exception e) {
			log.error("", e);
		}
		return group;
    }

    /**
     * 根据指定的用户和组类型，返回该组类型所有组
     * @param userId String
     * @param groupType String
     * @return List 组列表（Group，人员类型时为User）
     */
    public List getAllGroupByUserAndGroupType(String userId, String groupType) {
        List list=new ArrayList();
//      获取实体类型
        List <V3xOrgEntity> entityList=null;
        try {
            // Only the one requested type is queried. For Member the list holds User objects with
            // account short names instead of Group objects. An unrecognized groupType gives an
            // empty list. A NumberFormatException or BusinessException is logged and the entries
            // added so far are returned.
            entityList = this.orgManager.getUserDomain(Long.parseLong(userId),new String[] {groupType});
            if (entityList ==null)
                return list;
            if (groupType.equals("Account")) {
                for (V3xOrgEntity entity :entityList) {
                    V3xOrgAccount account = (V3xOrgAccount)entity;
                    list.add(account.getGroup());
                }
            }
            else if (groupType.equals("Department")) {
                for (V3xOrgEntity entity :entityList) {
                    V3xOrgDepartment department = (V3xOrgDepartment)entity;
                    list.add(department.getGroup());
                }
            }
            else if (groupType.equals("Level")) {
                for (V3xOrgEntity entity :entityList) {
                    V3xOrgLevel level = (V3xOrgLevel)entity;
                    list.add(level.getGroup());
                }
            }
            else if (groupType.equals("Member")) {
                for (V3xOrgEntity entity :entityList) {
                    V3xOrgMember member = (V3xOrgMember)entity;
                    User u = member.getUser();
                    V3xOrgAccount acc = this.orgManager.getAccountById(Long.parseLong(u.getAccountId()));
                    u.setAccountShortName(acc.getShortname());
                    list.add(u);
                }
            }
            else if (groupType.equals("Post")) {
                for (V3xOrgEntity entity :entityList) {
                    V3xOrgPost post = (V3xOrgPost)entity;
                    list.add(post.getGroup());
                }
            }
            else if (groupType.equals("Role")) {
                for (V3xOrgEntity entity :entityList) {
                    V3xOrgRole role = (V3xOrgRole)entity;
                    list.add(role.getGroup());
                }
            }
            else if (groupType.equals("Team")) {
                for (V3xOrgEntity entity :entityList) {
                    V3xOrgTeam team = (V3xOrgTeam)entity;
                    list.add(team.getGroup());
                }
            }
        }
        catch (NumberFormatException e) {
            log.error("", e);
        }
        catch (BusinessException e) {
            log.error("", e);
        }
        return list;
    }

    /**
     * 判断用户是否属于参与者。依赖流程实例的参与者（发起者、节点处理人的相对角色，表单字段）在此无法解析，视为属于。
     * @param userId String 用户ID
     * @param party BPMParticipant 参与者
     * @return boolean 组织解析出的参与者人员中有该用户时返回true
     */
    public boolean isInParty(String userId, BPMParticipant party) {
        String partyId = party.getId();
        String partyTypeId = party.getType().id;
        if (partyId.startsWith("Sender") || partyId.startsWith("NodeUser") || partyTypeId.equals("FormField")) {
            return true;
        }
        try {
            List<V3xOrgMember> members = null;
            // A department that excludes children is expanded with getMembersByDepartment; every
            // other type goes through parseMember with the participant's own account. Member ids
            // are compared as decimal strings, so "1001" matches member 1001 but " 1001" does not.
            // Any exception gives false.
            if (partyTypeId.equals("Department") && !party.isIncludeChild()) {
                members = this.orgManager.getMembersByDepartment(Long.parseLong(partyId), true);
            } else {
                members = this.orgManager.parseMember(partyTypeId, partyId, party.getAccountId());
            }
            for (V3xOrgMember member : members) {
                if (String.valueOf(member.getId()).equals(userId)) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            log.error("", e);
        }
        return false;
    }

    /**
     * Returns true only when the map holds the field and its array has a non-blank second element,
     * which is the value read downstream. For example, {"a","5"} gives true, while a one-element
     * array or a missing field gives false.
     */
    private boolean useValueOfFormField(Map<String,String[]> formFiledValueMap, String fieldName) {
        if (formFiledValueMap != null && !Strings.isBlank(fieldName)) {
            String[] str = formFiledValueMap.get(fieldName);
            if (str != null && str.length >= 2) {
                if (Strings.isBlank(str[1])) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Collects into a UniqueList the members holding the given post, both in the department and in
     * the departments returned by getChildDepartments. A null department gives an empty list. The
     * department itself is appended to the child list so that its own members are included.
     */
    private List<V3xOrgMember> getDepMemberListByPost(V3xOrgDepartment dep, Long post) throws BusinessException {
        List<V3xOrgMember> depMemberList = new UniqueList();
        if (dep == null) return depMemberList;
        
        List<V3xOrgDepartment> childDepList = this.orgManager.getChildDepartments(dep.getId(), false);
        List<V3xOrgMember> temp = null;
        if (childDepList == null) {
            childDepList = new ArrayList<V3xOrgDepartment>();
        }
        childDepList.add(dep);
        for (V3xOrgDepartment department : childDepList) {
            temp = this.orgManager.getMembersByPost(department.getId(), post);
            if (temp != null) {
                for (V3xOrgMember v3xOrgMember : temp) {
                        depMemberList.add(v3xOrgMember) ;
                }
            }
        }
        return depMemberList;
    }

    //处理部门或单位形式的使用表单域的人员转换
    private List<V3xOrgMember> getMembersByFormFileValue(String postId, String v3xOrgEntityId, String partyTypeId) throws BusinessException {
        // The entity id is first tried as a department and, if none is found, as an account.
        // postId is mapped to the matching post in that same account. If no post is found, or it
        // belongs to a different account, the result is empty. A department then searches its
        // subtree, while an account uses parseMember. Both ids must parse as longs.
        V3xOrgDepartment v3xOrgDepartment = this.orgManager.getDepartmentById(Long.valueOf(v3xOrgEntityId));
        if (v3xOrgDepartment != null) {
            V3xOrgPost post = this.orgManager.getAccountPostByBMPostId(Long.valueOf(postId), v3xOrgDepartment.getOrgAccountId());
            if (post == null || post.getOrgAccountId().longValue() != v3xOrgDepartment.getOrgAccountId().longValue()) {
                return new ArrayList<V3xOrgMember>(0);
            } else {
                return this.getDepMemberListByPost(v3xOrgDepartment, post.getId());
            }
        } else {
            V3xOrgAccount orgAccount = this.orgManager.getAccountById(Long.valueOf(v3xOrgEntityId));
            if (orgAccount != null) {
                V3xOrgPost post = this.orgManager.getAccountPostByBMPostId(Long.valueOf(postId), orgAccount.getId());
                if (post == null || post.getOrgAccountId().longValue() != orgAccount.getId().longValue()) {
                    return new ArrayList<V3xOrgMember>(0);
                } else {
                    return this.orgManager.parseMember(partyTypeId, post.getId().toString(), orgAccount.getId().toString());
                }
            } else {
                return new ArrayList<V3xOrgMember>(0);
            }
        }
    }

    /**
     * <p>Description: 将逗号分割的人员ID字符串转化成User的列表</p>
     * @param addition
     * @return List(User)
     */
    public List<User> getUserListByAddition(String addition) {
        // Each comma-separated id is trimmed and looked up on its own. A failure on one id is
        // logged as a warning and skipped, so "11, 12,x" returns users for 11 and 12 only. A null
        // or blank string gives an empty list.
        List<User> result = new ArrayList<User>();

        if (addition != null && !"".equals(addition.trim())) {
            String[] additionList = addition.split(",");
            for (String subAddition : additionList) {
                String userCode = subAddition.trim();
                try {
                	V3xOrgMember member = this.orgManager.getMemberById(new Long(userCode));
                	User user = member.getUser();
                	V3xOrgAccount account = this.orgManager.getAccountById(member.getOrgAccountId());
                	user.setAccountShortName(account.getShortname());
                    result.add(user);
                } catch (Exception exception) {
                    log.warn("", exception);
                }
            }
        }

        return result;
    }

    /**
     * 获取某种类型的所有用户
     * @param party BPMParticipant 参与者
     * @param includedChild boolean 是否包含子节点
     * @return List 用户列表（User）
     */
    public List getUserByParty(BPMParticipant party, boolean includedChild, Map context) {
        // The context map supplies the activity, case id, sender id, application name and form
        // field values. For node-relative roles it also supplies the previous node's type and id.
        // members stays null when no branch resolves anyone, and that ends in an empty list.
        String partyTypeId = party.getType().id;
        BPMActivity activity = (BPMActivity)context.get("activity");
        Long caseId = (Long)context.get("caseId");
        String sender = (String)context.get("Sender");
        boolean isEdoc = "edoc".equalsIgnoreCase((String)context.get("appName"));//是否是公文
        Map<String,String[]> formFiledValueMap = (Map)context.get("fieldValueMap");
        List<V3xOrgMember> members = null;
        if (partyTypeId.equals(PARTY_TYPE_ID_PERSON)
                || partyTypeId.equals("Department")
                || partyTypeId.equals("Account")
                || partyTypeId.equals("Level")
                || partyTypeId.equals("Member")
                || partyTypeId.equals("Team")
                || partyTypeId.equals("Role")
                || partyTypeId.equals("Account_Role")
                || partyTypeId.equals("Department_Post")
                || partyTypeId.equals("Department_Role")) {
            try {
                String partyId = party.getId();
                // A plain Sender resolves to the sender member alone. Ids starting with Sender are
                // resolved relative to the sender within the case's account, which
                // getSummaryAccountId provides. Ids starting with NodeUser are resolved relative
                // to the previous node.
                if (partyId.equals("Sender")) {
                    V3xOrgMember member = this.orgManager.getMemberById(Long.parseLong(sender));
                    members = new ArrayList();
                    members.add(member);
                }
                else if(partyId.startsWith("Sender")){
                	Long summaryAccountId = getSummaryAccountId(caseId,isEdoc);
                    members = this.orgManager.parseMember4RelativeRole(party.getId(), "Member", sender, summaryAccountId);
                }
                else if(partyId.startsWith("NodeUser")){
                	String preNodeType = (String)context.get("preNodeType");
                	String preNodeId = (String)context.get("preNodeId");
                	members = this.orgManager.parseMember4RelativeRole(party.getId(), preNodeType, preNodeId, null);
                }
                else  {
                    // For the remaining types, the id and account come from the first actor of the
                    // activity rather than from party. The exception is a department without
                    // children, which uses party's own id. If the activity has no actors, both
                    // stay null.
                    String otherId = null;
                    String accountId = null;
                    List<BPMActor> actorList = activity.getActorList();
                    if (actorList != null && !actorList.isEmpty()) {
                    	BPMParticipant _party = actorList.get(0).getParty();
                        otherId = _party.getId();
                        accountId = _party.getAccountId();
                    }
                    if(partyTypeId.equals("Department") && !party.isIncludeChild()){
                    	members = this.orgManager.getMembersByDepartment(Long.parseLong(partyId), true);
                    }else {
                    	members = this.orgManager.parseMember(partyTypeId, otherId, accountId);
                    }
                }
            }
            catch (Exception exception) {
                log.error("", exception);
            }
        }
        else if (partyTypeId.equals("Post")) {
            // Post participants take the post id and account from the first actor. The match scope
            // and form field name come from the activity policy. When reading the policy throws,
            // they default to scope 1 and an empty field name.
            String otherId = null;
            String accountId = null;
            List<BPMActor> actorList = activity.getActorList();
            if (actorList!=null && !actorList.isEmpty()) {
            	BPMParticipant _party = actorList.get(0).getParty();
                otherId = _party.getId();
                accountId = _party.getAccountId();
            }

            String formFieldName = "";
            String matchScope = "1";
            try {
                matchScope = activity.getRentedexPolicy().getMatchScope();
                formFieldName = activity.getRentedexPolicy().getFormField();
            } catch (Exception e) {
                log.warn("", e);
            }
            //流程设置中可能会有“使用表单填写的值”选项，但是如果表单没有填写控制岗位框的值，则相当于“选择范围内一致的岗位”
            if ("4".equals(matchScope) && !useValueOfFormField(formFiledValueMap, formFieldName)) {
                matchScope = "1";
            }

            // Scopes 1 and 3 first map the post to its counterpart in the case's account, when
            // that account is known. If there is no counterpart, an empty list is returned. Scope
            // 3 then resolves the post relative to the sender, while scope 1 uses parseMember.
            if ("1".equals(matchScope) || "3".equals(matchScope)) {
                try {
                	Long summaryAccountId = getSummaryAccountId(caseId,isEdoc);
                	//按事项所在单位查找对应的岗位
                	if(summaryAccountId!=null){
    					V3xOrgPost accountPostByBMPostId = orgManager.getAccountPostByBMPostId(Long.parseLong(otherId), summaryAccountId);  
    					if (accountPostByBMPostId == null) {
                            return new ArrayList<V3xOrgMember>(0);
                        }
                        accountId = accountPostByBMPostId.getOrgAccountId().toString();
                        otherId = accountPostByBMPostId.getId().toString();				
                	}
                    if ("3".equals(matchScope)){
                    	members = this.orgManager.parseMember4DepartPost(Long.parseLong(sender), Long.parseLong(otherId), Long.parseLong(accountId));
                    }else if("1".equals(matchScope)){
                    	members = this.orgManager.parseMember(partyTypeId, otherId, accountId);
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            } else if ("4".equals(matchScope) && useValueOfFormField(formFiledValueMap, formFieldName)) {
                // Index 1 of the form value is the department or account id handed to
                // getMembersByFormFileValue. useValueOfFormField has already checked that it is
                // present and not blank.
                String[] value = formFiledValueMap.get(formFieldName);
                try {
                    members = this.getMembersByFormFileValue(otherId, value[1], partyTypeId);
                } catch (BusinessException e) {
                    log.warn(e.getMessage(), e);
                }
            } else if ("5".equals(matchScope)) {
                try {
                	// Scope 5 looks for the post in the superior of the case's account. When the
                	// case account cannot be determined, members stays null and the result is
                	// empty.
                	Long summaryAccountId = getSummaryAccountId(caseId,isEdoc);
                	//按事项所在单位的上级单位查找对应的岗位
                	if(summaryAccountId!=null){
                		V3xOrgAccount account=orgManager.getAccountById(summaryAccountId);
                		summaryAccountId = account.getSuperior();
    					V3xOrgPost accountPostByBMPostId = orgManager.getAccountPostByBMPostId(Long.parseLong(otherId), summaryAccountId);  
    					if (accountPostByBMPostId == null) {
                            return new ArrayList<V3xOrgMember>(0);
                        }
                        accountId = accountPostByBMPostId.getOrgAccountId().toString();
                        otherId = accountPostByBMPostId.getId().toString();
                    	members = this.orgManager.parseMember(partyTypeId, otherId, accountId);
                	}

                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            } else {//“选择范围内的岗位”
                try {
                    members = this.orgManager.parseMember(partyTypeId, otherId, accountId);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }
        else if (partyTypeId.equals("FormField")) {// 使用表单Form字段
            // The form field name is the first actor's party id, and index 1 of its value is a
            // member id. That member is added only when it exists and is valid. With no field
            // value map, or no value for the field, the result is empty.
            String id = "";
            if (formFiledValueMap != null) {
                List<BPMActor> actors = activity.getActorList();
                BPMActor actor = actors.get(0);
                String[] str = formFiledValueMap.get(actor.getParty().getId());
                if (str != null) {
                    id = str[1];
                    V3xOrgMember member = null;
                    if (Strings.isNotBlank(id)) {
                        try {
                            member = this.orgManager.getMemberById(Long.valueOf(id));
                            if (member != null && member.isValid()) {
                                members = new ArrayList();
                                members.add(member);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                }
            }
        }
        if (members == null || members.isEmpty())
            return new ArrayList<User>(0);
        else {
            List<User> list = new ArrayList<User>(members.size());
            // Non-person types drop members whose isValid is false, while the person type keeps
            // every member. The account short name is filled in on a best-effort basis: a lookup
            // failure logs a warning and the user is still added.
            for (int i=0; i<members.size(); i++) {
                V3xOrgMember member = members.get(i);
                if (!partyTypeId.equals(PARTY_TYPE_ID_PERSON)) {// 非人员类型
                    // 过滤掉停用人员
                    if (member.isValid()) {
                    	User user = member.getUser();
                    	try {
                			V3xOrgAccount account = this.orgManager.getAccountById(member.getOrgAccountId());
                			user.setAccountShortName(account.getShortname());
                    	} catch (Exception e) {
                            log.warn(e.getMessage());
                        }
                        list.add(user);
                    }
                }
                else {
                	User user = member.getUser();
                	try {
            			V3xOrgAccount account = this.orgManager.getAccountById(member.getOrgAccountId());
            			user.setAccountShortName(account.getShortname());
                	} catch (Exception e) {
                        log.warn(e.getMessage());
                    }
                    list.add(user);
                }
            }
            return list;
        }
    }
    
    private Long getSummaryAccountId(Long caseId,boolean isEdoc){
    	Long summaryAccountId = null;
		// With no case id, the account falls back to the current user's login account, or null
		// when no user is bound. Otherwise the reflectively loaded handler for the document or
		// collaboration application reports the case's account. Any invocation failure is logged
		// and null is returned.
		if(caseId==null){
			summaryAccountId = CurrentUser.get()==null?null:CurrentUser.get().getLoginAccount();
		}
		else{
		try {
			if (isEdoc) {
				summaryAccountId = (Long)methodGetAccoutIdByCaseIdOfEdoc.invoke(caseInitializedEventHandlerOfEdoc, caseId);
			} else {
				summaryAccountId = (Long)methodGetAccoutIdByCaseIdOfCol.invoke(caseInitializedEventHandlerOfCol, caseId);
			}
		}catch (Exception e) {
			log.warn(e.getMessage());
		}
		}
		return summaryAccountId;
    }
}
