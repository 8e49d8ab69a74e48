/*
 * Moves business data between a caller's input map, the case-wide data map and per-node data maps
 * stored on the case under each node's id. initMapData builds a map of fresh objects for a node's
 * data fields. InitCaseData and setCaseData fill those maps by passing input through setInputData,
 * which sends each "in" and "inout" parameter either to the node map or to the case map, writing
 * whole values or single attributes through setData. ReturnCaseData and ReturnItemData read
 * "return" parameters back out, preferring node values over case values. SaveItemData builds a
 * human activity's item map, and ClearBeforeSave trims the case map before saving.
 */
package net.brirozo.bpm.engine.execute;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.data.api.MultiSelectData;
import net.brirozo.bpm.data.api.SelectListData;
import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMParam;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMStatus;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.ObjectMethod;

/**
 * 
 * 该类用于对业务数据的管理.
 * 
 * 
 * 包含了对业务数据的初始化，数据复制到活动中，从活动取出数据，以及数据的检测
 * 
 * 
 */
public class DataManager 
{
	public static String _xml = ".xml";

	/**
	 * 
	 * 实例化案例数据
	 * 
	 * 先初始化案例的数据域，复制子案例相关信息，
	 * 再初始化状态节点的数据域并将输入数据复制进去
	 * 
	 * @param theCase
	 * @param process
	 * @param status
	 * @param dataMap
	 * @throws BPMException
	 */
	public static void InitCaseData(BPMCase theCase,BPMProcess process,BPMStatus status, Map dataMap) throws BPMException
	{
		// With no process nothing is initialized, and the case keeps whatever data map it already
		// had.
		if(process == null )
		{
			return;
		}
		
		//初始化案例数据域 并将传入dataMap中的子案例信息放置到当前案例的dataMap中
		theCase.setDataMap(initMapData(process));
		// Only these four bookkeeping keys are copied here; ExecuteSubProcess.onActivityReady puts
		// them into each child case's input map. Every other input value goes through setInputData
		// according to the status's parameters.
		if(dataMap != null)
		{
			Object object =dataMap.get("_parentCaseId");
			if(object!= null)
			{
				//将 父案例的Id 放置到案例的dataMap中
				theCase.getDataMap().put("_parentCaseId", object);
			}
			object =dataMap.get("_subCaseIndex");
			if(object!= null)
			{
				theCase.getDataMap().put("_subCaseIndex", object);
			}
			object =dataMap.get("_subCaseNumber");
			if(object!= null)
			{
				theCase.getDataMap().put("_subCaseNumber", object);
			}
			//应用ID
			object =dataMap.get("appName");
			if(object!= null)
			{
				theCase.getDataMap().put("appName", object);
			}
		}
		// Without a start status only process-level objects exist, and none of the caller's other
		// input values are applied.
		if(status == null)
			return;
		//初始化状态节点的数据DataMap 用节点ID作为标识
		theCase.setNodeDataMap(status.getId(), initMapData(status));
		//将参数中的dataMap中相应的数据复制到节点和案例的数据Map中
		setInputData(dataMap,theCase.getNodeDataMap(status.getId()),theCase.getDataMap(), status, process, false);
	}

	/**
	 * 为人工活动的in和inout参数生成保存项的数据Map
	 * 
	 * 
	 * @param humenActivity
	 * @param process
	 * @param caseDataMap
	 * @param itemDataMap
	 * @return Map
	 * @throws BPMException
	 */
	public static Map SaveItemData(BPMHumenActivity humenActivity,BPMProcess process,Map caseDataMap, Map itemDataMap) throws BPMException 
	{
		//保存项Map
		Map dataMap =null;
		//根据type获取in相关参数列表
		List inputs =humenActivity.getParamListByType("in");
		// dataMap stays null unless the activity has at least one in or inout parameter, so
		// callers can get null back.
		if(inputs != null)
		{
			for(int i=0;i<inputs.size();i++){
				BPMParam param = (BPMParam)inputs.get(i);
				if(dataMap ==null)
					dataMap =new HashMap();
				String dataFieldId =param.getDataFieldId();
				DataField datafield =humenActivity.getDatafieldById(dataFieldId,process);
				//单选类型
				if(datafield.getTypeId().equals("SingleSelect"))
				{
					// For single-select fields the previous value is taken from the item map first
					// and from the case map only if the item has none. A new SelectListData is
					// then built from that value, which may be null. Other field types get a fresh
					// createObject() value, so their old value is not carried over.
					SelectListData list = null;
					SelectListData oldValue=null;
					if(itemDataMap != null)
					{
						oldValue =(SelectListData)itemDataMap.get(dataFieldId);
					}
					if(caseDataMap != null && oldValue ==null)
					{
						oldValue =(SelectListData)caseDataMap.get(dataFieldId);
					}
					list =new SelectListData(oldValue);
					dataMap.put(dataFieldId, list);
				}
				//多选类型
				else if(datafield.getTypeId().equals("MultiSelect"))
				{
					MultiSelectData list = null;
					MultiSelectData oldValue=null;
					if(itemDataMap != null)
					{
						//获取每个item中 dataFieldId相关联的对象
						oldValue =(MultiSelectData)itemDataMap.get(dataFieldId);
					}
					if(caseDataMap != null && oldValue ==null)
					{
						oldValue =(MultiSelectData)caseDataMap.get(dataFieldId);
					}	
					list =new MultiSelectData(oldValue);
					dataMap.put(dataFieldId, list);
				}
				else
					//其他类型值
					dataMap.put(dataFieldId, datafield.createObject());
			}
		}
		//根据配置 获取 inout 所有属性列表
		List edits =humenActivity.getParamListByType("inout");
		// inout parameters are handled the same way. A field listed as both in and inout ends up
		// with the entry built here, because both loops use the same dataFieldId key.
		if(edits != null)
		{
			for(int i=0;i<edits.size();i++){
				BPMParam param = (BPMParam)edits.get(i);
				if(dataMap ==null)
					dataMap =new HashMap();
				String dataFieldId =param.getDataFieldId();
				DataField datafield =humenActivity.getDatafieldById(dataFieldId,process);
				if(datafield.getTypeId().equals("SingleSelect"))
				{
					SelectListData list = null;
					SelectListData oldValue=null;
					if(itemDataMap != null)
					{
						oldValue =(SelectListData)itemDataMap.get(dataFieldId);
					}
					if(caseDataMap != null && oldValue ==null)
					{
						oldValue =(SelectListData)caseDataMap.get(dataFieldId);
					}
					list =new SelectListData(oldValue);
					dataMap.put(dataFieldId, list);
				}
				else if(datafield.getTypeId().equals("MultiSelect"))
				{
					MultiSelectData list = null;
					MultiSelectData oldValue=null;
					if(itemDataMap != null)
					{
						oldValue =(MultiSelectData)itemDataMap.get(dataFieldId);
					}
					if(caseDataMap != null && oldValue ==null)
					{
						oldValue =(MultiSelectData)caseDataMap.get(dataFieldId);
					}
					list =new MultiSelectData(oldValue);
					dataMap.put(dataFieldId, list);
				}
				else
					dataMap.put(dataFieldId, datafield.createObject());
			}
			return dataMap;
		}
		return dataMap;
	}
	
	
	/**
	 * 
	 * 
	 * 重要函数 将sourceDataMap中相应的数据复制到targetDataMap中
	 * 
	 * 
	 * 
	 * 该方法是用于将指定的sourceDataMap中对应的值复制到targetDataMap中
	 * 节点中没有定义的数据域则复制到caseDataMap中
	 * 
	 * @param sourceDataMap 相应定义的数据Map
	 * @param targetDataMap
	 * @param caseDataMap
	 * @param node
	 * @param process 流程类
	 * @param isInputDataCanBeNull
	 * @throws BPMException
	 */
	private static void setInputData(Map sourceDataMap,Map targetDataMap,Map caseDataMap, BPMAbstractNode node, BPMAbstractNode process, boolean isInputDataCanBeNull) throws BPMException 
	{
		// A null source copies nothing and also skips the missing-data check.
		if(sourceDataMap == null)
			return;
		//需要输入的数据列表
		List needInputData=null;
		//获取 in 相关参数
		List inputs = node.getParamListByType("in");
		if(inputs != null)
		{
			// Missing required values do not throw at once. Every missing dataId is collected so
			// that one exception reports them all, and values found for other parameters have
			// already been written into the maps by then.
			for(int i=0;i<inputs.size();i++)
			{
				//获取第i个参数的值
				BPMParam param = (BPMParam)inputs.get(i);
				//获取数据ID
				String dataid =param.getDataId();
				// The value is looked up by dataId first. If that is absent and an attribute is
				// named, it is read from the object stored under the dataFieldId key. Example:
				// dataId "amount", dataFieldId "order", attrId "total"; the source has no "amount"
				// but has "order", so inputObject becomes order.total.
				Object inputObject=null;
				//从输入参数Map中对应的dataID获取相应的对象
				inputObject = sourceDataMap.get(dataid);
				//获取相应的数据域id 即dataFields中相应的数据域key
				String dataFieldId=param.getDataFieldId();
				//对象获取失败 且attrId不为空 则从数据域对象中取属性
				if(inputObject == null && param.getAttrId()!= null)
				{
					//获取数据域
					Object dataObject = sourceDataMap.get(dataFieldId);
					if(dataObject != null)
					{
						//获取相应的数据 即从参数中指定的DataObject中获取相应的属性
						inputObject =getData(dataObject,param.getAttrId());
					}
				}
				//如果没有符合条件的数据，并且参数又不能为空 并且  输入数据不能为空
				if(inputObject == null && !(param.getCanBeNull()) && !isInputDataCanBeNull)
				{
					//创建无数据ArrayList
					if(needInputData == null)
						needInputData =new ArrayList();
					//那么需要输入的数据即 DataID进list
					needInputData.add(dataid);
				}
				//如果process不为空 且节点中没有定义该数据域
				else if(process != null && (node.getDatafieldById(dataFieldId,null) == null))
				{
					//则将相应的数据放入案例级别的Map中
					setData(dataFieldId,param.getAttrId(),inputObject,caseDataMap,process);
				}
				else
				{
					// Fields the node defines itself, and every field when process is null, go
					// into the node's own map using the node's field definition. Otherwise the
					// case map is written using the process's definition.
					setData(dataFieldId,param.getAttrId(),inputObject,targetDataMap,node);
				}
			}
		}
		//根据参数 获取 inout 所有属性列表
		List edits = node.getParamListByType("inout");
		//对于inout参数列表 下面的过程同in参数过程一样 
		if(edits !=null)
		{
			// Same lookup, missing-value collection and routing as the in parameters above.
			for(int i=0;i<edits.size();i++){
				BPMParam param = (BPMParam)edits.get(i);
				String dataid =param.getDataId();
				Object inputObject=null;
				inputObject = sourceDataMap.get(dataid);
				String dataFieldId=param.getDataFieldId();
				
				if(inputObject == null && param.getAttrId()!= null)
				{
					Object dataObject = sourceDataMap.get(dataFieldId);
					if(dataObject != null)
					{
						inputObject =getData(dataObject,param.getAttrId());
					}
				}
				if(inputObject == null && !(param.getCanBeNull()) && !isInputDataCanBeNull)
				{
					if(needInputData == null)
						needInputData =new ArrayList();
					needInputData.add(dataid);
				}
				//如果节点中没有定义该数据域
				else if(process != null && (node.getDatafieldById(dataFieldId,null) == null))
				{
					//则将数据放入到案例级别的数据Map中
					setData(dataFieldId,param.getAttrId(),inputObject,caseDataMap,process);
				}
				else
				{
					setData(dataFieldId,param.getAttrId(),inputObject,targetDataMap,node);
				}
			}
		}
		//如果needInputData存在
		if(needInputData != null)
		{
			// The ids are listed in the order found, in parameters before inout parameters; two
			// missing values give an array of length 2.
			String[] needdataid =new String[needInputData.size()];
			for(int i=0;i<needInputData.size();i++){
				needdataid[i] =(String)needInputData.get(i);
			}
			//抛出异常 说明有必需的输入数据缺失
			throw new BPMException("NEED_INPUT_DATA",needdataid);
		}
	}
	
	/**
	 * 从数据对象中获取attrName代表的属性值
	 * @param dataObject  dataFiled对象
	 * @param attrName
	 * @return
	 */
	private static Object getData(Object dataObject,String attrName)
	{
		return ObjectMethod.getObjectAttr(dataObject, attrName);
	}
	
	/**
	 * 设置数据 将inputObject写入targetDataMap中dataFieldId对应的数据域
	 * @param dataFieldId 
	 * @param attrId
	 * @param inputObject
	 * @param targetDataMap
	 * @param node
	 */
	private static void setData(String dataFieldId,String attrId,Object inputObject,Map targetDataMap, BPMAbstractNode node) throws BPMException 
	{
		// A null target map is skipped silently.
		if(targetDataMap == null)
			return ;
		//获取到在targetDataMap中相应属性的对象
		Object oldObject =targetDataMap.get(dataFieldId);
		//在node的datafields中根据ID获取相应的数据域datafield
		DataField datafield =node.getDatafieldById(dataFieldId,null);
		//不针对属性
		if(attrId==null || attrId.equals(""))
		{
			//设置数据域的值
			targetDataMap.put(dataFieldId,datafield.setValue(oldObject, inputObject));
		}
		else
		{
			// Setting one attribute needs an existing object, so one is created with createObject
			// and stored under the field id first; the attribute is then set on that stored
			// object.
			if(oldObject ==null)
			{
				oldObject =datafield.createObject();
				targetDataMap.put(dataFieldId, oldObject);
			}
			// Any reflection failure is printed and turned into SYSTEM_ERROR; the successful path
			// returns before that throw is reached.
			try {
				datafield.getMetadata().setAttrValue(datafield.getAttrMetaData(attrId), oldObject, inputObject);
				return ;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			throw new BPMException("SYSTEM_ERROR");
		}
	}
	/**
	 * 为节点的每个数据域创建初始对象
	 * @param node 当在案例初始化时 传入的值是process，在运行case流转到活动时 为node值
	 * @return
	 * @throws BPMException
	 */
	public static Map initMapData(BPMAbstractNode node) throws BPMException
	{
		// Returns null when the node has no fields and also when every createObject returns null.
		// A field whose object is null is left out of the map rather than mapped to null. Keys
		// come from datafield.getId(), not from the datafields map's own keys.
		if(node != null && node.getDatafields() != null)
		{
			Map dataMap =null;
			//获取案例 子流程 或者 活动的数据域列表
			Iterator iter =node.getDatafields().values().iterator();
			while(iter.hasNext())
			{
				//获取数据域
				DataField datafield =(DataField)iter.next();
				//每个数据域datafield创建实例对象
				Object newData =datafield.createObject();
				if(newData != null)
				{
					if(dataMap ==null)
						//当有值被创建 dataMap
						dataMap =new HashMap();
					//属性ID  实例对象
					dataMap.put(datafield.getId(), newData);
				}
			}
			return dataMap;
		}
		return null;
	}
	/**
	 * 
	 * 保存案例数据的过程中过滤掉无用的数据 即新Map中的值为 key为能够在datafields中找到的 value包含非空对象
	 * 
	 * @param theCase
	 * @param process
	 * @return Map
	 */
	public static Map ClearBeforeSave(BPMCase theCase,BPMProcess process)
	{
		//返回旧的Map对象
		Map oldMap =theCase.getDataMap();
		//新建一个对象Map
		Map newMap =new HashMap();
		//从process中获取数据域
		Map datafields =process.getDatafields();
		// The case's map is replaced by one holding only process field ids with non-null values,
		// and the unfiltered old map is returned. Example: old map {a:1, b:null, appName:"x"} with
		// fields a and b gives {a:1}; bookkeeping keys such as appName are dropped unless declared
		// as fields.
		if(datafields != null)
		{
			Iterator iter =datafields.values().iterator();
			while(iter.hasNext())
			{
				DataField datafield =(DataField)iter.next();
				//如果oldMap 中包含数据域id的key 且value非空
				Object data=oldMap.get(datafield.getId());
				if(data != null)
				{
					newMap.put(datafield.getId(), data);
				}
			}
			theCase.setDataMap(newMap);
			return oldMap;
		}
		//如果process中的数据域为空 直接将原dataMap返回
		return oldMap;
	}
	
	/**
	 * 
	 * 由指定的节点 取得输出的数据对象 同时检查是否完整
	 * 
	 * @param theCase
	 * @param node 节点对象
	 * @param dataMap
	 * @throws BPMException
	 */
	public static void ReturnCaseData(BPMCase theCase,BPMAbstractNode node,Map dataMap) throws BPMException
	{
		// Output goes into the caller's dataMap; a null dataMap or node returns nothing.
		if(dataMap ==null || node == null)
			return;
		//从案例中获取数据集
		Map caseDataMap =theCase.getDataMap();
		//根据节点的ID值 获取节点下的数据map
		Map nodeDataMap =theCase.getNodeDataMap(node.getId());
		ReturnItemData(node,caseDataMap,nodeDataMap,dataMap);
	}
	
	/**
	 * 将节点return参数对应的数据放入dataMap中
	 * @param node
	 * @param caseDataMap
	 * @param nodeDataMap
	 * @param dataMap
	 * @throws BPMException
	 */
	public static void ReturnItemData(BPMAbstractNode node,Map caseDataMap,Map nodeDataMap,Map dataMap) throws BPMException
	{
		//先获取return参数列表
		List list =node.getParamListByType("return");
		// The loop runs at most twice: once for return parameters, then for start and status nodes
		// once more for inout parameters. inoutDone prevents a third pass.
		boolean inoutDone =false;
		//依次处理return参数 以及类型8或9节点的inout参数
		while(list!=null){
			for(int i=0;i<list.size();i++)
			{
				// A field found in neither the node map nor the case map throws NEED_OUTPUT_DATA
				// immediately unless the parameter allows null. Entries already put into dataMap
				// remain there.
				BPMParam param = (BPMParam)list.get(i);
				Object dataObject=null;
				if(nodeDataMap != null)
				{
					dataObject = nodeDataMap.get(param.getDataFieldId());
				}
				//如果节点中对应参数对象为空 则从案例中用同样的key获取相应的value
				if(caseDataMap !=null && (dataObject == null))
					dataObject = caseDataMap.get(param.getDataFieldId());
				//能找到相应的参数
				if(dataObject != null)
				{
					//属性字段为空
					if(param.getAttrId() ==null)
					{
						//将值放入到map中
						dataMap.put(param.getDataFieldId(), dataObject);
					}
					else
					{
						// Attribute values are keyed by dataId, while whole values are keyed by
						// dataFieldId. Example: dataFieldId "order", attrId "total", dataId
						// "amount" gives dataMap["amount"] = order.total.
						dataMap.put(param.getDataId(), ObjectMethod.getObjectAttr(dataObject, param.getAttrId()));
					}
				}
				else
				{
					//参数不允许为空
					if(!param.isCanBeNull())
					{
						//抛出输出数据缺失异常
						throw new BPMException("NEED_OUTPUT_DATA",new Object[] {param.getDataFieldId()});
					}
				}
			}
			//list重置为空
			list =null;
			//如果节点类型为8或9 则继续处理inout参数
			if(!inoutDone && (node.getBPMObjectType() == ObjectName.BPMStart ||
				node.getBPMObjectType() == ObjectName.BPMStatus))
			{
				list =node.getParamListByType("inout");
				inoutDone =true;
			}
		}
	}
	/**
	 * 设置案例数据
	 * @param theCase
	 * @param process
	 * @param node
	 * @param dataMap
	 * @param isInputDataCanBeNull
	 * @throws BPMException
	 */
	public static void setCaseData(BPMCase theCase,BPMProcess process,BPMAbstractNode node, Map dataMap,boolean isInputDataCanBeNull) throws BPMException 
	{
		Map nodeDataMap=null;
		//如果存在节点 那么从案例中获取这个节点的DataMap
		if(node !=null)
		{
			// A node map already on the case is reused, so values set earlier survive. Only a
			// missing one is built fresh and stored back under the node id.
			nodeDataMap =theCase.getNodeDataMap(node.getId());
			//如果节点内数据对象没有初始化 则进行初始化
			if(nodeDataMap ==null)
				nodeDataMap =initMapData(node);
			if(nodeDataMap != null)
				//在案例中设置值
				theCase.setNodeDataMap(node.getId(), nodeDataMap);
		}
		//将dataMap中的数据放到节点内的nodedataMap和案例级别的dataMap中
		setInputData(dataMap,nodeDataMap,theCase.getDataMap(),node,process ,isInputDataCanBeNull);
	}
	
	/**
	 * 
	 * 活动级别处理数据 把到达活动的数据保存到任务项中
	 * @param targetData 一般为任务项map
	 * @param sourceData   活动数据map或案例数据map
	 * @param node 活动对象
	 * @param process 流程
	 * @param isInputDataCanBeNull
	 * @throws BPMException
	 */
	public static void setItemData(Map targetData,Map sourceData,BPMAbstractNode node,BPMProcess process, boolean isInputDataCanBeNull) throws BPMException 
	{
		// The item map is passed as both the node target and the case target, so every value lands
		// in it. The routing only decides whether the node's or the process's field definition is
		// used to set the value.
		setInputData(sourceData,targetData,targetData,node,process,isInputDataCanBeNull);
	}

}
