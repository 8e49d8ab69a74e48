/*
 * Defines the shared base of process-definition nodes: their links to other nodes, their XML form,
 * their data fields, parameters and actors, and a per-node policy. fromXML and toXML read and
 * write the same child elements in the same order: skip statuses, actions, data, parameters,
 * actors, then the policy. The underscore variants handle only the attributes and the policy, and
 * only _fromXML also reads the x and y coordinates. Up and down transition lists are created on
 * first add and set back to null when emptied, so callers must handle null rather than an empty
 * list.
 */
package net.brirozo.bpm.definition;

import com.rentedex.v3x.common.i18n.ResourceBundleUtil;
import com.rentedex.v3x.common.web.util.ApplicationContextHolder;
import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;
import com.rentedex.v3x.organization.dao.OrgHelper;
import com.rentedex.v3x.organization.domain.V3xOrgEntity;
import com.rentedex.v3x.organization.manager.OrgManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.definition.dataobject.DataTypeManager;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.NodeInfo;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public abstract class BPMAbstractNode extends BPMObject {
	static final long serialVersionUID = 1L;

	/**
	 * The node kind reported by getNodeType; split and join both come from BPMAndRouter.
	 */
	public static enum NodeType {
		start, end, split, join, humen;
	}

	/**
	 * Incoming transitions, in insertion order; null while there are none.
	 */
	private ArrayList UpTransitions = null;
	/**
	 * Outgoing transitions, kept sorted by sort index on every add; null while there are none.
	 */
	private ArrayList DownTransitions = null;
	private List skipStatusList = null;
	private BPMPolicies policies = null;
	private Map dataFields = null;
	private List paramList = null;
	private List actorList = null;
	private BPMRentedexPolicy rentedexPolicy = null;
	
	/**
	 * Form data is only held here through the setters; no parsing or serialising method touches
	 * these two fields.
	 */
	private BPMFormdatas inputFormdatas = null;
	private BPMFormdatas outputFormdatas = null;
	/**
	 * Cache filled by getInputParamDatas on its first call that builds a map.
	 */
	private Map inputParamDatas = null;
	private Map outputParamDatas = null;

	private String x, y;
	private Acl acl;
	
	private String fromType; // 承发文类型，用于区分承发文

	/**
	 * Maps the runtime class to a kind. A BPMAndRouter becomes split when isStartAnd is true and
	 * join otherwise. Any class not tested here throws a RuntimeException.
	 */
	public BPMAbstractNode.NodeType getNodeType() {
		if (this instanceof BPMStart) {
			return NodeType.start;
		} else if (this instanceof BPMEnd) {
			return NodeType.end;
		} else if (this instanceof BPMHumenActivity) {
			return NodeType.humen;
		} else if (this instanceof BPMAndRouter) {
			if (((BPMAndRouter) this).isStartAnd())
				return NodeType.split;
			else
				return NodeType.join;
		} else
			throw new RuntimeException(
					"not recoganized nodetype,maybe need refactor this method:[getNodeType]");
	}

	@Override
	public void check(Checker checker) {
		super.check(checker);
		check(actorList, checker);
	}

	/**
	 * Reads the base attributes, coordinates, fromType and policy only; skip statuses, actions,
	 * data, parameters and actors keep their current values.
	 */
	public void _fromXML(Element node) {
		super.fromXML(node);
		Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node); 
		x = nodeAttributeMap.get("x");
		y = nodeAttributeMap.get("y");
		fromType = nodeAttributeMap.get("fromType"); // 用于区分承发文
		fromRentedexPolicyXML(node);
	}

	public void fromXML(Element node) {
		super.fromXML(node);
		Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node); 
		fromType = nodeAttributeMap.get("fromType"); // 用于区分承发文
		
		fromSkipXML(node);
		fromActionXML(node);

		// A failing data section is printed and skipped, so parameters, actors and the policy are
		// still read.
		try {
			fromDataXML(node);
		} catch (BPMException e) {
			e.printStackTrace();
		}
		fromParamXML(node);
		fromActorXML(node);
		fromRentedexPolicyXML(node);
	}

	/**
	 * Each actions element replaces policies, so with several of them only the last one is kept.
	 */
	public void fromActionXML(Element node) {
		Iterator i = node.elementIterator("actions");
		while (i.hasNext()) {
			Element actionsNode = (Element) i.next();
			policies = new BPMPolicies();
			policies.fromXML(actionsNode);
		}
	}

	/**
	 * Turns a null fromType into an empty string on the node itself before writing it.
	 */
	public void _toXML(StringXMLElement retRoot) {
		super.toXML(retRoot);
		if(fromType == null)fromType = "";
		retRoot.addAttribute("fromType", fromType);
		toRentedexPolicyXML(retRoot);
	}

	public void toXML(StringXMLElement retRoot) {
		super.toXML(retRoot);
		if(fromType == null)fromType = "";
		retRoot.addAttribute("fromType",fromType); // 承发文标记为null时写入空串
		toSkipXML(retRoot);
		toActionXML(retRoot);
		toDataXML(retRoot);
		toParaXML(retRoot);
		toActorXML(retRoot);
		toRentedexPolicyXML(retRoot);
	}

	private void toSkipXML(StringXMLElement retRoot) {
		if (skipStatusList != null) {
			for (int i = 0; i < skipStatusList.size(); i++) {
				StringXMLElement node = retRoot
						.addElement("skipStatus");
				BPMStatus status = (BPMStatus) skipStatusList.get(i);
				node.addAttribute("id", status.getId());
			}
		}
	}

	/**
	 * The list is created before the id check. Children that all lack an id therefore leave an
	 * empty list rather than null.
	 */
	private void fromSkipXML(Element processNode) {
		skipStatusList = null;
		Iterator j = processNode.elementIterator("skipStatus");

		while (j.hasNext()) {
			BPMStatus status = new BPMStatus("", "");
			Element node = (Element) j.next();
			Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node); 
			if (skipStatusList == null)
				skipStatusList = new ArrayList();
			status.setId(nodeAttributeMap.get("id"));
			if (status.getId() != null && !status.getId().equals(""))
				skipStatusList.add(status);
		}
	}

	public void toActionXML(StringXMLElement retRoot) {
		if (policies != null)
			policies.toXML(retRoot);
	}

	/**
	 * The type attribute picks the DataField subclass through the factory. Types the factory
	 * returns null for are skipped. Fields are keyed by id, so a repeated id keeps the later one.
	 */
	protected void fromDataXML(Element processNode) throws BPMException {
		dataFields = null;
		Iterator i = processNode.elementIterator("data");
		while (i.hasNext()) {
			Element node = (Element) i.next();
			Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node); 
			String dataType = nodeAttributeMap.get("type");

			DataField datafield = DataTypeManager.getManager().DataFieldFactory(
					dataType);
			if (datafield != null) {
				datafield.fromXML(node);
				if (dataFields == null)
					dataFields = new HashMap();
				dataFields.put(datafield.getId(), datafield);
			}
		}
	}

	protected void toDataXML(StringXMLElement retRoot) {
		if (dataFields == null)
			return;
		// Order follows HashMap iteration, not the order the fields were read in.
		Iterator iter = dataFields.values().iterator();
		while (iter.hasNext()) {
			DataField child = (DataField) iter.next();
			child.toXML(retRoot
					.addElement("data"));
		}

	}

	protected void fromParamXML(Element node) {
		paramList = null;
		Iterator j = node.elementIterator("parameter");
		while (j.hasNext()) {
			BPMParam param = new BPMParam();
			if (paramList == null)
				paramList = new ArrayList();
			param.fromXML((Element) j.next());
			paramList.add(param);
		}
	}

	protected void toParaXML(StringXMLElement retRoot) {
		// paramList
		if (paramList != null) {
			for (int i = 0; i < paramList.size(); i++) {
				StringXMLElement parameterNode = retRoot
						.addElement("parameter");
				BPMParam param = (BPMParam) paramList.get(i);
				param.toXML(parameterNode);
			}
		}
	}

	protected void fromActorXML(Element node) {
		actorList = null;
		Iterator j = node.elementIterator("actor");
		while (j.hasNext()) {
			BPMActor actor = new BPMActor();
			if (actorList == null)
				actorList = new ArrayList();
			actor.fromXML((Element) j.next());
			actorList.add(actor);
		}
	}

	protected void toActorXML(StringXMLElement retRoot) {
		if (actorList != null) {
			for (int i = 0; i < actorList.size(); i++) {
				StringXMLElement parameterNode = retRoot
						.addElement("actor");
				BPMActor actor = (BPMActor) actorList.get(i);
				actor.toXML(parameterNode);
			}
		}
	}

	/**
	 * Only the first rentedexPolicy child is read. Without one, a default policy built from
	 * "collaboration" is used, so after parsing the field is never null.
	 */
	protected void fromRentedexPolicyXML(Element node) {
		rentedexPolicy = null;
		Iterator iter = node.elementIterator("rentedexPolicy");
		if (iter.hasNext()) {
			rentedexPolicy = new BPMRentedexPolicy();
			rentedexPolicy.fromXML((Element) iter.next());
		}
		else {
			rentedexPolicy = new BPMRentedexPolicy("collaboration","协同");
		}
	}
	
	/**
	 * Creates and stores the default policy if none is set, so this always writes exactly one
	 * rentedexPolicy element.
	 */
	protected void toRentedexPolicyXML(StringXMLElement retRoot) {
		if (rentedexPolicy == null) {
			rentedexPolicy = new BPMRentedexPolicy("collaboration","协同");
		}
		StringXMLElement parameterNode = retRoot.addElement("rentedexPolicy");
		rentedexPolicy.toXML(parameterNode);
	}
	
	public List getUpTransitions() {
		return UpTransitions;
	}

	public List getDownTransitions() {
		return DownTransitions;
	}

	/**
	 * Null or empty ids and a node with no outgoing links all return null.
	 */
	public BPMTransition getDownTransitionById(String transId) {
		if (DownTransitions == null || transId == null || transId.equals(""))
			return null;
		for (int i = 0; i < DownTransitions.size(); i++) {
			BPMTransition trans = (BPMTransition) DownTransitions.get(i);
			if (transId.equals(trans.getId()))
				return trans;
		}
		return null;
	}

	public void addUpTransition(BPMTransition tran) {
		if (UpTransitions == null)
			UpTransitions = new ArrayList();
		// contains uses equals, so re-adding the same transition is a no-op.
		if (UpTransitions.contains(tran))
			return;
		UpTransitions.add(tran);

	}

	public void removeUpTransition(BPMTransition tran) {
		if (UpTransitions == null) {
			return;
		}
		UpTransitions.remove(tran);
		if (UpTransitions.size() == 0) {
			UpTransitions = null;
		}
	}

	public void addDownTransition(BPMTransition tran) {
		if (DownTransitions == null) {
			DownTransitions = new ArrayList();
		}
		if (DownTransitions.contains(tran))
			return;
		DownTransitions.add(tran);
		sort(DownTransitions);
	}

	/**
	 * Orders by ascending sort index. Collections.sort is stable, so transitions with equal
	 * indices keep their insertion order.
	 */
	private void sort(List list) {
		class MyComparator implements Comparator {
			public int compare(Object o1, Object o2) {
				int i1 = ((BPMTransition) o1).getSortIndex();
				int i2 = ((BPMTransition) o2).getSortIndex();
				if (i1 > i2)
					return 1;
				else if (i1 < i2)
					return -1;
				else
					return 0;
			}
		}
		Collections.sort(list, new MyComparator());
	}

	public void removeDownTransition(BPMTransition tran) {
		if (DownTransitions == null) {
			return;
		}
		DownTransitions.remove(tran);
		if (DownTransitions.size() == 0) {
			DownTransitions = null;
		}
	}

	BPMAbstractNode(String id, String name) {
		super(id, name);
	}

	BPMAbstractNode() {
		super("", "");
	}

	public String getX() {
		return this.x;
	}

	public String getY() {
		return this.y;
	}

	public void setX(String value) {
		this.x = value;
	}

	/**
	 * Only y fires a property change, and it passes null for both the old and new values; setX
	 * fires nothing.
	 */
	public void setY(String value) {
		this.y = value;
		this.firePropertyChange("y", null, null);
	}
	
	public abstract int getJoinMode();
	
	public abstract int getSplitMode();
	
	/**
	 * Nodes default to automatic start and finish; subclasses may override.
	 */
	public int getFinishMode(){
		return FINISHMODE_AUTO;
	}
	
	public int getStartMode(){
		return STARTMODE_AUTO;
	}
	
	
	public String getLargeIcon() {		
		return null;
	}

	public String getLargeRunIcon() {		
		return null;
	}
	public BPMPolicies getPolicies() {
		return policies;
	}

	public void setPolicies(BPMPolicies policies) {
		this.policies = policies;
	}

	public Map getDatafields() {
		return dataFields;
	}

	public void addDataField(DataField datafield) {
		if (dataFields == null)
			dataFields = new HashMap();
		dataFields.put(datafield.getId(), datafield);
	}

	public void addParam(BPMParam param) {
		if (paramList == null)
			paramList = new ArrayList();
		paramList.add(param);

	}

	public List getParamList() {
		return paramList;
	}

	public void setParamList(List list) {
		paramList = list;
	}

	/**
	 * Returns null, not an empty list, when nothing matches. A parameter with a null type makes
	 * the equals call throw.
	 */
	public List getParamListByType(String type) {
		if (paramList == null) {
			return null;
		}

		List list = null;
		for (int i = 0; i < paramList.size(); i++) {
			BPMParam param = (BPMParam) paramList.get(i);
			if (param.getParamType().equals(type)) {
				if (list == null)
					list = new ArrayList();
				list.add(param);
			}
		}
		return list;
	}

	public List getParamListWithoutType(String type) {
		if (paramList == null) {
			return null;
		}

		List list = null;
		for (int i = 0; i < paramList.size(); i++) {
			BPMParam param = (BPMParam) paramList.get(i);
			if (!param.getParamType().equals(type)) {
				if (list == null) {
					list = new ArrayList();
				}
				list.add(param);
			}
		}
		return list;
	}

	/**
	 * Looks parameters up by data-field id, not by their own id, and returns the first match.
	 */
	public BPMParam getParamListById(String id) {
		if (id == null || id.equals("") || paramList == null) {
			return null;
		}
		for (int i = 0; i < paramList.size(); i++) {
			BPMParam param = (BPMParam) paramList.get(i);
			if (param.getDataFieldId().equals(id))
				return param;
		}
		return null;
	}

	/**
	 * getInputParamList:(获取输入参数列表的深度克隆对象)
	 *
	 * @return List<BPMParam>
	 */
	public List getInputParamList(){
		List list = null;
		List inParams = getParamListByType("in");
		if (inParams != null) {
			list = new ArrayList();
			for (int i = 0; i < inParams.size(); i++) {
				BPMParam param = (BPMParam) inParams.get(i);
				list.add(param.clone());
			}
		}

		List inoutParams = getParamListByType("inout");
		if (inoutParams != null) {
			if (list == null)
				list = new ArrayList();
			for (int i = 0; i < inoutParams.size(); i++) {
				BPMParam param = (BPMParam) inoutParams.get(i);
				list.add(param.clone());
			}
		}
		
		return list;
	}
	
	
	/**
	 * 得到节点的输入数据的值，结果会被缓存
	 * 
	 * @param process
	 * @return
	 * @throws BPMException
	 */
	public Map getInputParamDatas(BPMProcess process) throws BPMException {
		// The cache ignores the process argument, so later calls return the map built for the
		// first process. A null result is not remembered and is rebuilt on each call.
		if (inputParamDatas != null)
			return inputParamDatas;
		System.out.println("getInputParamDatas");
		Map map = null;
		List inParams = getParamListByType("in");
		BPMParam param;
		DataField datafield;
		if (inParams != null) {
			map = new HashMap();
			for (int i = 0; i < inParams.size(); i++) {
				param = (BPMParam) inParams.get(i);
				// Looks in the node's own fields first and then in the process. A field missing
				// from both throws, carrying the data-field id and this node's id.
				datafield = getDatafieldById(param.getDataFieldId(), process);
				if (datafield == null) {
					throw new BPMException(
							"DATAFIELD_NOT_EXITE_IN_PROCESS",
							new Object[] { param.getDataFieldId(), getId() });
				}
				map.put(param.createObjectId(), param.createObject(datafield));
			}

		}

		List inoutParams = getParamListByType("inout");
		if (inoutParams != null) {
			if (map == null)
				map = new HashMap();
			for (int i = 0; i < inoutParams.size(); i++) {
				param = (BPMParam) inoutParams.get(i);
				datafield = getDatafieldById(param.getDataFieldId(), process);
				if (datafield == null) {
					throw new BPMException("DATAFIELD_NOT_EXITE_IN_PROCESS", new Object[] { param.getDataFieldId(), getId() });				
				}
				map.put(param.createObjectId(), param.createObject(datafield));
			}

		}
		inputParamDatas = map;
		return map;
	}

	public List getSkipStatusList() {
		return skipStatusList;
	}

	/**
	 * Node-local fields shadow process-level fields that share the same id.
	 */
	public DataField getDatafieldById(String dataid, BPMProcess process) {
		if (dataid == null)
			return null;
		DataField datafield = null;
		if (dataFields != null) {
			datafield = (DataField) dataFields.get(dataid);

		}
		if (datafield == null && process != null) {
			datafield = process.getDatafieldById(dataid, null);
		}

		return datafield;
	}

	/**
	 * Fills typeMap keyed by type id; with several fields of one type, the last one iterated wins.
	 */
	public void getAllDataFieldType(Map typeMap) {
		if (dataFields == null)
			return;
		Collection values = dataFields.values();
		Iterator iter = values.iterator();
		while (iter.hasNext()) {
			DataField datafield = (DataField) iter.next();
			typeMap.put(datafield.getTypeId(), datafield);
		}
	}

	public BPMFormdatas getInputFormdatas() {
		return inputFormdatas;
	}

	public BPMFormdatas getOutputFormdatas() {
		return outputFormdatas;
	}

	public void setInputFormdatas(BPMFormdatas formdatas) {
		inputFormdatas = formdatas;
	}

	public void setOutputFormdatas(BPMFormdatas formdatas) {
		outputFormdatas = formdatas;
	}

	/**
	 * Returns true for every argument.
	 */
	public boolean checkACL(WorkFlowOrgManager workFlowOrgManager,
			RoleManager roleManager, String userId, String aclItem,
			String action) {
		return true;
	}

	public List getActorList() {
		return actorList;
	}
	
	protected void setAcl(Acl acl){
		this.acl=acl;
	}
	
	/**
	 * Builds the form header from this node and the process, with case id 0 and an empty case
	 * name. The status list is attached before it is filled. Each skip status copies its name and
	 * description from the process, changing this node's own BPMStatus objects. An id the process
	 * lacks throws.
	 */
	public BPMFormdatas createFormDatas(BPMProcess process) throws BPMException{
		BPMFormdatas datas = new BPMFormdatas();
		datas.setNodeId(getId());
		datas.setProcessFlowType(process.getFlowType());
		datas.setProcessId(process.getId());
		datas.setProcessIndex(process.getIndex());
		datas.setCaseId(0L);
		datas.setCaseName("");
		datas.setNodeName(getName());
		datas.setProcessName(process.getName());
		datas.setStatement(getDesc());
		datas.setUIType("form");
		List list = null;
		List statusList = getSkipStatusList();
		if(statusList != null){
			list = new ArrayList();
			datas.setStatusList(list);
			BPMStatus status;
			BPMStatus processStatus = null;
			for(int i =0;i<statusList.size();i++){
				status = (BPMStatus)statusList.get(i);
				processStatus = process.getStatusById(status.getId());
				if(processStatus == null){
					throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] {status.getId(),process.getIndex()});
				}
				status.setName(processStatus.getName());
				status.setDesc(processStatus.getDesc());
				list.add(status.createStatus());
			}
		}

		return datas;
	}
	
	/**
	 * Same header as createFormDatas but with no status list.
	 */
	public BPMFormdatas createReturnFormDatas(BPMProcess process) throws BPMException{
		BPMFormdatas datas = new BPMFormdatas();
		
		datas.setNodeId(getId());
		datas.setProcessFlowType(process.getFlowType());
		datas.setProcessId(process.getId());
		datas.setProcessIndex(process.getIndex());
		datas.setCaseId(0L);
		datas.setCaseName("");
		datas.setNodeName(getName());
		datas.setProcessName(process.getName());
		datas.setStatement(getDesc());
		datas.setUIType("form");

		return datas;
	}	
	/**
	 * Walks down the transitions depth-first and collects NodeInfo for the nearest nodes of
	 * objectType; other nodes are passed through recursively. Each branch after the first adds one
	 * to batch, and batch is passed by value, so siblings are numbered by position. For example,
	 * starting at 0 with three links, they get batches 0, 1 and 2. A recursive call's increments
	 * do not flow back. subProcessList is only handed on.
	 */
	public void getNextNodes(int objectType,List list,int batch,List subProcessList){
		
		List nextLink = getDownTransitions();
		if(nextLink==null || nextLink.size()==0)return;
		for(int i = 0;i<nextLink.size();i++){
			if(i>0)batch++;
			BPMTransition link = (BPMTransition)nextLink.get(i); 
			BPMAbstractNode nextNode = link.getTo();
			if(nextNode.getBPMObjectType() == objectType){//查找到所需类型的节点就直接获得信息
				NodeInfo node = new NodeInfo();
				node.id=nextNode.getId();
				node.name = nextNode.getName();
				node.desc = nextNode.getDesc();
				node.batch = batch;
				list.add(node);
			}else{
				nextNode.getNextNodes(objectType,list,batch,subProcessList);
			}
		}
	}

	public void addActor(BPMActor actor){
		if(actorList == null){
			actorList = new ArrayList();
		}
		actorList.add(actor);
	}
	
	public void setActorList(List actorList) {
		this.actorList = actorList;
	}

	public BPMRentedexPolicy getRentedexPolicy() {
		return rentedexPolicy;
	}

	public void setRentedexPolicy(BPMRentedexPolicy rentedexPolicy) {
		this.rentedexPolicy = rentedexPolicy;
	}

	public String getFromType() {
		return fromType;
	}

	public void setFromType(String fromType) {
		this.fromType = fromType;
	}
	
	   private static OrgManager orgManager;
	    /**
	     * Looks up the bean once and keeps it in a static field shared by all nodes.
	     */
	    public static OrgManager getOrgManager() {
	        if(orgManager == null){
	            orgManager = (OrgManager)ApplicationContextHolder.getBean("OrgManager");
	        }
	        return orgManager;
	    }

	 /**
	  * Builds a display name from the first actor's participant. Node id "start" or type "user"
	  * are treated as "Member", and "Role" resolves the id as a role name. Other types and ids are
	  * split on "_" and must have matching counts, then the resolved names are joined with "-".
	  * For example, "Department_Post" with "12_34" gives the department name, a "-", then the post
	  * name. Any exception, such as a non-numeric id, falls back to the node name.
	  */
	 public String getBPMAbstractNodeName(){
		 String name="";
		 BPMActor actor = (BPMActor)this.getActorList().get(0);
			BPMParticipant party = actor.getParty();
			String type = party.getType().id;
			String id = party.getId();
			try {
				if("start".equals(this.getId()) || "user".equals(type)){
					//op转化
					type = "Member";
				}

				if(type.equals("Role")){
					return OrgHelper.getRoleShowNameByName(id);
				}

				String[] types = type.split("_");
				String[] ids = id.split("_");				
				//做容错处理
				if(types.length!=ids.length){
					return super.getName();
				}

				for(int i = 0,len = types.length; i < len; i++){
					
					String t = types[i];
					if(t.equals("Role"))
					{
						if(i != 0){
							name += "-";
						}
						name += OrgHelper.getRoleShowNameById(getOrgManager(), Long.parseLong(ids[i]));
					}
					else{					  
						V3xOrgEntity entity = getOrgManager().getEntity(t, Long.parseLong(ids[i]));
						 if(entity==null){
							return super.getName();
						}
						if(i != 0){
							name += "-";
						}
						name += entity.getName();
						// A department whose participant excludes child departments gets a
						// localised suffix in parentheses.
						if(t.equals("Department") && !party.isIncludeChild()){
							name += "(" +  ResourceBundleUtil.getString("com.rentedex.v3x.common.resources.i18n.RentedexCommonResources", "common.selectPeople.excludechilddepartment") + ")";
						}
					}
				}
				return name;
			}catch(Exception e){
				return super.getName();
			}
	 }
	/**
	 * Mode codes returned by getStartMode, getFinishMode, getJoinMode and getSplitMode.
	 */
	public final static int STARTMODE_AUTO = 0;
	public final static int STARTMODE_MENUAL = 1;
	public final static int STARTMODE_TIME = 2;
	public final static int STARTMODE_MESSAGE = 3;

	public final static int FINISHMODE_AUTO = 0;
	public final static int FINISHMODE_NUMBER = 1;

	public final static int JOINMODE_XOR = 0;
	public final static int JOINMODE_AND = 1;

	public final static int SPLITMODE_XOR = 0;
	public final static int SPLITMODE_AND = 1;

	
}
