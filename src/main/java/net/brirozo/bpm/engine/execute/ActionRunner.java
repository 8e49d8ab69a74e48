/*
 * Runs Java snippets attached to a process definition. Each non-empty policy action, constant
 * actor, conditional transition, variable timer, variable sub-case count, and message handler or
 * condition becomes a static method of one generated class per process. That class is compiled
 * with javac at runtime and loaded by name. Run, RunCase, RunItem and RunMessage build a map of
 * system values plus node and case data, invoke the cached Method by reflection, and write the
 * returned data back into the case. The getXxxValue methods invoke expression methods the same way
 * and return their result. Stored method names are only set while buildProcessClass generates
 * source, so every getMethod lookup builds the class on first use and then caches the Method on
 * the definition object.
 */
package net.brirozo.bpm.engine.execute;

import com.sun.tools.javac.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.action.ActionManager;
import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMEventActivity;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMPolicies;
import net.brirozo.bpm.definition.BPMPolicy;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMStatus;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.definition.BPMTimeActivity;
import net.brirozo.bpm.definition.BPMTransition;
import net.brirozo.bpm.definition.MessageNode;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.definition.dataobject.CustomDataField;
import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.definition.dataobject.DataTypeManager;
import net.brirozo.bpm.engine.event.Event;
import net.brirozo.bpm.engine.event.EventListenerManager;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.message.MessageDataMeta;
import net.brirozo.bpm.engine.message.MessageMeta;
import net.brirozo.bpm.engine.message.MessageMetaManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.engine.wapi.WorkItem;
import net.brirozo.bpm.event.BPMEvent;
import net.brirozo.bpm.event.RunEvent;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionRunner {
	/**父工作流实例ID*/
	public static final String SYSDATA_PARENTCASEID = "_parentCaseId";
	/**子流程index*/
	public static final String SYSDATA_SUBCASEINDEX = "_subCaseIndex";
	/**子流程的总数*/
	public static final String SYSDATA_SUBCASENUMBER = "_subCaseNumber";
	/**
	 * These keys name the system values placed in the map given to generated methods. The
	 * generated method header reads _event, _process, _context, _node, _workitem, _domain and the
	 * three sub-case keys by these literal strings, so changing a value here needs the same change
	 * in createMethod and createMessageMethod.
	 */
	public static final String SYSDATA_PROCESS = "_process";
	public static final String SYSDATA_CONTEXT="_context";
	public static final String SYSDATA_DOMAIN="_domain";
	public static final String SYSDATA_PROCESS_CASENAME="_process.caseName";
	public static final String SYSDATA_NODE="_node";
	public static final String SYSDATA_WORKITEM="_workitem";
	public static final String SYSDATA_EVENT="_event";
	public static final String SYSDATA_EXTEND_DATA="_extendData";
	public static final String SYSDATA_CASE="_case";
	public static final String SYSDATA_APPNAME="appName";
	
	/**
	 * Compile errors and reflection failures are logged at info level. Whether debug is enabled
	 * also decides whether compileClass keeps the generated source file.
	 */
	private static Log log = LogFactory.getLog("net.brirozo.ActionRunner");
	/**
	 * 当node为null时表示case级的事件
	 * @param domain
	 * @param context
	 * @param EventId
	 * @param process
	 * @param theCase
	 * @param node
	 * 
	 */
	public static void Run(String domain,Map context,int EventId,BPMProcess process,BPMCase theCase,BPMAbstractNode node)throws BPMException{
		// Passes no status id and no next link id. A null node makes the process-level policies
		// apply instead of the node's own.
		ActionRunner.Run(domain,context,EventId,process,theCase,node,null,null);
	}
	/**
	 * 流程级事件
	 * @param domain
	 * @param context
	 * @param EventId
	 * @param process
	 * @param theCase
	 */
	public static void RunCase(String domain,Map context,int EventId,BPMProcess process,BPMCase theCase)throws BPMException{
		// The node is always null here, so the policy comes from process.getPolicies().
		ActionRunner.Run(domain,context,EventId,process,theCase,null,null,null);
	}
	/**
	 * items级事件
	 * @param EventId
	 * @param context
	 * @param process
	 * @param theCase
	 * @param activity
	 * @param itemDataMap
	 * @param workitem
	 * @param number
	 * @throws BPMException
	 */
	public static void RunItem(int EventId,Map context,BPMProcess process,BPMCase theCase,
			BPMHumenActivity activity,Map itemDataMap
			,WorkItem workitem,int number,boolean isInputDataCanBeNull,String nextLinkId)throws BPMException{
		// isSendMessage defaults to true and is handed to listeners through the system map.
		ActionRunner.RunItem(EventId, context, process, theCase, activity, itemDataMap, workitem, number,isInputDataCanBeNull, nextLinkId, true);

	}
	public static void RunItem(int EventId,Map context,BPMProcess process,BPMCase theCase,
			BPMHumenActivity activity,Map itemDataMap
			,WorkItem workitem,int number,boolean isInputDataCanBeNull,String nextLinkId,Boolean isSendMessage)throws BPMException{
		// Passes no extend data, so the _extendData key is left out of the system map.
		ActionRunner.RunItem(EventId, context, process, theCase, activity, itemDataMap, workitem, number,isInputDataCanBeNull, nextLinkId, isSendMessage,null);

	}
	public static void RunItem(int EventId,Map context,BPMProcess process,BPMCase theCase,
			BPMHumenActivity activity,Map itemDataMap
			,WorkItem workitem,int number,boolean isInputDataCanBeNull,String nextLinkId,Boolean isSendMessage,Object extendData)throws BPMException{
		// Without an activity or a process there is no policy to look up, so the call returns
		// without notifying listeners.
		if(activity == null || process == null) return;
		Object targetObject = process.getActionClassObject();
		
		// When no case is given it is loaded from the engine of the workitem's domain. workitem
		// must therefore be non-null; it is also dereferenced for the domain entry just below.
		if(theCase==null){
			theCase=getCase(workitem.getEngineDomain(),workitem.getCaseId());
		}

		Map sysDataMap = new HashMap();
		sysDataMap.put(SYSDATA_PROCESS,theCase.createCaseInfo());
		sysDataMap.put(SYSDATA_CONTEXT,context);
		sysDataMap.put(SYSDATA_NODE,theCase.createNodeInfo(activity));
		sysDataMap.put(SYSDATA_DOMAIN,workitem.getEngineDomain());
		sysDataMap.put(SYSDATA_WORKITEM,workitem);
		sysDataMap.put(SYSDATA_CASE, theCase);
		// real_process, real_activity and isSendMessage get no local variable in the generated
		// header. Only listeners, or code reading the map directly, see them.
		sysDataMap.put("real_process", process);
		sysDataMap.put("real_activity", activity);
		sysDataMap.put("isSendMessage", isSendMessage);
		if (extendData != null) {
			sysDataMap.put(SYSDATA_EXTEND_DATA, extendData);
		}
		// Copies the parent case id, sub-case index and sub-case count from the case's own data,
		// so values are null for a case that is not a sub-case.
		setSubCaseSysData(sysDataMap,theCase); 

		RunEvent runEvent = BPMEvent.createRunEvent(EventId,null,theCase,activity,workitem,nextLinkId);
		if(runEvent!=null){
			sysDataMap.put(SYSDATA_EVENT, runEvent);
		}
		// Listeners are notified before the policy is looked up, so they fire even when the
		// activity has no action for this event. runEvent may be null and is passed along anyway.
		EventListenerManager.onEvent(runEvent,sysDataMap);
		BPMPolicy policy = ActionRunner.getPolicy(EventId,activity.getPolicies());
		String action = ActionRunner.getAction(policy);
		if(action == null)return;
		
		// On first use this may compile the whole process class, which is also what assigns the
		// policy its method name.
		Method actionMethod = ActionRunner.getMethod(process, policy);
		if(actionMethod == null){
			throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.CheckAction",process.getId() )});
		}
		try{
			//设置Case数据.
			if(EventId !=Event.WORKITEM_ADDED && EventId !=Event.WORKITEM_ASSIGNED){
				DataManager.setCaseData(theCase,process, activity,itemDataMap,isInputDataCanBeNull);//进行数据转换.
			}
			// The node data map is taken from the case as is and may be null. Unlike Run, no
			// initial map is created here, so the action then sees only system and case data.
			ActionRunner.RunAction(action, theCase.getDataMap(),theCase.getNodeDataMap(activity.getId()), sysDataMap, actionMethod, targetObject,theCase);
		}catch(BPMException pe){
			// policy is non-null here because a null policy yields a null action and an early
			// return. With errorOut set, any failure of the action is swallowed.
			if(policy.isErrorOut()) return;
			throw pe;
		}catch(Exception e){
			if(policy.isErrorOut()) return;
			throw new BPMException("ACTION_ERROR",new Object[]{e.getMessage()});
		}catch (Throwable e) {
			if(policy.isErrorOut()) return;
			throw new BPMException("ACTION_ERROR",new Object[]{e.getMessage()});
		}
	}
	
	/**
	 * Runs no user action. It only tells listeners that a cycle ended, passing the case and the
	 * isEnd flag in a map of their own.
	 */
	public static void RunCycEnd(int EventId,Boolean isEnd,BPMCase theCase)throws BPMException{
		RunEvent runEvent = BPMEvent.createRunEvent(EventId,null,null,null,true,true);
		Map isEndMap = new HashMap();
		isEndMap.put(SYSDATA_CASE, theCase);
		isEndMap.put("isEnd", isEnd);
		EventListenerManager.onEvent(runEvent,isEndMap);
	}
	
	/**
	 * Without policies there is no action, so callers return early.
	 */
	private static BPMPolicy getPolicy(int EventId,BPMPolicies policies){
		if(policies == null)return null;
		
		return policies.getPoliciesByEventId(EventId);
	}
	
	/**
	 * An empty action string counts as no action, matching createActionMethods, which generates no
	 * method for it. getMethod is therefore never asked for a name that was never assigned.
	 */
	private  static String getAction(BPMPolicy policy){
		if(policy == null)return null;
		String action = policy.getAction();
		if(action == null || action.equals(""))return null;
		return action;
	}
	/**
	 * 
	 * @param domain
	 * @param context
	 * @param EventId
	 * @param process
	 * @param theCase
	 * @param node
	 * @param statusId
	 * @throws BPMException
	 */
	public static void Run(String domain,Map context,int EventId,BPMProcess process,BPMCase theCase,BPMAbstractNode node, String statusId,String nextLinkId)throws BPMException{
		BPMPolicy policy = null;
		
		// A null node selects the process-wide policies, so the same method serves case-level and
		// node-level events.
		if(node == null)
			policy =getPolicy(EventId,process.getPolicies());
		else
			policy =getPolicy(EventId,node.getPolicies());
		String action = ActionRunner.getAction(policy);		
		if(action == null)return;

		// The method is resolved before any system data is built, so a missing method fails
		// without touching the case.
		Method actionMethod = ActionRunner.getMethod(process, policy);
		if(actionMethod == null){
			throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.CheckAction",process.getId() )});
		}
		Object targetObject = process.getActionClassObject();
		Map sysDataMap = new HashMap();
		sysDataMap.put(SYSDATA_PROCESS, theCase.createCaseInfo());
		sysDataMap.put(SYSDATA_CONTEXT,context);
		sysDataMap.put(SYSDATA_DOMAIN, domain);
		
		// Case-level events carry no _node entry, so the generated _node local is null for them.
		if(node != null)
			sysDataMap.put(SYSDATA_NODE, theCase.createNodeInfo(node));
		
		setSubCaseSysData(sysDataMap,theCase);
		RunEvent runEvent = BPMEvent.createRunEvent(EventId,process, theCase,node, statusId,nextLinkId);
		if(runEvent!=null){
			sysDataMap.put(SYSDATA_EVENT, runEvent);
		}
		
		// A node that has no data map in the case yet gets one from DataManager.initMapData and
		// stores it in the case. Values the action writes for node fields then persist in the
		// case.
		Map nodeDataMap = null;
		if(node !=null){
			nodeDataMap = theCase.getNodeDataMap(node.getId());
			if(nodeDataMap == null){
				nodeDataMap = DataManager.initMapData(node);
				if(nodeDataMap!=null)
					theCase.setNodeDataMap(node.getId(), nodeDataMap);
			}
		}
		try{
			// Case data is the case's live map, so values written back by RunAction change the
			// case directly.
			ActionRunner.RunAction(action, theCase.getDataMap(),nodeDataMap, sysDataMap, actionMethod, targetObject,theCase);
		}catch(BPMException pe){
			if(policy.isErrorOut()) return;
			throw pe;
		}catch(Exception e){
			if(policy.isErrorOut()) return;
			throw new BPMException("ACTION_ERROR",new Object[]{e.getMessage()});
		}catch (Throwable e) {
			if(policy.isErrorOut()) return;
			throw new BPMException("ACTION_ERROR",new Object[]{e.getMessage()});
		}
	}
	
	/**
	 * Null map or case is ignored. Missing keys are copied as null, and the generated header then
	 * falls back to 0 for them.
	 */
	private static void setSubCaseSysData(Map dataMap,BPMCase theCase){
		if(dataMap!=null&&theCase!=null){
			dataMap.put(SYSDATA_PARENTCASEID,
					theCase.getDataMap().get(SYSDATA_PARENTCASEID));
			dataMap.put(SYSDATA_SUBCASEINDEX,
					theCase.getDataMap().get(SYSDATA_SUBCASEINDEX));
			dataMap.put(SYSDATA_SUBCASENUMBER,
					theCase.getDataMap().get(SYSDATA_SUBCASENUMBER));
		}
	}
	
	/**
	 * Runs a message node's handler with the message data in place of node data. Handler failures
	 * are never suppressed, since there is no policy with errorOut here.
	 */
	public static void RunMessage(String domain,Map context,
			BPMProcess process,BPMCase theCase,MessageNode node,
			Map messageDataMap)throws BPMException{
		Method actionMethod = ActionRunner.getMessageHandlyMethod(process, node);
		// No handler method means the message carries no handler code, which is not an error.
		if(actionMethod == null)
			return;
		Object targetObject = process.getActionClassObject();
		Map sysDataMap = new HashMap();
		sysDataMap.put(SYSDATA_PROCESS, theCase.createCaseInfo());
		sysDataMap.put(SYSDATA_CONTEXT,context);
		sysDataMap.put(SYSDATA_DOMAIN, domain);
		setSubCaseSysData(sysDataMap,theCase); 
		try{
			// Passing messageDataMap as the node map gives message fields precedence over case
			// fields of the same id. Values written back for keys already in that map return to it
			// rather than to the case.
			ActionRunner.RunAction(node.getHandly(), theCase.getDataMap(),messageDataMap, sysDataMap, actionMethod, targetObject,theCase);
		}catch(BPMException pe){
			throw pe;
		}catch(Exception e){
			throw new BPMException("ACTION_ERROR",new Object[]{e.getMessage()});
		}catch (Throwable e) {
			throw new BPMException("ACTION_ERROR",new Object[]{e.getMessage()});
		} 			
	}

	/**
	 * 获取执行方法对象.
	 * @param process
	 * @param policy
	 * @return
	 * @throws BPMException
	 */
	private synchronized static Method getMethod(BPMProcess process, BPMPolicy policy) throws BPMException
	{
		// The Method cached on the policy is reused. Otherwise the action class is built on
		// demand; building it generates every method of the process and records each generated
		// name on its definition object, which is why getActionMethodName is read only afterwards.
		Method method = policy.getActionMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		// buildProcessClass throws rather than returning null on failure, so this check only
		// covers a class that is otherwise absent.
		if(actionClass == null)return null;
		try {
			// Generated methods are public static and take a single Map, so that is the only
			// signature looked up.
			method = actionClass.getMethod(policy.getActionMethodName(),new Class[]{Map.class});
			policy.setActionMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private synchronized static Method getMethod(BPMProcess process, BPMHumenActivity humenActivity) throws BPMException
	{
		// Same lazy build-and-cache scheme, keyed on the activity's task-count method.
		Method method = humenActivity.getTaskVarMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		if(actionClass == null)return null;
		try {
			method = actionClass.getMethod(humenActivity.getTaskVarMethodName(),new Class[]{Map.class});
			humenActivity.setTaskVarMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private synchronized static Method getMethod(BPMProcess process, BPMSubProcess subProcess) throws BPMException
	{
		// Same scheme for the sub-process node's variable instance count.
		Method method = subProcess.getSubCaseNumMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		if(actionClass == null)return null;
		try {
			method = actionClass.getMethod(subProcess.getSubCaseNumMethodName(),new Class[]{Map.class});
			subProcess.setSubCaseNumMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 获取执行方法对象.
	 * @param process
	 * @param activity
	 * @return
	 * @throws BPMException
	 */
	private synchronized static Method getMethod(BPMProcess process, BPMTimeActivity activity) throws BPMException
	{
		// Same scheme for a timer activity whose time comes from a variable expression.
		Method method = activity.getTimerVarMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		if(actionClass == null)return null;
		try {
			method = actionClass.getMethod(activity.getTimerVarMethodName(),new Class[]{Map.class});
			activity.setTimerVarMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private synchronized static Method getMethod(BPMProcess process, BPMTransition trans) throws BPMException
	{
		// Same scheme for the boolean condition method of a transition leaving a conditional
		// router.
		Method method = trans.getMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		if(actionClass == null)return null;
		try {
			method = actionClass.getMethod(trans.getMethodName(),new Class[]{Map.class});
			trans.setMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取执行方法对象.
	 * @param process
	 * @param messageNode
	 * @return
	 * @throws BPMException
	 */
	private static Method getConditionMethod(BPMProcess process, MessageNode messageNode) throws BPMException
	{
		// Same scheme for the boolean condition of a message node, without the class-level lock
		// the other lookups take.
		Method method = messageNode.getConditionMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		if(actionClass == null)return null;
		try {
			method = actionClass.getMethod(messageNode.getConditionMethodName(),new Class[]{Map.class});
			messageNode.setConditionMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static Method getMessageHandlyMethod(BPMProcess process, MessageNode messageNode) throws BPMException
	{
		// Same scheme for the message node's handler method.
		Method method = messageNode.getHandlyMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		if(actionClass == null)return null;
		try {
			String methodName = messageNode.getHandlyMethodName();
			// An empty handler name returns null before lookup, which RunMessage treats as nothing
			// to run.
			if(methodName == null||methodName.equals("")) return null;
			method = actionClass.getMethod(methodName,new Class[]{Map.class});
			messageNode.setHandlyMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}

	private synchronized static Method getMethod(BPMProcess process, BPMActor actor) throws BPMException
	{
		// Same scheme for a constant actor, whose generated method returns the actor expression as
		// a String.
		Method method = actor.getActorMethod();
		if(method != null) return method;
		Class actionClass = process.getActionClass();
		if(actionClass == null){
			actionClass = buildProcessClass(process,false);
			process.setActionClass(actionClass);
		}
		if(actionClass == null)return null;
		try {
			method = actionClass.getMethod(actor.getActorMethodName(),new Class[]{Map.class});
			actor.setActorMethod(method);
			return method;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 执行方法
	 * @param action
	 * @param caseDataMap
	 * @param sysDataMap
	 * @param actionMethod
	 * @param targetObject
	 * @param theCase
	 * @return
	 * @throws BPMException
	 */
	public static Object RunAction(String action,Map caseDataMap,Map nodeDataMap,Map sysDataMap,Method actionMethod,Object targetObject, BPMCase theCase) throws BPMException
	{
		// A null method yields null without touching any data.
		if(actionMethod == null) return null;
		Map dataMap = null,inputMap;
		inputMap = new HashMap();
		// System values go in first. Node and case fields of the same name then overwrite them in
		// the input map.
		setData(inputMap,sysDataMap);//设置系统预定义数据.
		dataMap=new HashMap();
		if(nodeDataMap!=null){
			// Node fields are added first and recorded in dataMap. Case fields are then added only
			// for ids not already recorded with a non-null value. A node field x=5 therefore hides
			// a case field x=9, while case field y is added alongside it.
			setData(inputMap,nodeDataMap,dataMap);//设置节点级变量
		}
		if(caseDataMap!=null)
		setData(inputMap,caseDataMap,dataMap);//设置用户上下文数据.
		try {
			// The generated methods are static, so the first argument is ignored by reflection.
			// The Map methods return the same Brirozo_inputMap after putting every data local back
			// into it.
			inputMap = (Map)actionMethod.invoke(inputMap, inputMap);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			log.info(e.getMessage());
			throw new BPMException("SYSTEM_ERROR");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			log.info(e.getMessage());
			throw new BPMException("SYSTEM_ERROR");
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
			log.info(e.getCause());
			throw new BPMException("ACTION_ERROR",new Object[]{e.getCause()});
		}
		
		// Only ids passed in as node or case data are written back. A key present in the node map
		// goes there, and every other key goes to the case map, including node-only ids when no
		// node map was given.
		Iterator keys = dataMap.keySet().iterator();
		while(keys.hasNext()){
			String dataid = (String)keys.next();
			Object outObject = inputMap.get(dataid);
			if(nodeDataMap!=null&&nodeDataMap.containsKey(dataid)){
				nodeDataMap.put(dataid,outObject);
			}else{
				caseDataMap.put(dataid, outObject);
			}
		}
		// Generated Map methods always put _process.caseName before returning, so the case name
		// follows whatever the snippet assigned to _process.caseName.
		theCase.setName((String)inputMap.get("_process.caseName"));
		// The result is always null; the effects are the writes into the node map, the case map
		// and the case name.
		return null;
	}
	/**
	 * 设置数据.
	 * @param map
	 * @param dataMap
	 */
	private static void setData(Map map,Map dataMap)
	{
		// Copies every entry unconditionally and ignores a null source; used only for system data,
		// which must be allowed to be overwritten by data fields.
		if(dataMap == null)return;
		Iterator keys = dataMap.keySet().iterator();
		while(keys.hasNext()){
			String dataid = (String)keys.next();
			map.put(dataid,dataMap.get(dataid));
		}
	}
	
	private static void setData(Map map,Map casedataMap,Map dataMap){

		if(casedataMap == null)return;
		Iterator keys = casedataMap.keySet().iterator();
		while(keys.hasNext()){
			String dataid = (String)keys.next();
			// The first non-null value recorded for an id wins, which is how earlier sources take
			// precedence over later ones. A recorded null does not block a later value.
			if(dataMap.get(dataid)==null){
				map.put(dataid,casedataMap.get(dataid));
				dataMap.put(dataid, casedataMap.get(dataid));
			}
		}
	}

	/**
	 * 获取变量对应的值.
	 * @param domain
	 * @param theCase
	 * @param node
	 * @param method
	 * @return
	 */
	public static Object getVarValue(String domain,BPMCase theCase,BPMAbstractNode node, Method method)
	{
		// Evaluates an expression method with node and case data only.
		return getVarValue(domain, theCase, node, method, null);
	}
	
	public static Object getVarValue(String domain,BPMCase theCase,BPMAbstractNode node, Method method, Map otherDataMap)
	{
		try {
			// The input map has no context, event or workitem, so those generated locals are null.
			// The sub-case locals default to 0.
			Map inputMap = new HashMap();
			Map dataMap = new HashMap();
			if(theCase!=null){
				inputMap.put(SYSDATA_PROCESS, theCase.createCaseInfo());
				if(node!=null)
					inputMap.put(SYSDATA_NODE, theCase.createNodeInfo(node));
			}
			inputMap.put(SYSDATA_DOMAIN, domain);
			Map nodeDataMap = null;
			if(node!=null&&theCase!=null)
				nodeDataMap=theCase.getNodeDataMap(node.getId());
			// Extra data such as message fields is added first, so it takes precedence over node
			// and case data of the same id.
			if(otherDataMap != null){
				setData(inputMap,otherDataMap,dataMap);//设置附加数据
			}
			setData(inputMap,nodeDataMap,dataMap);//设置节点级变量
			if(theCase!=null){
				Map casedataMap=theCase.getDataMap();
				setData(inputMap,casedataMap,dataMap);
			}
			// The raw return value is handed back unconverted: a boxed int, a String, a Boolean or
			// a Date depending on the generated return type.
			return method.invoke(inputMap, inputMap);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Any reflection failure, including an exception from the expression, is printed and
		// yields null. Every caller in this class treats null as an error.
		return null;
	}
	

	/**
	 * 根据case id返回流程实例对象.
	 * @param caseId
	 * @return
	 * @throws BPMException
	 */
	private static BPMCase getCase(String engineDomain,Long caseId) throws BPMException
	{
		// The engine for the domain is looked up through WAPIFactory and cast to ProcessEngineImpl
		// to reach getCase.
		ProcessEngineImpl engine = (ProcessEngineImpl)WAPIFactory.getProcessEngine(engineDomain);
		if(engine == null) throw new BPMException("ENGINE_DOMAIN_NOT_EXIST",new Object[]{engineDomain});
		BPMCase theCase = engine.getCase(caseId);
		if(theCase == null) throw new BPMException("CASE_NOT_EXITE",new Object[]{new Long(caseId)});
		return theCase;
	}

	public static boolean checkAction(BPMProcess process, BPMAbstractNode node,String action) throws BPMException
	{
		// Validates one action by compiling it alone into a class in the .temp package. It returns
		// true, or throws COMPILE_ERROR carrying javac's messages with line numbers shifted to the
		// action text.
		StringBuffer buffer = new StringBuffer();
		String className = "Action_" + process.getId()+getRandomStr();
		String implClass = buildClassHead(buffer, process, className,true);
		createMethod(buffer, process, node, action, false, false, false, false);
		buffer.append("}\n");
		// The field count lets replaceMark shift reported line numbers past the generated header
		// and the one declaration line per field.
		compileClass(buffer, className, implClass,getDataNum(process,node));
		return true;
	}
	
	/**
	 * Counts node fields plus process fields, shadowed ids included. For example, 2 node fields
	 * and 3 process fields give 5.
	 */
	private static int getDataNum(BPMProcess process,BPMAbstractNode node){
		int num = 0;
		if(node!=null){
			Map nodeData = node.getDatafields();
			if(nodeData!=null){
				num= nodeData.size();
			}
		}
		if(process!=null){
			Map processData = process.getDatafields();
			if(processData!=null)
				num+= processData.size();
		}
		return num;
	}
	public static boolean checkMessageAction(BPMProcess process,BPMAbstractNode node,String action) throws BPMException{
		StringBuffer buffer = new StringBuffer();
		String className = "Action_" + process.getId()+getRandomStr();
		String implClass = buildClassHead(buffer, process, className,true);
		// Only an event activity has message code to check. For any other node type an empty class
		// is compiled.
		if(node.getBPMObjectType() == ObjectName.BPMEventActivity){
			BPMEventActivity eventActivity = (BPMEventActivity)node;
			createMessageMethods(buffer, eventActivity.getMessageNode(), process);
		}else if(node.getBPMObjectType() == ObjectName.BPMStatus||node.getBPMObjectType() == ObjectName.BPMStart){
			BPMStatus status = (BPMStatus)node;
		}
		buffer.append("}\n");
		compileClass(buffer, className, implClass,getDataNum(process,node));
		return true;
	}
	
	/**
	 * 生成方法
	 * @param process
	 * @param isCheck
	 * @return
	 */
	public synchronized static Class buildProcessClass(BPMProcess process,boolean isCheck) throws BPMException
	{
		// isCheck false puts the class in net.brirozo.bpm.process. The random suffix gives each
		// rebuild a new class name, so it can be loaded next to a class compiled earlier for the
		// same process.
		StringBuffer buffer = new StringBuffer();
		String className = "Process_" + process.getId()+getRandomStr();
		String implClass = buildClassHead(buffer, process, className,isCheck);
		
		//创建流程Class.
		createMethods(buffer,process, process);
		// The process itself is handled as a node first for its own policies and actors. Then come
		// every activity and every status, each adding its methods to the same class body.
		List list = process.getActivitiesList();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				BPMAbstractNode node = (BPMAbstractNode)list.get(i);
				createMethods(buffer,process,node);
			}
		}
		list = process.getStatusesList();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				BPMAbstractNode node = (BPMAbstractNode)list.get(i);
				createMethods(buffer,process,node);
			}
		}
		buffer.append("}\n");
	
		// Passing -1 makes compile errors show only their sequence number instead of a shifted
		// line number, since one class holds many snippets.
		return compileClass(buffer, className, implClass,-1);
	}
	
	/**
	 * 编译Action.
	 * @param buffer
	 * @param className
	 * @return
	 * @throws BPMException
	 */
	private static Class compileClass(StringBuffer buffer, String className,String implClass,int data_num) throws BPMException
	{
		String sourceFile = null;
		try{
			String classRootDir = EngineConfig.getEngineConfig()
					.getClassRootDir();
			// The source is written to src/temp under the class root. The compiled class goes to
			// the class root itself, in the directory of its package.
			sourceFile = classRootDir+"/src/temp/"+className+".java";
			try {
				File dir = new File(classRootDir+"/src/");
				// mkdir creates only the last directory, so classRootDir itself must already
				// exist. Each level is created separately.
				if(!dir.exists()) dir.mkdir();
				dir = new File(classRootDir+"/src/temp/");
				if(!dir.exists()) dir.mkdir();
				FileOutputStream file = new FileOutputStream(sourceFile);
				// getBytes uses the platform default charset, so non-ASCII snippet text depends on
				// the JVM encoding javac also reads with by default.
				file.write(buffer.toString().getBytes());
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.CheckDir",classRootDir)});
			}
			// The classpath names brirozo2.jar in both the configured jar path and the engine
			// home, plus the class root, so generated code can see the engine classes and earlier
			// generated classes.
			String[] cpargs = {
					"-classpath",
					EngineConfig.getEngineConfig().getBrirozoJarPath() + File.separatorChar
					+ "brirozo2.jar" + File.pathSeparator
					+ EngineConfig.getEngineHome() + File.separatorChar
					+ "brirozo2.jar" + File.pathSeparator + classRootDir
					, "-d", classRootDir, sourceFile };
			
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream(); 
			PrintWriter write = new PrintWriter(byteOutStream,true);
			// Compiles in-process through the JDK's javac entry point, so the tools classes must
			// be on the runtime classpath. Diagnostics are collected in memory.
			int status = Main.compile(cpargs,write);
			// Sources are kept for inspection only when debug logging is on.
			if(!log.isDebugEnabled()){
				File delFile = new File(sourceFile);
				delFile.delete();
			}
			if (status != 0) {
				log.info("----------Brirozo Complie Error --------");
				// Removes the source path prefix from each diagnostic and renumbers it, then
				// strips carriage returns so the message is uniform across platforms.
				String errorMsg = ActionRunner.replaceMark(byteOutStream.toString(),sourceFile+":", "",data_num);
				errorMsg = StringUtil.replaceMarkAll(errorMsg,"\r","");
				log.info(errorMsg);
				throw new BPMException("COMPILE_ERROR", new Object[]{errorMsg});
			
			}
			try {
				// The class is loaded by name through this class's loader, which works only if the
				// class root is on that loader's classpath. Otherwise the error points at the
				// directory and classpath setting.
				return Class.forName(implClass);
			} catch (ClassNotFoundException e) {
				throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.CheckDirClasspath",classRootDir)});
			}
		}catch(BPMException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			throw new BPMException("SYSTEM_ERROR",new Object[]{e.getMessage()});
		}
	}
	private static String replaceMark(String str,String destStr,String srcStr,int data_num){
		StringBuffer retVal = new StringBuffer();
		int findStation=str.indexOf(destStr);
		int resumStation=0;
		int pre_num = 0;
		if(data_num!=-1){
			data_num+=8;
		}
		// pre_num counts matches, so the nth diagnostic is labeled [n]. The text before the first
		// match is passed with index 0.
		while(findStation>-1){
			String findStr=str.substring(resumStation,findStation);
			retVal.append(replaceLineNum(findStr,data_num,pre_num));
			pre_num++;
			retVal.append(srcStr);
			resumStation=findStation+destStr.length();
			findStation=str.indexOf(destStr,resumStation);
		}
		retVal.append(replaceLineNum(str.substring(resumStation),data_num,pre_num));
		return retVal.toString();
	}
	/**
	 * Treats the text up to the first colon as a line number. Text without a colon is returned
	 * unchanged.
	 */
	private static String replaceLineNum(String srcStr,int number,int pre_num){
		int findCom = srcStr.indexOf(":");
		if(findCom>-1){
			String num = srcStr.substring(0,findCom);
			String afterNum = srcStr.substring(findCom+1);
			// With -1 no shift is known, so only the sequence banner and the message are kept.
			if(number==-1){
				srcStr="---------------["+pre_num+"]-------------\n"+afterNum;
				return srcStr;
			}
			// parseInt requires the prefix to be purely numeric, as javac's path:line:message
			// format leaves it once the path is removed.
			num = ""+(Integer.parseInt(num)-number);
			srcStr = "["+pre_num+"]. ------------Line "+num+" -------------\n"+afterNum;
		}
		return srcStr;
	}
	private static String buildClassHead(
			StringBuffer buffer,BPMProcess process,String className,boolean isCheck) throws BPMException {
		// Check classes go into a .temp subpackage so they never share a package-qualified name
		// with a process class.
		String str="";
		if(isCheck){
			str=".temp";
		}
		String implClass = "net.brirozo.bpm.process"+str+"." + className;
		//println package.
		buffer.append("package net.brirozo.bpm.process"+str+";\n");
		
		// All imports go on the second line of the source, which is what the fixed line offset in
		// replaceMark relies on.
		buffer.append("import java.util.*;"
				+"import net.brirozo.bpm.event.*;"
				+"import net.brirozo.bpm.resource.api.*;"
				+"import net.brirozo.bpm.engine.wapi.*;"
				+"import net.brirozo.bpm.action.*;"
				+"import net.brirozo.bpm.action.Message;"
				+"import net.brirozo.bpm.engine.exception.BPMException;"
				+getProcessDataTypeImportStr(process)
				+ActionManager.getActionManager().getActionImportStr()
			);
		
		String processImportClass = "";
		if(processImportClass!=null&&!processImportClass.trim().equals("")){
			if(!processImportClass.endsWith(";"))
				processImportClass+=";";
			processImportClass = StringUtil.replaceMarkAll(processImportClass,"\r","");
			buffer.append(StringUtil.replaceMarkAll(processImportClass,"\n",""));
		}
		buffer.append("public class "+className+"{\n");//public class
	
		return implClass;
	}

	/**
	 * Imports each data-field type of the process except double, int and java.lang.String, so
	 * generated casts can use simple class names.
	 */
	private static String getProcessDataTypeImportStr(BPMProcess process){
		Map typeMap = new HashMap();
		process.getAllDataFieldType(typeMap);
		Iterator iter = typeMap.values().iterator();
		String importStr="";
		while(iter.hasNext()){
			DataField datafield = (DataField)iter.next();
			String classStr = datafield.getMetadata().getImplClass();
			// A null implementation class is skipped instead of producing an empty import.
			if(classStr!=null&&!classStr.equals("double")
					&&!classStr.equals("int")
					&&!classStr.equals("java.lang.String")){
				importStr+=" import "+classStr+";";
			}
		}
		return importStr;
	}
	/**
	 * 生成方法体.
	 * @param buffer
	 * @param process
	 * @param node
	 * @throws BPMException
	 */
	private static void createMethods(StringBuffer buffer,BPMProcess process,BPMAbstractNode node) throws BPMException
	{
		// Policies and actors apply to every node type. The remaining branches add the expression
		// methods specific to each type.
		createActionMethods(buffer, node.getPolicies(), process,node);
		createActorMethods(buffer,node.getActorList(),process,node);
		if(node.getBPMObjectType() == ObjectName.BPMHumenActivity){
			createTaskMethods(buffer,(BPMHumenActivity)node,process);
		}else if(node.getBPMObjectType() == ObjectName.BPMSubProcess){
			createSubCaseNumMethods(buffer,(BPMSubProcess)node,process);
		}else if(node.getBPMObjectType() == ObjectName.BPMTimeActivity){
			createTimerMethods(buffer, (BPMTimeActivity)node, process);
		}else if(node.getBPMObjectType() == ObjectName.BPMEventActivity){
			BPMEventActivity eventActivity = (BPMEventActivity)node;
			createMessageMethods(buffer, eventActivity.getMessageNode(), process);
		}else if(node.getBPMObjectType() == ObjectName.BPMStatus||node.getBPMObjectType()==ObjectName.BPMStart){
			BPMStatus status = (BPMStatus)node;
		}else if(node.getBPMObjectType() == ObjectName.BPMConRouter){
			// A conditional router gets one boolean method per outgoing transition that has a
			// condition.
			List list = node.getDownTransitions();
			if(list!=null){
				for(int i=0;i<list.size();i++){
					createConditionMethod(buffer,(BPMTransition)list.get(i),process);
				}
			}
		}
	}
	/**
	 * A message node without a message id generates nothing. An unknown id is an error, because
	 * its data fields define the method's locals.
	 */
	private static void createMessageMethods(StringBuffer buffer,MessageNode node,BPMProcess process) throws BPMException{
		if(node==null)return;
		String messageId = node.getMessageId();
		if(messageId==null||messageId.equals("")) return;
		MessageMeta meta = MessageMetaManager.getManager().getMessageMetaById(messageId);
		if(meta==null){
			throw new BPMException("MESSAGE_ERROR",new Object[]{MessageUtil.getString("Run.MessageIdNotExist",messageId)});
		}
		String handly = node.getHandly();
		String condition = node.getCondition();
		// The condition becomes a boolean method and the handler a Map method; each name is stored
		// on the node for the later lookup.
		if(condition!=null&&!condition.equals("")){
			String methodName =createMessageMethod(buffer, process, meta, condition, true);
			node.setConditionMethodName(methodName);
		}
		if(handly!=null&&!handly.equals("")){
			String methodName =createMessageMethod(buffer, process, meta, handly, false);
			node.setHandlyMethodName(methodName);
		}
	}
	/**
	 * Unlike createMethod, the name has no underscore between the id and the suffix. The header
	 * declares only _process, _node, _domain and _context, so event, workitem and sub-case locals
	 * are unavailable here.
	 */
	private static String createMessageMethod(StringBuffer buffer,BPMProcess process,MessageMeta meta,String action,boolean isCondition) throws BPMException{
		String methodName ="Node_NULL"+getRandomStr();
		if(meta!=null)
			methodName = "Node_" + meta.getId()+getRandomStr();
		String returnType = "Map";
		if(isCondition){
			returnType="boolean";
		}
		buffer.append("public static "+returnType+" "+methodName+"(Map Brirozo_inputMap)throws Exception{\n");
		//系统自带变量.
		buffer.append("CaseInfo _process =(CaseInfo) Brirozo_inputMap.get(\"_process\");\n");
		buffer.append("NodeInfo _node = (NodeInfo)Brirozo_inputMap.get(\"_node\");\n");
		buffer.append("String _domain = (String)Brirozo_inputMap.get(\"_domain\");\n");
		buffer.append("Map _context = (Map)Brirozo_inputMap.get(\"_context\");\n");
		
		List datalist = null;
		Map nodeData = new HashMap();
		if(meta!=null)
		datalist = meta.getDataList();
		// Message data fields become locals typed from their message metadata and are recorded by
		// id so process fields with the same id are skipped.
		if (datalist != null) {
			for (int i = 0; i < datalist.size(); i++) {
				MessageDataMeta data = (MessageDataMeta) datalist.get(i);
				DataField dataField = new CustomDataField();
				dataField.setId(data.getId());
				dataField.setArray(data.isArray());
				dataField.setMetadata(DataTypeManager.getManager()
						.getDataTypeMeta(data.getType()));
				createInputStatement(buffer, dataField);
				nodeData.put(data.getId(), dataField);
			}
		}
		Map processData = process
				.getDatafields();
		Iterator iter;
		if (processData != null) {
			iter = processData.values().iterator();
			while (iter.hasNext()) {
				DataField dataField = (DataField) iter.next();
				// A process field whose id matches a message field would be a duplicate local, so
				// only the message version is declared.
				if (nodeData != null && nodeData.get(dataField.getId()) != null)
					continue;
				createInputStatement(buffer, dataField);
			}
		}
		if (!isCondition) {
			// The handler body is wrapped in braces, so variables it declares do not clash with
			// the write-back code that follows.
			buffer.append("{\n" + action + "\n}\n");
			iter = nodeData.values().iterator();
			while (iter.hasNext()) {
				DataField dataField = (DataField) iter.next();
				createOuputStatement(buffer, dataField);
			}
			if (processData != null) {
				iter = processData.values().iterator();
				while (iter.hasNext()) {
					DataField dataField = (DataField) iter.next();
					if (nodeData != null
							&& nodeData.get(dataField.getId()) != null)
						continue;
					createOuputStatement(buffer, dataField);
				}
			}
			buffer.append("Brirozo_inputMap.put(\"_process.caseName\",_process.caseName);\n");
			buffer.append("return Brirozo_inputMap;\n}\n");
		} else {
			// The condition must be a single Java expression, since it is placed directly after
			// return.
			buffer.append("return " + action + ";\n}");
		}
		return methodName;
	}
	
	private static void createTimerMethods(StringBuffer buffer,BPMTimeActivity activity,BPMProcess process) throws BPMException
	{
		// Only variable-time timers need a method; other time types generate nothing here.
		if(activity.getTimeType()==BPMTimeActivity.TIMETYPE_VAR){
			String methodName = createMethod(buffer, process, activity, activity.getTime_var(), false, false, false, true);
			activity.setTimerVarMethodName(methodName);
		}
	}
	private static void createConditionMethod(StringBuffer buffer,BPMTransition transition,BPMProcess process)throws BPMException{
		// A transition without a form condition gets no method. getConditionValue then finds no
		// name for it.
		String condition = transition.getFormCondition();
		if(condition==null||condition.equals("")) return;
		String methodName =createMethod(buffer, process, null, condition, false, false, true,false);
		transition.setMethodName(methodName);
		
	}
	private static void createTaskMethods(StringBuffer buffer,BPMHumenActivity activity,BPMProcess process) throws BPMException
	{
		//人工节点的任务数量变量：挂接的会话流程的实例数量是变量时，生成返回int的方法.
		BPMSubProcess subProcess = activity.getSubProcess();
		// Only when the attached sub-process takes its instance count from a variable is an int
		// method generated, named for the human activity.
		if(subProcess!=null&&subProcess.isSubCaseNumIsVar()){
			String methodName = createMethod(buffer, process, activity, subProcess.getSubCaseNumVar(), true, false, false,false);
			activity.setTaskVarMethodName(methodName);
		}
	}
	private static void createSubCaseNumMethods(StringBuffer buffer,BPMSubProcess subProcess,BPMProcess process) throws BPMException
	{
		// A fixed instance count needs no generated code.
		if(subProcess.isSubCaseNumIsVar()){
			String methodName = createMethod(buffer, process, subProcess, subProcess.getSubCaseNumVar(), true, false, false,false);
			subProcess.setSubCaseNumMethodName(methodName);
		}
	}
	private static void createActorMethods(StringBuffer buffer,List actorlist,BPMProcess process,BPMAbstractNode node) throws BPMException
	{
		if(actorlist == null) return;
		for(int i=0;i<actorlist.size();i++){
			BPMActor actor = (BPMActor)actorlist.get(i);
			// A constant actor's party id text is placed verbatim after return, so it is compiled
			// as a Java String expression.
			if(actor.isConstant()){
				String methodName = createMethod(buffer, process, node, actor.getParty().getId(), false, true, false,false);
				actor.setActorMethodName(methodName);
			}
		}
	}
	private static String getRandomStr(){
		// Produces an integer from 0 to 899999 as text; for example, a random value of 0.5 gives
		// "450000". It is appended to class and method names to make them distinct.
		return new Integer((new Double(Math.random()*9*100*1000)).intValue()).toString();
	}
	private static void createActionMethods(StringBuffer buffer,BPMPolicies policies,BPMProcess process,BPMAbstractNode node) throws BPMException
	{
		if(policies == null)return;
		List list = policies.getPolicieList();
		if(list==null)return;
		for(int i=0;i<list.size();i++){
			BPMPolicy policy = (BPMPolicy)list.get(i);
			String action = policy.getAction();
			// Empty actions get no method, and their policy keeps no method name.
			if(action ==null||action.equals(""))continue;
			String methodName = createMethod(buffer, process, node, action, false, false, false,false);
			policy.setActionMethodName(methodName);
		}
	}
	
	private static String createMethod(StringBuffer buffer,BPMProcess process,BPMAbstractNode node,String action,boolean isNum,boolean isString,boolean isBoolean,boolean isDate) throws BPMException
	{
		// A null node, as for transition conditions, gives a Node_NULL name and no node fields.
		String methodName = "Node_NULL"+getRandomStr();
		if(node!=null)
			methodName = "Node_" + node.getId()+"_"+getRandomStr();
		// The return type follows the first true flag in the order int, String, boolean, Date;
		// none true means a Map action.
		String returnType = "Map";
		if(isNum)
			returnType="int";
		else if(isString)
			returnType="String";
		else if(isBoolean)
			returnType="boolean";
		else if(isDate)
			returnType="Date";
		
		// Every generated method takes the single Map that RunAction and getVarValue build, and
		// declares throws Exception so snippets may throw anything.
		buffer.append("public static "+returnType+" "+methodName+"(Map Brirozo_inputMap)throws Exception{\n");
		buffer.append("RunEvent _event = (RunEvent)Brirozo_inputMap.get(\"_event\");\n");
		buffer.append("CaseInfo _process =(CaseInfo) Brirozo_inputMap.get(\"_process\");\n");
		buffer.append("Map _context =(Map) Brirozo_inputMap.get(\"_context\");\n");
		buffer.append("NodeInfo _node = (NodeInfo)Brirozo_inputMap.get(\"_node\");\n");
		buffer.append("WorkItem _workitem = (WorkItem)Brirozo_inputMap.get(\"_workitem\");");
		// Missing parent id, sub-case index or count fall back to 0. These values are copied in by
		// setSubCaseSysData.
		buffer.append("long _parentCaseId = 0; Long __Brirozo_Long =(Long)Brirozo_inputMap.get(\"_parentCaseId\"); Integer __Brirozo_Int;");
		buffer.append("if(__Brirozo_Long!=null) _parentCaseId = __Brirozo_Long.longValue();");
		buffer.append("int _subCaseIndex = 0;  __Brirozo_Int =(Integer)Brirozo_inputMap.get(\"_subCaseIndex\");");
		buffer.append("if(__Brirozo_Int!=null) _subCaseIndex = __Brirozo_Int.intValue();");
		buffer.append("int _subCaseNumber = 0;  __Brirozo_Int =(Integer)Brirozo_inputMap.get(\"_subCaseNumber\");");
		buffer.append("if(__Brirozo_Int!=null) _subCaseNumber = __Brirozo_Int.intValue();");
		buffer.append("String _domain = (String)Brirozo_inputMap.get(\"_domain\");\n");
		
		Map nodeData=null;
		if(node!=null)nodeData = node.getDatafields();
		Map processData = process.getDatafields();
		Iterator iter=null;
		// Node fields are declared first; process fields with the same id are skipped, so the node
		// field shadows the process field inside the snippet.
		if(nodeData!=null){
			iter = nodeData.values().iterator();
			while(iter.hasNext()){
				DataField dataField = (DataField)iter.next();
				createInputStatement(buffer,dataField);
			}
		}
		if(processData!=null){
			iter = processData.values().iterator();
			while(iter.hasNext()){
				DataField dataField = (DataField)iter.next();
				if(nodeData!=null&&nodeData.get(dataField.getId())!=null) continue;
				createInputStatement(buffer,dataField);
			}
		}
		// Typed methods evaluate the action as one expression and write nothing back.
		if(isString||isNum||isBoolean||isDate) {
			buffer.append("return " + action + ";\n}");
		}else{
			// Block braces keep variables declared by the snippet scoped to it, so they cannot
			// collide with the write-back lines.
			buffer.append("{\n"+action+"\n}\n");
			if(nodeData!=null){
				iter = nodeData.values().iterator();
				while(iter.hasNext()){
					DataField dataField = (DataField)iter.next();
					createOuputStatement(buffer,dataField);
				}
			}
			if(processData!=null){
				iter = processData.values().iterator();
				while(iter.hasNext()){
					DataField dataField = (DataField)iter.next();
					if(nodeData!=null&&nodeData.get(dataField.getId())!=null) continue;
					createOuputStatement(buffer,dataField);
				}
			}
			
			// The case name is returned through the map because RunAction reads it back from
			// _process.caseName.
			buffer.append("Brirozo_inputMap.put(\"_process.caseName\",_process.caseName);\n");
			buffer.append("return Brirozo_inputMap;\n}\n");
		}

		return methodName;
	}
	private static void createOuputStatement(StringBuffer buffer,DataField dataField){
		String className = dataField.getMetadata().getImplClass();
		String varName = dataField.getId();
		// Non-array Int and Number fields are primitive locals and are boxed back to Integer and
		// Double. All other fields are put as their object reference.
		if(!dataField.isArray()&&dataField.getMetadata().getTypeId().equals("Int")){
			className = "int";
			buffer.append("Brirozo_inputMap.put(\""+varName+"\",new Integer("+varName+"));\n");
		}else if(!dataField.isArray()&&dataField.getMetadata().getTypeId().equals("Number")){
			className = "double";
			buffer.append("Brirozo_inputMap.put(\""+varName+"\",new Double("+varName+"));\n");
		}else
			buffer.append("Brirozo_inputMap.put(\""+varName+"\","+varName+");\n");
		
		
	}
	private static void createInputStatement(StringBuffer buffer,DataField dataField) throws BPMException{
		if(dataField.getMetadata()==null)
			throw new BPMException("SYSTEM_ERROR",new Object[]{"变量"+dataField.getName()+"["+dataField.getId()+"]对应的数据类型不存在。"});
		String className = dataField.getMetadata().getImplClass();
		String varName = dataField.getId();
		String postStr = "";
		// Arrays are declared as List whatever their element type.
		if(dataField.isArray()){
			className = "List";
		}else if(dataField.getMetadata().getTypeId().equals("Int")){
			// Int fields become primitive int defaulting to 0. A non-null value in the map must be
			// an Integer, or the cast fails when the method runs.
			buffer.append("int "+varName+" = 0;");
			
			buffer.append("if(Brirozo_inputMap.get(\""+varName+"\")!=null)");
			buffer.append(varName+"=((Integer)Brirozo_inputMap.get(\""+varName+"\")).intValue();\n");
			return;
		}else if(dataField.getMetadata().getTypeId().equals("Number")){
			buffer.append("double "+varName+" = 0;");
			
			buffer.append("if(Brirozo_inputMap.get(\""+varName+"\")!=null)");
			buffer.append(varName+"=((Double)Brirozo_inputMap.get(\""+varName+"\")).doubleValue();\n");
			return;
		}
		// Other types are cast from the map to their implementation class, which
		// getProcessDataTypeImportStr has imported.
		buffer.append(className+" "+varName+" = ("+className+")Brirozo_inputMap.get(\""+varName+"\")"+postStr+";\n");
	}
	
	/**
	 * 返回参与者对应的值.
	 * @param domain
	 * @param process
	 * @param theCase
	 * @param humenActivity
	 * @param actor
	 * @return
	 * @throws BPMException
	 */
	public static Object getActorValue(String domain,BPMProcess process,BPMCase theCase,BPMHumenActivity humenActivity,BPMActor actor) throws BPMException
	{
		// Builds the process class if needed. The actor must be constant, since only constant
		// actors get a method name.
		Method actorMethod = getMethod(process, actor);
		if(actorMethod == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.ActorVarError",actor.getParty().getId())});
		return getVarValue(domain, theCase, humenActivity, actorMethod);
	}
	/**
	 * 
	 * @param domain
	 * @param process
	 * @param theCase
	 * @param condition
	 * @return
	 * @throws BPMException
	 */
	public static boolean getConditionValue(String domain,BPMProcess process,BPMCase theCase,BPMTransition trans,String condition) throws BPMException
	{
		// The method returns a boolean, which reflection boxes to Boolean; toString then gives
		// "true" or "false".
		Method conditionMethod = getMethod(process, trans);
		if(conditionMethod == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.ConditionExpressionError",condition)});
		Object object = getVarValue(domain, theCase, null, conditionMethod);
		if(object == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.ConditionExpressionError",condition)});
		// Boolean parsing is case-insensitive for "true", and any other text gives false.
		return (new Boolean(object.toString())).booleanValue();
	}
	
	public static boolean getConditionValue(String domain,BPMProcess process,BPMCase theCase,MessageNode messageNode,String condition,Map msgDataMap) throws BPMException
	{
		Method conditionMethod = getConditionMethod(process, messageNode);
		if(conditionMethod == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.ConditionExpressionError",condition)});
		// Message data is passed as extra data, so message fields take precedence over case fields
		// of the same id.
		Object object = getVarValue(domain, theCase, null, conditionMethod, msgDataMap);
		if(object == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.ConditionExpressionError",condition)});
		return (new Boolean(object.toString())).booleanValue();
	}
	
	/**
	 * 返回要创建的任务数量.
	 * @param domain
	 * @param theCase
	 * @param humenActivity
	 * @return
	 * @throws BPMException
	 */
	public static int getTaskValue(String domain,BPMCase theCase,BPMHumenActivity humenActivity,BPMProcess process) 
		throws BPMException
	{
		// Returns 1 without reading any argument.
		return 1;
	}
	public static int getSubCaseNumValue(String domain,BPMCase theCase,BPMSubProcess subProcessNode,BPMProcess process) 
	throws BPMException{
		Method method = getMethod(process,subProcessNode);
		if(method == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.SubCaseNumVarError",subProcessNode.getSubCaseNumVar())});
		Object object = getVarValue(domain, theCase, subProcessNode, method);
		if(object == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.SubCaseNumVarReturnNull",subProcessNode.getSubCaseNumVar())});
		// The generated int comes back as an Integer. For example, 3 gives "3" and parses to 3.
		return new Integer(object.toString()).intValue();
	}
	/**
	 * 返回时间值.
	 * @param domain
	 * @param theCase
	 * @param activity
	 * @param process
	 * @return
	 * @throws BPMException
	 */
	public static Date getTimerVar(String domain,BPMCase theCase,BPMTimeActivity activity,BPMProcess process) 
		throws BPMException
	{
		Method method = getMethod(process,activity);
		if(method == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.DateVarError",activity.getTime_var())});
		Object object = getVarValue(domain, theCase, activity, method);
		if(object == null) throw new BPMException("ACTION_ERROR",new Object[]{MessageUtil.getString("Run.DateVarReturnNull",activity.getTime_var())});
		// The generated method is declared to return Date, so the cast matches any non-null
		// result.
		return (Date)object;
	}
	
}
