/*
 * Describes a node permission policy: deadline and reminder settings, the person to act after the
 * deadline, processing mode, bound form and operation, and several flags, nearly all held as
 * strings and stored as XML attributes. The static instances name the built-in policies by id with
 * a display label. All three constructors set the same defaults: empty strings, processMode
 * "single", isPass "success", isDelete and isColAssign "false", matchScope "1" and NF "0". fromXML
 * then overwrites each field straight from the attributes and restores defaults only for
 * matchScope, NF and FR. getShowName finds a display label in the message bundle and falls back to
 * the raw id.
 */
package net.brirozo.bpm.definition;

import java.util.Map;

import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class BPMRentedexPolicy extends BPMObject{
  /**
   * Shared instances for the collaboration policies. Setters called on one of them change it for
   * every caller that holds it.
   */
  public static BPMRentedexPolicy RENTEDEX_POLICY_COLLABORATE = new BPMRentedexPolicy("collaboration", "协同"); 
  public static BPMRentedexPolicy RENTEDEX_POLICY_INFORM= new BPMRentedexPolicy("inform","知会");
  public static BPMRentedexPolicy RENTEDEX_POLICY_APPROVE= new BPMRentedexPolicy("approve","审批");
  public static BPMRentedexPolicy RENTEDEX_POLICY_READ= new BPMRentedexPolicy("read","阅读");
  
  //公文
  public static BPMRentedexPolicy EDOC_POLICY_SHENPI= new BPMRentedexPolicy("shenpi","审批");
  public static BPMRentedexPolicy EDOC_POLICY_YUEDU=new BPMRentedexPolicy("yuedu","阅读");
  public static BPMRentedexPolicy EDOC_POLICY_CHUANYUE=new BPMRentedexPolicy("chuanyue","传读");
  public static BPMRentedexPolicy EDOC_POLICY_HUIQIAN=new BPMRentedexPolicy("huiqian","会签");
  public static BPMRentedexPolicy EDOC_POLICY_ZHIHUI = new BPMRentedexPolicy("zhihui","知会");
  
  /**
   * Deadline setting, kept as a string exactly as read from or written to the "dealTerm"
   * attribute.
   */
  private String dealTerm;
  
  //待处理期限类型
  private String dealTermType;
  //待处理期限人员ID
  private String dealTermUserId;
  //待处理期限人员NAME
  private String dealTermUserName;
 
  /**
   * Like the other setting fields below, it is a plain string copied to and from the attribute of
   * the same name without checking.
   */
  private String remindTime;
  private String isOvertopTime;
  private String processMode;
  private String formApp;
  private String form;
  private String operationName;
  private String FR;
  private String isPass;
  private String isDelete;
  private String isColAssign;
  /**
   * These initial values are set again by each constructor, so both places must change together.
   */
  private String matchScope = "1";
  private String NF = "0";
  //反填域
  private String formField = "";
  //节点权限修改时增加的
  private boolean isAdded = false;
  /**
   * Set only by fromXML or setAddedFromId, and written only when it is non-empty.
   */
  private String addedFromId;
  public BPMRentedexPolicy() {
    super("", "");
    this.dealTerm = "";
    this.dealTermType = "";
    this.dealTermUserId = "";
    this.dealTermUserName = "";
    this.remindTime = "";
    this.isOvertopTime = "";
    this.processMode = "single";
    this.formApp = "";
    this.form = "";
    this.operationName = "";
    this.FR = "";
    this.isPass = "success";
    this.isDelete = "false";
    this.isColAssign = "false";    
    this.matchScope = "1";
    this.NF = "0";    
    this.formField = "";
  }
  /**
   * Copies only the id and name from the given policy. Every other field is reset to the defaults,
   * so a copy of a policy with processMode "multiple" gets "single".
   */
  public BPMRentedexPolicy(BPMRentedexPolicy policy){
    super(policy.getId(),policy.getName());
    this.dealTerm = "";
    this.remindTime = "";
    this.dealTermType = "";
    this.dealTermUserId = "";
    this.dealTermUserName = "";
    this.isOvertopTime = "";
    this.processMode = "single";
    this.formApp = "";
    this.form = "";
    this.operationName = "";
    this.FR = "";
    this.isPass = "success";
    this.isDelete = "false";
    this.isColAssign = "false";    
    this.matchScope = "1";
    this.NF = "0";    
    this.formField = "";
  }
  public BPMRentedexPolicy(String id, String name) {
    super(id, name);
    this.dealTerm = "";
    this.dealTermType = "";
    this.dealTermUserId = "";
    this.dealTermUserName = "";
    this.remindTime = "";
    this.isOvertopTime = "";
    this.processMode = "single";
    this.formApp = "";
    this.form = "";
    this.operationName = "";
    this.FR = "";
    this.isPass = "success";
    this.isDelete = "false";
    this.isColAssign = "false";    
    this.matchScope = "1";
    this.NF = "0";
    this.formField = "";
  }
  
  public void fromXML(Element node) {
    Map<String, String> attibutes = Utils.getNodeAttributes(node);
    // Id and name come straight from the attributes, not from the base class reader.
    super.setId(attibutes.get("id"));
    super.setName(attibutes.get("name"));
    // A missing attribute sets its field to null here, replacing the constructor default. Only
    // matchScope, NF and FR are restored below.
    this.dealTerm=attibutes.get("dealTerm");
    this.dealTermType=attibutes.get("dealTermType");
    this.dealTermUserId=attibutes.get("dealTermUserId");
    this.dealTermUserName=attibutes.get("dealTermUserName");
    this.remindTime=attibutes.get("remindTime");
    this.isOvertopTime=attibutes.get("isOvertopTime");
    this.processMode=attibutes.get("processMode");
    this.formApp=attibutes.get("formApp");
    this.form=attibutes.get("form");
    this.operationName=attibutes.get("operationName");
    this.FR=attibutes.get("FR");
    this.isPass = attibutes.get("isPass");
    this.isDelete = attibutes.get("isDelete");
    this.isColAssign = attibutes.get("isColAssign");
    this.matchScope = attibutes.get("matchScope");
    this.NF = attibutes.get("NF");
    // The attribute is read as "formfiled", the same name toXML writes, so the two names must
    // change together.
    this.formField = attibutes.get("formfiled");
    // A missing or empty matchScope becomes "1", and a missing or empty NF becomes "0".
    if(this.matchScope == null || "".equals(this.matchScope)){
      this.matchScope = "1";
    }
    if(this.NF == null || "".equals(this.NF)){
      this.NF = "0";
    }
    // FR is reset only when it is missing. An empty FR is kept as it is.
    if(this.FR == null){
      this.FR = "";
    }
    //添加节点权限修改时增加的属性
    if("1".equals(attibutes.get("added"))){
      this.isAdded = true;
    }
    this.addedFromId = attibutes.get("addedFromId");
  }
  
  /**
   * "added" is written only when true and "addedFromId" only when non-empty, which matches how
   * fromXML reads them back.
   */
  public void toXML(StringXMLElement retRoot) {
    super.toXML(retRoot);
    retRoot.addAttribute("dealTerm", this.dealTerm);
    retRoot.addAttribute("dealTermType", this.dealTermType);
    retRoot.addAttribute("dealTermUserId", this.dealTermUserId);
    retRoot.addAttribute("dealTermUserName", this.dealTermUserName);
    retRoot.addAttribute("remindTime", this.remindTime);
    retRoot.addAttribute("isOvertopTime", this.isOvertopTime);
    retRoot.addAttribute("processMode", this.processMode);
    retRoot.addAttribute("formApp", this.formApp);
    retRoot.addAttribute("form", this.form);
    retRoot.addAttribute("operationName", this.operationName);
    retRoot.addAttribute("FR", this.FR);
    retRoot.addAttribute("isPass", this.isPass);
    retRoot.addAttribute("isDelete", this.isDelete);
    retRoot.addAttribute("isColAssign", this.isColAssign);
    retRoot.addAttribute("matchScope", this.matchScope);
    retRoot.addAttribute("NF", this.NF);
    retRoot.addAttribute("formfiled", this.formField);
    if(this.isAdded){
      retRoot.addAttribute("added", "1");
    }
    if(this.addedFromId != null && !"".equals(this.addedFromId)){
      retRoot.addAttribute("addedFromId", this.addedFromId);
    }
  }
  
  public int getBPMObjectType() {
    return ObjectName.BPMRentedexPolicy;
  }
  
  public String getdealTerm() {
    return dealTerm;
  }
  
  public void setdealTerm(String dealTerm) {
    this.dealTerm = dealTerm;
  }
  public String getIsOvertopTime() {
    return isOvertopTime;
  }
  public void setIsOvertopTime(String isOvertopTime) {
    this.isOvertopTime = isOvertopTime;
  }
  public String getRemindTime() {
    return remindTime;
  }
  public void setRemindTime(String remindTime) {
    this.remindTime = remindTime;
  }
  public String getProcessMode() {
    return processMode;
  }
  public void setProcessMode(String processMode) {
    this.processMode = processMode;
  }
  public String getForm() {
    return form;
  }
  public void setForm(String form) {
    this.form = form;
  }
  public String getFormApp() {
    return formApp;
  }
  public String getIsDelete() {
	    return isDelete;
	  }
  public void setIsDelete(String isDelete) {
	    this.isDelete = isDelete;
	  }
  public void setFormApp(String formApp) {
    this.formApp = formApp;
  }
  public String getOperationName() {
    return operationName;
  }
  public void setOperationName(String operationName) {
    this.operationName = operationName;
  }
  public String getIsPass() {
    return this.isPass;
  }
  public void setIsPass(String isPass) {
    this.isPass = isPass;
  }
  public String getIsColAssign() {
    return isColAssign;
  }
  public void setIsColAssign(String isColAssign) {
    this.isColAssign = isColAssign;
  }
  public String getMatchScope() {
    return matchScope;
  }
  public void setMatchScope(String matchScope) {
    this.matchScope = matchScope;
  }
  public String getNF() {
    return NF;
  }
  public void setNF(String nf) {
    NF = nf;
  }
  public boolean isAdded() {
    return isAdded;
  }
  public void setAdded(boolean isAdded) {
    this.isAdded = isAdded;
  }
  public String getAddedFromId() {
    return addedFromId;
  }
  public void setAddedFromId(String addedFromId) {
    this.addedFromId = addedFromId;
  }
  public String getFR() {
    return FR;
  }
  public void setFR(String fr) {
    FR = fr;
  }
  /**
   * Looks up the key "node.policy." plus the id. If the lookup throws, returns null, or returns
   * the key itself (compared ignoring case), the id is returned instead. For example, "read" with
   * no bundle entry gives "read".
   */
  public static String getShowName(String rentedexPolicyId) {
	   String name = null;
	   try{
		   // Any Throwable from the lookup is ignored and leaves name null, so the id fallback
		   // below applies.
		   name = MessageUtil.getCommonString("node.policy."+rentedexPolicyId);
	   }catch(Throwable t){
		   
	   }
	   if(name ==null || name.equalsIgnoreCase("node.policy."+rentedexPolicyId)){
		   return rentedexPolicyId;
	   }
	   return name;
	}
	public String getFormField() {
		return formField;
	}
	public void setFormField(String formField) {
		this.formField = formField;
	}
	public String getDealTermType() {
		return dealTermType;
	}
	public void setDealTermType(String dealTermType) {
		this.dealTermType = dealTermType;
	}
	public String getDealTermUserId() {
		return dealTermUserId;
	}
	public void setDealTermUserId(String dealTermUserId) {
		this.dealTermUserId = dealTermUserId;
	}
	public String getDealTermUserName() {
		return dealTermUserName;
	}
	public void setDealTermUserName(String dealTermUserName) {
		this.dealTermUserName = dealTermUserName;
	}
}
