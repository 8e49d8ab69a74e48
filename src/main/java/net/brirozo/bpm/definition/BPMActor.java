/*
 * Holds one participant entry of a role in a workflow definition: a party (type, id, account,
 * addition text) plus a role id, a combine condition and include-child flags, all read from and
 * written to XML attributes. getUserList turns the party into concrete users through
 * WorkFlowOrgManager. For party types tied to org structure, it first works out the previous
 * node's handler from the case, the work item and the transition graph. It then uses either that
 * result or the party's addition text, depending on the activity's process mode. getNodeInfo
 * builds the display name and account short name that toXML writes, looking entities up through a
 * lazily fetched, static OrgManager.
 */
package net.brirozo.bpm.definition;

import com.rentedex.v3x.common.flag.SysFlag;
import com.rentedex.v3x.common.i18n.ResourceBundleUtil;
import com.rentedex.v3x.common.organization.sharemodel.User;
import com.rentedex.v3x.common.web.util.ApplicationContextHolder;
import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;
import com.rentedex.v3x.organization.dao.OrgHelper;
import com.rentedex.v3x.organization.domain.V3xOrgAccount;
import com.rentedex.v3x.organization.domain.V3xOrgEntity;
import com.rentedex.v3x.organization.domain.V3xOrgTeam;
import com.rentedex.v3x.organization.manager.OrgManager;
import com.rentedex.v3x.util.Strings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.engine.wapi.WorkItem;
import net.brirozo.bpm.engine.wapi.WorkItemManager;
import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 角色内的参与者
 */
public class BPMActor extends BPMObject {
	static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(BPMActor.class);

	private String roleId;
	private BPMParticipant party;
	/**
	 * Set by fromXML when the const attribute is any non-empty value other than "false" in any
	 * case, so "yes" gives true and an absent attribute gives false.
	 */
	private boolean isConstant;

	private boolean includeChild = true;// 是否处理子节点

	/**
	 * Marked transient, so Java serialization skips the Method; only actorMethodName is kept.
	 */
	private transient Method actorMethod;
	private String actorMethodName;

	private String manualSelect;/*手动选择*/
	private String selectData;/*选择数据如下格式 Member,Department*/

	/**
	 * Codes stored in the condition attribute; getConditionName maps 0, 1 and 2 to their labels
	 * and any other value to the unknown label.
	 */
	public static final int CONDITION_AND = 0;
	public static final int CONDITION_OR = 1;
	public static final int CONDITION_NOT = 2;
	private int condition =CONDITION_AND;
	



	public BPMActor() {
		// The party stays null here, so fromXML must run before getType, toXML, getNodeInfo or
		// getUserList read it.
		super("", "");
	}


	public BPMActor(String id, String name, BPMParticipantType type, String roleId, int condition, boolean includeChild, String accountId) {
		super(id, name);
		this.condition = condition;
		this.includeChild = includeChild;
		// The party reuses the actor's own id and name, so party id and actor id start out equal;
		// isConstant keeps its default of false.
		this.party = new BPMParticipant(id,name);
		this.party.setType(type);
		this.party.setAccountId(accountId);
		this.roleId = roleId;
	}

	public BPMActor(BPMActor actor) {
		super(actor.getId(), actor.getName());
		this.isConstant = actor.isConstant;
		// A new BPMParticipant is built rather than sharing the source's, so later setType or
		// setAddition calls on the copy leave the original alone; actorMethod and actorMethodName
		// are not copied.
		this.party = new BPMParticipant(actor.party.getId(), actor.party.getName());
		this.party.setType(actor.party.getType());
		this.party.setAddition(actor.party.getAddition());
       	this.party.setAccountId(actor.party.getAccountId());
		this.party.setIncludeChild(actor.party.isIncludeChild());
		manualSelect = actor.manualSelect;
		selectData = actor.selectData;
		this.roleId = actor.roleId;
		this.condition = actor.condition;
		setIncludeChild(actor.includeChild);
	}
     

	public void fromXML(Element node) {
		Map<String, String> attibutes = Utils.getNodeAttributes(node);
		this.roleId = attibutes.get("role");
		// Integer.parseInt throws NumberFormatException when the condition attribute is missing or
		// not numeric, so every stored actor must carry it.
		condition = Integer.parseInt(attibutes.get("condition"));
		String partyType = attibutes.get("partyType");
		
       
		String partyId = attibutes.get("partyId");
		party = new BPMParticipant(partyId, attibutes.get("partyIdName"));
		BPMParticipantType type = new BPMParticipantType(partyType);
		party.setType(type);
		//Addition用来存放用户输入的地址信息
		String addition = attibutes.get("addition");
		party.setAddition(addition);
		manualSelect = attibutes.get("manual-select");
		selectData = attibutes.get("select-data");
		String value = attibutes.get("const");
		if(value != null && !value.equals("") && !value.equalsIgnoreCase("false")) {
			isConstant = true;
		} else {
			isConstant = false;
		}

		value = attibutes.get("includeChild");
		if(value != null && !value.equals("") && !value.equalsIgnoreCase("false")) {
			this.setIncludeChild(true);
		} else {
			this.setIncludeChild(false);
		}
		String accountId = attibutes.get("accountId");
		party.setAccountId(accountId);
		
		//部门下的人员是否包含子部门标识
		value = attibutes.get("partyExcludeChildDepartment");
		if(value != null && !value.equals("") && !value.equalsIgnoreCase("false")) {
			party.setIncludeChild(false);
		} else {
			party.setIncludeChild(true);
		}
	}

    public void toXML(StringXMLElement retRoot) {
        retRoot.addAttribute("role", this.roleId);
        retRoot.addAttribute("condition", Integer.toString(condition));
        // Written as "true" or "false", which fromXML's const check reads back to the same value.
        retRoot.addAttribute("const", Boolean.valueOf(isConstant).toString());
        retRoot.addAttribute("includeChild", Boolean.valueOf(includeChild).toString());
        retRoot.addAttribute("partyId", party.getId());
        retRoot.addAttribute("partyType", party.getType().id);
        //部门下的人员是否包含子部门标识
        retRoot.addAttribute("partyExcludeChildDepartment", Boolean.valueOf(!party.isIncludeChild()).toString());

        // The name and short name come from getNodeInfo's lookups against the org data, not from
        // the stored party name.
        String[] nodeInfo = getNodeInfo();
        retRoot.addAttribute("partyIdName", nodeInfo[0]);
        //Addition用来存放用户输入的地址信息
        retRoot.addAttribute("addition", party.getAddition());
        
        retRoot.addAttribute("accountId", party.getAccountId());
        retRoot.addAttribute("accountShortName", nodeInfo[1]);
    }

	public int getBPMObjectType() {
		return ObjectName.BPMActor;
	}

	public boolean isConstant() {
		return isConstant;
	}
	public String getRoleId() {
		return roleId;
	}
	public BPMParticipantType getType() {
		return party.getType();
	}

	public void setConstant(boolean constant) {
		isConstant = constant;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public void setType(BPMParticipantType type) {
		party.setType(type);
	}
	public BPMParticipant getParty() {
		return party;
	}

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}
	

	public static String getConditionName(int condition) {
		if(condition == BPMActor.CONDITION_AND) {
			// For example, condition 1 returns the text for key Condition.Or, and 5 falls through
			// to Condition.Unkonw.
			return MessageUtil.getString("Condition.And");
		} else if(condition == BPMActor.CONDITION_OR) {
			return MessageUtil.getString("Condition.Or");
		} else if(condition == BPMActor.CONDITION_NOT) {
			return MessageUtil.getString("Condition.Not");
		} else {
			return MessageUtil.getString("Condition.Unkonw");
		}
	}

    /**
     * findPreviousNode().
     *
     * @param caseId
     *            流程id
     * @param node
     *            当前节点
     * @return 上一节点
     */
    private static BPMAbstractNode findPreviousNode(long caseId, BPMAbstractNode node) {

        //如果当前节点有多个上一节点
        if (node.getUpTransitions().size() > 1) {
            // With several incoming transitions there is no single predecessor, so the caller gets
            // null.
            return null;
        } else {
            //只有一个上一节点

            // 取上一节点
            BPMTransition tran = (BPMTransition) node.getUpTransitions().get(0);
            BPMAbstractNode previouNode = tran.getFrom();

            // AND routers are passed through recursively, so a chain of routers resolves to the
            // first non-router node upstream.
            if (previouNode instanceof BPMAndRouter) {

                //上一节点为androuter的话中继到再上一个节点
                return findPreviousNode(caseId, previouNode);

            } else if (previouNode instanceof BPMStatus) {
                // A status node counts as no usable predecessor.
                return null;
            } else {
                return previouNode;
            }
        }

    }

    /**
     * findWorkitemMemberId().
     *
     * @param caseId
     *            流程id
     * @param workitemId
     *            工作项id，-1表示未知
     * @param node
     *            上一阶段节点
     * @return 找到工作项的处理人
     */
    private static String[] findWorkitemMemberId(long caseId,  Long workitemId, BPMAbstractNode node, OrgManager orgManager) {

        // 非人员活动直接返回
        if (!(node instanceof BPMHumenActivity)) {
            return null;
        }

        WorkItemManager wim = null;
        try {
            wim = WAPIFactory.getWorkItemManager("Task_1");
        } catch (BPMException e) {
            // On failure the error is logged and wim stays null.
            log.error("", e);
        }

        // 查找处理人
        String previouNodeType = null;
        String previouNodeId = null;
        boolean hasDepartment = false;

        // 只考虑第一个actor设定的处理人
        String preNodeType = ((BPMActor) node.getActorList().get(0)).getType().id;
        String preNodeId = ((BPMActor) node.getActorList().get(0)).getParty().getId();

        // 人员id为部门的情况
        if (preNodeType.equals("Department")) {
            previouNodeType = preNodeType;
            previouNodeId = preNodeId;
            hasDepartment = true;
        } else if (preNodeType.equals("Department_Post") || preNodeType.equals("Department_Role")) {
            previouNodeType = "Department";
            // For compound ids only the part before the first underscore is kept, e.g. "100_200"
            // gives department "100".
            previouNodeId = preNodeId.split("_")[0];
            hasDepartment = true;

        // 非公共组且所属部门不是单位时，以组所属部门作为部门
        }else if(preNodeType.equals("Team")){
        	V3xOrgTeam team = null;
            try{
                team = orgManager.getTeamById(Long.parseLong(preNodeId));
            	if(team!=null){
            		Long depId = team.getDepId();
                    // Only teams whose type is not 1 and whose depId does not resolve to an
                    // account are mapped to that department; other teams fall through to the work
                    // item lookup.
                    if (team.getType() != 1
                    		&& depId!=null && orgManager.getAccountById(depId)==null){
                    	previouNodeType = "Department";
                    	previouNodeId = depId.toString();
                    	hasDepartment = true;
                    }
            	}
            }catch(Exception e){
            	// Parse or lookup failures are logged, leaving hasDepartment false so the
            	// performer lookup runs instead.
            	log.error("", e);
            }
        }

        // 人员id非部门则通过工作项获得处理人
        if (!hasDepartment) {
            try {
            	String performer = null;
            	// -1 marks an unknown work item and skips straight to the case-level lookup.
            	if(workitemId != -1){
	                // 获得工作项
	                WorkItem workitem = getWorkItemById(workitemId.longValue());
	                performer = workitem.getPerformer();
            	}
                // If no performer came from the work item, the last performer of this node in the
                // case is used.
                if(performer==null){
                	performer = wim.getLastPerformerOfActivity(caseId, node.getId());
	                log.warn("\u65e0\u6cd5\u786e\u5b9aworkitem\uff0c\u6839\u636ecase\u5224\u65ad\u6700\u540e\u5904\u7406\u4eba");
                }
                // 处理人
                if(performer == null){
                    // No performer at all gives null, which getUserList treats as "no previous
                    // handler".
                    return null;
                }
                previouNodeType = "Member";
                previouNodeId = performer;
            } catch (BPMException e) {
                // After a BPMException both entries stay null, so the caller receives {null, null}
                // rather than null.
                log.error("", e);
            }
        }
        return new String[] { previouNodeType, previouNodeId };
    }

    /**
     * Looks the item up through getWorkItemOrHistory with an empty first argument; returns null
     * when no manager is returned or the lookup throws.
     */
    private static WorkItem getWorkItemById(long workitemId) {
        WorkItem wi = null;
        try {
          WorkItemManager wim = WAPIFactory.getWorkItemManager("Task_1");
          if(wim != null) {
            wi = wim.getWorkItemOrHistory("", workitemId);
          }
        }
        catch (BPMException ex) {
          log.error("", ex);
        }
        return wi;
      }

  public List getUserList(WorkFlowOrgManager workFlowOrgManager, Map context) {
      // Context keys read: activity, case, fieldValueMap, CurrentActivity, currentWorkitemId and
      // Sender; context is dereferenced before the null check below, so it must be non-null.
      Map<String, Object> data = new HashMap<String, Object>();

         
        BPMActivity activity = (BPMActivity)context.get("activity");
        data.put("activity", activity);
        
        BPMCase theCase = (BPMCase)context.get("case");
        
        String partyTypeId = this.party.getType().id;
        
        Map<String,String[]> fieldValueMap = (Map<String,String[]>)context.get("fieldValueMap");
        data.put("fieldValueMap", fieldValueMap);
        
        // Only these role and post style party types get case data and a previous handler; other
        // types go to getUserByParty with just activity and fieldValueMap.
        if (context != null && (partyTypeId.equals("Role") || partyTypeId.equals("Account_Role") || partyTypeId.equals("Post") || partyTypeId.equals("Department_Post") || partyTypeId.equals("Department_Role"))) {
            String partyId = this.party.getId();
            
          // 空节点直接返回空列表
          if ("BlankNode".equals(partyId)) {
            // A BlankNode party resolves to an empty list before any org lookup.
            return new ArrayList<>(0);
          }
              
            if(theCase != null){
            	// The case must carry appName; getData returning null would throw here.
            	String appName = theCase.getData("appName").toString();
            	data.put("appName", appName);
            	data.put("caseId", theCase.getId());
            	String startUser = theCase.getStartUser();
            	// The case starter is the default previous handler when the party is not
            	// node-relative.
            	String preNodeType = "Member";
            	String preNodeId = startUser;
            	// Party ids starting with NodeUser are resolved against the handler of the
            	// previous node, found from CurrentActivity or by walking back from activity.
            	if (partyId.startsWith("NodeUser")) {
                    BPMAbstractNode currentActivity = (BPMAbstractNode)context.get("CurrentActivity");
                    if(currentActivity == null){
                      currentActivity = findPreviousNode(theCase.getId(), activity); 
                    }
                    if(currentActivity != null){
                        long workitemId = -1;
                        if(context.get("currentWorkitemId") != null){
                                workitemId = (Long)context.get("currentWorkitemId");
                        }
                          String[] preNode = findWorkitemMemberId(theCase.getId(),workitemId, currentActivity,getOrgManager());
                          if(preNode != null){
                              preNodeType = preNode[0];
                              preNodeId = preNode[1];
                              // A handler id of "start" is replaced by the case starter.
                              if("start".equals(preNodeId)){
                                  preNodeId = startUser;
                              }
                          }else{
                              //开始节点
                            if(!currentActivity.getNodeType().equals(BPMAbstractNode.NodeType.start)){
                                    return new ArrayList<>(0);
                                }
                              preNodeType = "Member";
                              preNodeId =  (String)context.get("Sender");
                          }
                    }
                  }
            	data.put("preNodeType", preNodeType);
                data.put("preNodeId", preNodeId);
                
            	// In the case branch Sender is the case starter, not the Sender entry of the
            	// context.
            	data.put("Sender", startUser);
            }else{
                // Without a case, the context's Sender is both the previous handler and the
                // Sender.
                String sender = (String)context.get("Sender");
                data.put("preNodeType", "Member");
                data.put("preNodeId", sender);
                data.put("Sender", sender);
            }
                    
        }
        
        List<User> result = new ArrayList<User>();
        
        result = workFlowOrgManager.getUserByParty(party, true, data);

        // Exactly one user is returned whatever the process mode.
        if(result != null && result.size()==1){
        	return result;
        }else {
            // Multiple mode: a non-blank addition replaces the result, e.g. 3 resolved users with
            // addition "x" return the addition list, while a blank addition keeps the 3 users.
            if(activity.isMultipleProcessMode()){
                //多人情况
                
                String addition = party.getAddition();
                if(addition != null && !"".equals(addition.trim())) {
                    return workFlowOrgManager.getUserListByAddition(addition);
                }
            }else if(activity.isSingleProcessMode()){
                //一人情况
                
                if(result == null || (result != null && result.size()!=1)){
                    String addition = party.getAddition();
                    if(addition != null && !"".equals(addition.trim())) {
                        return workFlowOrgManager.getUserListByAddition(addition);
                    }
                }
            }else{
               //直接指定参与者
                if(result != null && result.size()>0){
                    return result;
                }else{
                    String addition = party.getAddition();
                    if(addition != null && !"".equals(addition.trim())) {
                        return workFlowOrgManager.getUserListByAddition(addition);
                    }
                }
            }
        }
    
        // May be null when getUserByParty returned null and no addition applied.
        return result;

    }

    public Method getActorMethod() {
        return actorMethod;
    }

    public void setActorMethod(Method method) {
        this.actorMethod = method;
    }

    public String getActorMethodName() {
        return actorMethodName;
    }

    public void setActorMethodName(String name) {
        this.actorMethodName = name;
    }

	private void setIncludeChild(boolean includeChild) {
		this.includeChild = includeChild;
	}

	public boolean isIncludeChild() {
		return includeChild;
	}

	/**
	 * Fetched from ApplicationContextHolder on the first getOrgManager call and then shared by all
	 * instances.
	 */
	private static OrgManager orgManager = null;

	public static OrgManager getOrgManager(){
		if(orgManager == null){
			orgManager = (OrgManager)ApplicationContextHolder.getBean("OrgManager");
		}
		return orgManager;
	}

    public String[] getNodeInfo() {
        String[] result = new String[2];
        // result[0] starts as the actor name and is replaced only on the paths below; result[1]
        // stays null unless an account short name is found.
        result[0] = getName();
        
        String type = party.getType().id;
        String id = party.getId();
        try{
    		// The start node and the "user" type are both treated as Member.
    		if("start".equals(this.getId()) || "user".equals(type)){
    			type="Member";
    		}    		
	    	if("FormField".equals(type)){
	    		// A FormField party shows its raw id as the name.
	    		result[0] = id;
	    		return result;
	    	}
	    	if(type.equals("Role")){
	    		result[0] = OrgHelper.getRoleShowNameByName(id);
	    		return result;
	    	}
	    	
			// Compound types are paired part by part with the id: "Department_Post" with "10_20"
			// looks up Department 10 and Post 20 and joins their names with "-".
			String[] types = type.split("_");
			String[] ids = id.split("_"); 
	    	
			// A count mismatch leaves the actor name as the display name.
			if(types.length != ids.length) {
				return result;
			}
			String name = "";
			// A non-numeric accountId throws here and is caught below, leaving result[0] as the
			// actor name.
			Long personAccountId = Strings.isNotBlank(party.getAccountId()) ? Long.valueOf(party.getAccountId()) : null;
	    	for(int i=0; i<types.length; i++){
	    		String t = types[i];
	    		if(t.equals("Role")){
	    			if(i != 0){
	    				name += "-";
	    			}
	    			// Role parts may hold a numeric role id or a role name.
	    			if(Strings.isDigits(ids[i])){
						name += OrgHelper.getRoleShowNameById(getOrgManager(),Long.parseLong(ids[i]));	
					}else{
						name += OrgHelper.getRoleShowNameByName(ids[i]);	    				
					}
	    		}else{
	    			V3xOrgEntity entity = getOrgManager().getEntity(t, Long.parseLong(ids[i]));//此处获取entity为null是应该什么都不做，保持上次正确状态
					if(entity == null) {
						return result;
					}
	    			if(i != 0){
	    				name += "-";
	    			}
					name += entity.getName();
					//判断部门和人员是否在对应的单位下
					if("start".equals(this.getId()) || "Member".equals(type)) {
						boolean isIn = false;
						//取某人对应的单位。
						List<V3xOrgEntity> myAccounts = 
							getOrgManager().getUserDomain(entity.getId(), new String[]{"Account"});
						for (V3xOrgEntity v3xOrgEntity : myAccounts) {
							if(personAccountId != null && v3xOrgEntity.getId().longValue() == personAccountId.longValue()){
								isIn = true;
							}
						}
						if(!isIn) {
							personAccountId = entity.getOrgAccountId();
						}
					}
					// A Department part whose party excludes children gets the localized
					// exclude-child suffix.
					if(t.equals("Department") && !party.isIncludeChild()){
						name += "("+ResourceBundleUtil.getString("com.rentedex.v3x.common.resources.i18n.RentedexCommonResources","common.selectPeople.excludechilddepartment") + ")";
					}
	    		}
	    	}
        	// The short name is looked up only when the group-version flag is on and the party has
        	// an account id.
        	if((Boolean) SysFlag.sys_isGroupVer.getFlag() && Strings.isNotBlank(party.getAccountId())){
        		try{
        			V3xOrgAccount account = getOrgManager().getAccountById(personAccountId);
        			if(account != null){
        				result[1] = account.getShortname();
        			}
        		}
        		catch(Exception e) {
        			log.error("BPMActor toXML \u83b7\u53d6\u5355\u4f4d\u7b80\u79f0\u5f02\u5e38:", e);
        		}
        	}
        	// Reached only when the loop finishes without an early return; any exception keeps the
        	// earlier result[0] and logs a warning.
        	result[0] = name;
    	}catch(Exception e){
    		log.warn(e.getMessage());
    	}
    	return result;
    }
}
