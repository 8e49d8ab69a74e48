/*
 * Models a status node in a process definition. It reads and writes a sortIndex attribute on top
 * of the base node XML and reports XOR for both join and split. createStatus copies sortIndex, id,
 * name and desc into a new Status. The two form-data builders split the node's params: params not
 * of type "return" feed the input form data, and "return" params feed the output form data. Each
 * result is stored back on the node. getNextNodes walks outgoing transitions depth-first and
 * collects nodes of the requested type.
 */
package net.brirozo.bpm.definition;

import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.NodeInfo;
import net.brirozo.bpm.engine.wapi.Status;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class BPMStatus
  extends BPMAbstractNode
{
  static Log log = LogFactory.getLog(BPMStatus.class);
  static final long serialVersionUID = 1L;

  public BPMStatus(String id, String name){
	super(id,name);
  }

  public void fromXML(Element node){
	super.fromXML(node);
	Map<String,String> nodeAttributeMap = Utils.getNodeAttributes(node);
	// A missing or empty sortIndex gives 0, not the field's initial 1. A non-numeric value such as
	// "x" makes Integer.valueOf throw NumberFormatException. "3" gives 3.
	String sortIndexValue = nodeAttributeMap.get("sortIndex");
	if((sortIndexValue!=null)&&(!sortIndexValue.equals("")))
		sortIndex = Integer.valueOf(sortIndexValue).intValue();
	else
		sortIndex=0;
  }
  public void toXML(StringXMLElement retRoot){
	super.toXML(retRoot);
	// Writes the current value, so a node read without the attribute is written back with "0".
	retRoot.addAttribute("sortIndex",String.valueOf(sortIndex));
  }
  public int getJoinMode(){
	return JOINMODE_XOR;
  }
  public int getSplitMode(){
	return SPLITMODE_XOR;
  }

   public int getBPMObjectType(){
	return ObjectName.BPMStatus;
  }

  public Status createStatus(){
	Status status = new Status();
	status.setSortIndex(sortIndex);
	status.id=getId();
	status.name=getName();
	status.desc=getDesc();
	return status;
  }
  public BPMFormdatas createFormDatas(BPMProcess process)throws BPMException{
	BPMFormdatas datas=super.createFormDatas(process);
	datas.setReturnPageTemplate(getReturnPageTemplate());
	datas.setStartPageTemplate(getStartPageTemplate());
	// Takes every param whose type is not "return". createReturnFormDatas takes exactly the
	// complementary set, so each param goes to only one side.
	List list = this.getParamListWithoutType("return");
	BPMFormdatas.createFormDatas(datas,this,list,process);
	this.setInputFormdatas(datas);
	return datas;
  }
  public BPMFormdatas createReturnFormDatas(BPMProcess process)throws BPMException{
	BPMFormdatas datas =super.createReturnFormDatas(process);
	datas.setReturnPageTemplate(getReturnPageTemplate());
	List list = this.getParamListByType("return");
	BPMFormdatas.createFormDatas(datas,this,list,process);
	this.setOutputFormdatas(datas);
	return datas;
  }
   /*
    状态排序列
  */
  public int getSortIndex() {
	return sortIndex;
  }
  public void setSortIndex(int i){
	sortIndex=i;
  }

  public String getReturnPageTemplate(){
	return "";
  }
  public String getStartPageTemplate(){
	return "";
  }

  /**
   * The initial 1 only survives on nodes that never pass through fromXML.
   */
  private int sortIndex=1;
 
  /**
   * Each matching next node is added as a NodeInfo stamped with the caller's batch. A non-matching
   * node delegates to its own getNextNodes, so the search continues through it. For example,
   * Status to X (other type) to A (wanted type) adds A.
   */
  public void getNextNodes(int objectType,List list,int batch,List subProcessList){
	List nextLink = getDownTransitions();
	if((nextLink == null)||(nextLink.size()==0)){
		return;
	}
	for(int index=0;index < nextLink.size(); index++ ){
		BPMTransition link = (BPMTransition)nextLink.get(index);
		BPMAbstractNode nextNode=link.getTo();
		
		if(nextNode.getBPMObjectType()==objectType){
		  NodeInfo node = new NodeInfo();
		  node.id=nextNode.getId();
		  node.name=nextNode.getName();
		  node.desc=nextNode.getDesc();
		  node.batch=batch;
		  list.add(node);
		}else{
		  nextNode.getNextNodes(objectType, list,batch,subProcessList);
		}
    }
  }
}
