/*
 * Models a sub-process activity: which process to start, its start status, and how many instances
 * to start (a fixed count or a variable). fromXML reads the attributes, then fromDataMapXML fills
 * two mappings. inputDataMapping maps a case data field id to a sub-process param id.
 * returnDataMapping holds one such map per end node id. At run time getInputDataMap and
 * getReturnDataMap resolve these ids against data maps; an id may name an attribute as
 * "field.attr". getNextNodes first looks for the next human activities inside the matching
 * sub-process and only then follows this node's own transitions.
 */
package net.brirozo.bpm.definition;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.wapi.NodeInfo;
import net.brirozo.bpm.util.ObjectMethod;
import net.brirozo.bpm.util.StringUtil;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class BPMSubProcess extends BPMActivity {
  private String domain; // 子流程所在的域名
  private String startUser; // 子流程启动者
  private String subProcessId; // 子流程id
  private String subProcessOrgId; // 子流程匹配
  private String subProcessName; // 子流程名称
  private String startStatusId; // 子流程启动状态
  private String subCaseName; // 子流程实例名称
  /**
   * fromXML resets this to 1 and keeps 1 when the attribute is absent or fails to parse.
   */
  private int subCaseNum = 1; // 子流程实例数量
  private boolean subCaseNumIsVar = false;//子流程实例数量是否是变量
  private String subCaseNumVar = "";//子流程实例数量变量或方法名
  /**
   * Transient, so it is not serialized. The method name in subCaseNumMethodName is stored
   * alongside it.
   */
  private transient Method  subCaseNumMethod;
  private String subCaseNumMethodName;

  /**
   * Key is a case data field id, possibly "field.attr"; value is the sub-process param id.
   */
  private Map inputDataMapping = new HashMap(); // 输入数据数据映射
  // returnDataMapping: key = end status; value = map, map: key = case
  // DataFieldId; value = subCase paramId
  private Map returnDataMapping = new HashMap(); // 返回结果数据映射
 

  static final long serialVersionUID = 1L;
  public BPMSubProcess(String id, String name) {
	super(id, name);
	this.subProcessOrgId="";
  }

  public int getBPMObjectType() {
	return ObjectName.BPMSubProcess;
  }

  public void fromXML(Element node) {
	super.fromXML(node);
	Map<String,String> nodeAttributeMap = Utils.getNodeAttributes(node);
	domain=nodeAttributeMap.get("domain");
	domain=null;
	subProcessId=nodeAttributeMap.get("subProcessId");
	subProcessName=nodeAttributeMap.get("subProcessName");
	this.subCaseNum=1;
	String subCaseNumValue = nodeAttributeMap.get("subCaseNum");
	// Any parse failure is swallowed, so an attribute such as "abc" leaves subCaseNum at 1.
	if(subCaseNumValue!=null){
		try{
			this.subCaseNum = new Integer(subCaseNumValue).intValue();
		}catch(Exception e){}
	}
	subCaseNumValue = nodeAttributeMap.get("subCaseNumIsVar");
	// Only a missing, empty or "false" value (any case) gives false. Any other text, for example
	// "yes", gives true.
	if ((subCaseNumValue == null) || (subCaseNumValue.equals("")))
		this.subCaseNumIsVar = false;
	else {
		if (subCaseNumValue.equalsIgnoreCase("false"))
			this.subCaseNumIsVar = false;
		else
			this.subCaseNumIsVar = true;
	}
	this.subCaseNumVar =  nodeAttributeMap.get("subCaseNumVar");
	startStatusId=nodeAttributeMap.get("status");
	subProcessOrgId=nodeAttributeMap.get("subProcessOrgId");
	this.fromDataMapXML(node);
  }

  public void fromDataMapXML(Element node) {
	// Clears the param list so the return-mapping loop below rebuilds it. The two mapping maps are
	// not cleared, so a second call keeps older entries and overwrites only equal keys.
	if (this.getParamList()!=null)
		this.getParamList().clear();
	Iterator paramDataNodes = node.elementIterator("param_data");
	// 输入数据
	while (paramDataNodes.hasNext()) {
		Element paramDataNode = (Element) paramDataNodes.next();
		Map<String,String> nodeAttributeMap = Utils.getNodeAttributes(paramDataNode);
		String paramId = nodeAttributeMap.get("paramId");
		String paramType = nodeAttributeMap.get("paramType");
		String dataFieldId = nodeAttributeMap.get("dataFieldId");
		// A param_data entry missing either its data field id or its param id is skipped entirely.
		if (dataFieldId == null || dataFieldId.equals(""))
			continue;
		if (paramId == null || paramId.equals(""))
			continue;
		// Only "in" and "inout" entries become input mappings; "return" entries at this level are
		// ignored.
		if (paramType.equals("in") || paramType.equals("inout")) {
			inputDataMapping.put(dataFieldId, paramId);
		}
	}
	// 返回数据
	Iterator returnParamDataNodes = node.elementIterator("return_param_data");
	while (returnParamDataNodes.hasNext()) {
		Element returnNode = (Element) returnParamDataNodes.next();
		Map<String,String> nodeAttributeMap=Utils.getNodeAttributes(returnNode);
		String nodeId = nodeAttributeMap.get("endnode");
		Map dataMap = new HashMap();
		// The map is registered under the end node id before it is filled, so an end node whose
		// entries are all skipped still maps to an empty map.
		returnDataMapping.put(nodeId, dataMap);
		Iterator dataNodes = returnNode.elementIterator("param_data");
		while (dataNodes.hasNext()) {
			Element paramDataNode = (Element) dataNodes.next();
			Map<String,String> paramDataAttributeMap = Utils.getNodeAttributes(paramDataNode);
			String paramId = paramDataAttributeMap.get("paramId");
			String paramType = paramDataAttributeMap.get("paramType");
			String dataFieldId = paramDataAttributeMap.get("dataFieldId");
			if (dataFieldId == null || dataFieldId.equals(""))
				continue;
			if (paramId == null || paramId.equals(""))
				continue;
			if (paramType.equals("return") || paramType.equals("inout")) {
				dataMap.put(dataFieldId, paramId);
				// The part before the dot names the data field and the part after it names the
				// attribute. For example, "order.amount" creates a param with dataFieldId "order"
				// and attrId "amount", unless a param with id "order" already exists.
				String[] strs = StringUtil.split(dataFieldId, ".");
				BPMParam param = getParamListById(strs[0]);
				if (param == null) { // create
					// one
					param = new BPMParam();
					param.setDataFieldId(strs[0]);
					if (strs.length > 1) {
						param.setAttrId(strs[1]);
					} else {
						param.setAttrId(null);
					}
					// Params created here are typed "in" and allowed to be null. An existing param
					// with the same id is left unchanged.
					param.setParamType("in");
					param.setCanBeNull(true);
					addParam(param);
				}
			}
		}
	}
  }

  public void toXML(StringXMLElement retRoot) {
	super.toXML(retRoot);
	retRoot.addAttribute("domain",domain);
	retRoot.addAttribute("subProcessId",subProcessId);
	retRoot.addAttribute("subProcessOrgId",subProcessOrgId);
	retRoot.addAttribute("subProcessName",subProcessName);
	retRoot.addAttribute("status",startStatusId);
	retRoot.addAttribute("subCaseNum", String.valueOf(subCaseNum));
	if (this.subCaseNumIsVar)
		retRoot.addAttribute("subCaseNumIsVar", "true");
	else
		retRoot.addAttribute("subCaseNumIsVar", "false");
	retRoot.addAttribute("subCaseNumVar", this.subCaseNumVar);
	toDataMapXML(retRoot);
  }

  private void toDataMapXML(StringXMLElement retRoot) {
	// Each input mapping becomes a param_data element. It is typed "inout" when returnDataMapping
	// holds a key equal to the data field id, otherwise "in".
	if (this.inputDataMapping != null){
		Iterator iter = inputDataMapping.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			StringXMLElement node = retRoot.addElement("param_data");
			node.addAttribute("dataFieldId",(String)entry.getKey());
			node.addAttribute("paramId",(String)entry.getValue());
			if (returnDataMapping.get(entry.getKey()) == null){
				node.addAttribute("paramType","in");
			}else{
				node.addAttribute("paramType","inout");
			}
		}
	}
	if (returnDataMapping != null) {
		Iterator iter = returnDataMapping.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Writes one return_param_data element per end node with its entries typed "return".
			// This is the structure fromDataMapXML reads back.
			StringXMLElement  returnNode = retRoot.addElement("return_param_data");
			returnNode.addAttribute("endnode",(String)entry.getKey());
			Map dataMap = (Map) entry.getValue();
			Iterator data = dataMap.entrySet().iterator();
			while (data.hasNext()) {
				Map.Entry dataEntry = (Map.Entry) data.next();
				StringXMLElement node = returnNode.addElement("param_data");
				node.addAttribute("dataFieldId",(String)dataEntry.getKey());
				node.addAttribute("paramId",(String)dataEntry.getValue());
				node.addAttribute("paramType","return");
			}
		}
	}
  }

  public int getStartMode() {
	return STARTMODE_MENUAL;
  }

  /**
   * @return Returns the domain.
   */
  public String getDomain() {
	return domain;
  }

  /**
   * @param domain
   *            The domain to set.
   */
  public void setDomain(String domain) {
	this.domain = domain;
  }

  public String getStartUser() {
	return startUser;
  }

  public String getSubCaseName() {
	return subCaseName;
  }

  public String getSubProcessId() {
	return subProcessId;
  }
  public int getSubCaseNum(){
	return this.subCaseNum;
  }
  public void setStartUser(String startUser) {
	this.startUser = startUser;
  }

  public void setSubCaseName(String subCaseName) {
	this.subCaseName = subCaseName;
  }

  public void setSubProcessId(String subProcessId) {
	this.subProcessId = subProcessId;
  }

  public Map getInputDataMapping() {
	return inputDataMapping;
  }

  public String getStartStatusId() {
	return startStatusId;
  }

  public String getSubProcessName() {
	return subProcessName;
  }

  /**
   * Resolves each mapping's data field id and stores the value under the sub-process param id. It
   * returns null when there are no mappings, because the result map is only created inside the
   * loop. With the mapping {"order.amount" to "amt"} and "order" present only in caseDataMap, the
   * result is {"amt": that object's amount attribute}.
   */
  public Map getInputDataMap(Map caseDataMap, Map nodeDataMap) {
	Map dataMap = null;
	if (inputDataMapping != null) {
		Iterator iter = inputDataMapping.entrySet().iterator();
		while (iter.hasNext()) {
			if (dataMap == null)
				dataMap = new HashMap();
			Map.Entry entry = (Map.Entry) iter.next();
			String dataFieldId = (String) entry.getKey();
			String paramId = (String) entry.getValue();
			Object object = null;
			if (nodeDataMap != null) {
				object = getMapDataByFieldId(nodeDataMap, dataFieldId);
			}
			// A value found in nodeDataMap wins; caseDataMap is consulted only when the node
			// lookup yields null. A field missing from both maps still gets a null entry.
			if (object == null && caseDataMap != null) {
				object = getMapDataByFieldId(caseDataMap, dataFieldId);

			}
			dataMap.put(paramId, object);
		}
		return dataMap;
	}
	return dataMap;
  }

  private Object getMapDataByFieldId(Map dataMap, String fieldId) {
	// Uses the first segment as the map key and the second segment, if any, as the attribute name;
	// any further segments are ignored.
	String[] strs = StringUtil.split(fieldId, ".");
	String dataFieldId = strs[0];
	String attrId = null;
	if (strs.length > 1)
		attrId = strs[1];
	Object object = dataMap.get(dataFieldId);
	// With no attribute part, or when the key is absent, the raw map value is returned, which may
	// be null.
	if (attrId == null || object == null)
		return object;
	else {
		return ObjectMethod.getObjectAttr(object, attrId);
	}
  }

  /**
   * Works in the reverse direction of getInputDataMap: each mapping's paramId is looked up in
   * caseDataMap and the value is stored under the data field id. It returns null for an empty or
   * unknown end status, and also for an end status whose mapping is empty.
   */
  public Map getReturnDataMap(Map caseDataMap, String endStatusId) {
	Map dataMap = null;
	if (endStatusId == null || endStatusId.equals(""))
		return null;
	if (this.returnDataMapping != null) {
		Map endDataMap = (Map) returnDataMapping.get(endStatusId);
		if (endDataMap == null)
			return null;
		Iterator iter = endDataMap.entrySet().iterator();
		while (iter.hasNext()) {
			if (dataMap == null)
				dataMap = new HashMap();
			Map.Entry entry = (Map.Entry) iter.next();
			String dataFieldId = (String) entry.getKey();
			String paramId = (String) entry.getValue();
			Object object = null;
			if (caseDataMap != null) {
				object = getMapDataByFieldId(caseDataMap, paramId);
			}
			dataMap.put(dataFieldId, object);
		}
		return dataMap;
	}
	return dataMap;
  }
  
  public boolean isSubCaseNumIsVar() {
	return subCaseNumIsVar;
  }
  public Method getSubCaseNumMethod(){
	  return this.subCaseNumMethod;
  }
  public String getSubCaseNumMethodName(){
	  return this.subCaseNumMethodName;
  }
  public String getSubCaseNumVar(){
	  return this.subCaseNumVar;
  }
  public void setSubCaseNumMethod(Method method){
	  this.subCaseNumMethod = method;
  }
  public void setSubCaseNumMethodName(String name){
	  this.subCaseNumMethodName = name;
  }
  /**
   * Does nothing unless subProcessList holds a process whose id equals subProcessId. Without such
   * a process, this node's own transitions are not followed either.
   */
  public void getNextNodes(int objectType, List list, int batch,
	  List subProcessList) {
	// 获得子流程
	if (subProcessList == null)
		return;
	BPMProcess subProcess = null;
	for (int index = 0; index < subProcessList.size(); index++) {
		subProcess = (BPMProcess) subProcessList.get(index);
		if (subProcess.getId().equals(this.getSubProcessId())) {
			break;
		}
		// Resets the variable on each non-matching entry, so after the loop it is non-null only
		// when a match broke out of it.
		subProcess = null;
	}
	if (subProcess == null)
		return;
	// The batch is scaled by 100 for the sub-process's activities; batch 3 becomes 300. If any
	// activities are found, they are added and this node's outgoing transitions are skipped.
	List subList = subProcess.getNextHumenActivities(null, null, batch * 100);
	if (subList != null && subList.size() > 0) {
		list.addAll(subList);
		return;
	}
	List nextLink = getDownTransitions();
	if ((nextLink == null) || (nextLink.size() == 0)) {
		return;
	}
	// Same traversal as in BPMStatus: matching next nodes are collected with the unscaled batch,
	// and other nodes recurse with the same arguments.
	for (int index = 0; index < nextLink.size(); index++) {
		BPMTransition link = (BPMTransition) nextLink.get(index);
		BPMAbstractNode nextNode = link.getTo();

		if (nextNode.getBPMObjectType() == objectType) {
			NodeInfo node = new NodeInfo();
			node.id = nextNode.getId();
			node.name = nextNode.getName();
			node.desc = nextNode.getDesc();
			node.batch = batch;
			list.add(node);
		} else {
			nextNode.getNextNodes(objectType, list, batch, subProcessList);
		}
	}
  }
}
