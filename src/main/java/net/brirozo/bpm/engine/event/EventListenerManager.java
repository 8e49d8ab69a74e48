/*
 * Keeps event listeners in static state shared by every caller: a map from app name to a set of
 * listeners, plus separate lists for "collaboration" and "edoc". register sends collaboration and
 * edoc listeners to their list, unless a listener of the same class is already in that app's set;
 * other apps go straight into the map's set, one listener per class name. init should run after
 * the map is filled. It removes from the "edoc" and "collaboration" sets every listener whose
 * class also appears in the matching list, so that each class is kept in only one place. onEvent
 * reads the app name from the case and asks listeners in turn, stopping at the first that returns
 * true.
 */
package net.brirozo.bpm.engine.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 事件监听器管理类
 * 
 *
 */
public class EventListenerManager {

	private static Log log = LogFactory.getLog(EventListenerManager.class);

	/**事件监听器集合的Map*/
	private static Map<String, Set<AbstractEventListener>> eventListenerMap = new HashMap<String, Set<AbstractEventListener>>();
	
	/**暂时存储协同事件监听器*/
	private static List<AbstractEventListener> listenerList = new ArrayList<AbstractEventListener>();
	/**edoc 事件监听器*/
    private static List<AbstractEventListener> edocListenerList = new ArrayList<AbstractEventListener>();

	public Map<String, Set<AbstractEventListener>> getEventListenerMap() {
	  return eventListenerMap;
	}

	/**
	 * This instance method changes static state. If the shared map is empty, the caller's map
	 * object becomes the shared map itself. Otherwise putAll replaces the whole set for each key
	 * it contains rather than merging the sets.
	 */
	public void setEventListenerMap(Map<String, Set<AbstractEventListener>> eventListenerMap) {
		if(EventListenerManager.eventListenerMap.isEmpty())
			EventListenerManager.eventListenerMap = eventListenerMap;
		else
		  EventListenerManager.eventListenerMap.putAll(eventListenerMap);
		log.info("EventListenerManager.eventListenerMap:=" + EventListenerManager.eventListenerMap);
	}
	
	
	/**
	 * Duplicates are judged by class name, compared only against the map's "collaboration" set. If
	 * that set already has the class, the new listener is dropped.
	 */
	public static void register(AbstractEventListener listener){
	    log.info("register:" + listener.getClass().getSimpleName());
	    Set<AbstractEventListener> collSet = eventListenerMap.get("collaboration");
	    if(collSet!=null){
	    	boolean hasExist = false;
	    	Iterator<AbstractEventListener> iterator = collSet.iterator();
	    	while(iterator.hasNext()){
	    		AbstractEventListener abstractEventListener = iterator.next();
	    		if(abstractEventListener.getClass().getName().equals(listener.getClass().getName())){
	    			hasExist = true;
	    			break;
	    		}
	    	}
	    	if(!hasExist)
	    		listenerList.add(listener);
	    }else{
	    	listenerList.add(listener);
	    }
	}
	
	/**
	 * 注册事件监听器
	 * @param appName
	 * @param listener
	 */
	public static void register(String appName, AbstractEventListener listener){
	  // A null or blank app name, or a null listener, is only logged and nothing is registered.
	  // The trimmed name is used to pick the branch, but the untrimmed name is the map key for
	  // other apps.
	  if(appName == null || "".equals(appName.trim()) || listener == null){
	    log.warn("appName:=" + appName + ";listener:=" + listener);
	  }else if("collaboration".equals(appName.trim())){
	    // 协同
	    register(listener);
	  }else if("edoc".equals(appName.trim())){
	    // edoc
	      registerEdoc(listener);
	  }else {
	    // 其他
	    Set<AbstractEventListener> otherSet = eventListenerMap.get(appName);
		if(otherSet != null){
			boolean hasExist = false;
			Iterator<AbstractEventListener> iterator = otherSet.iterator();
			while(iterator.hasNext()){
				AbstractEventListener abstractEventListener = iterator.next();
				if(abstractEventListener.getClass().getName().equals(listener.getClass().getName())){
					hasExist = true;
					break;
				}
			}
			if(!hasExist){
				otherSet.add(listener);
				eventListenerMap.put(appName, otherSet);
			}

		}else{
			// The first listener for an app creates that app's set.
			otherSet = new HashSet<AbstractEventListener>();
			otherSet.add(listener);
			eventListenerMap.put(appName, otherSet);
		}
	  }
	  log.info("eventListenerMap:=" + eventListenerMap);
	}
	/**
	 * Same rule as the collaboration register, using the "edoc" set and the edoc list.
	 */
	public static void registerEdoc(AbstractEventListener listener){
	    log.info("registerEdoc:" + listener.getClass().getSimpleName());
	    Set<AbstractEventListener> edocSet = eventListenerMap.get("edoc");
	    if(edocSet!=null){
	    	boolean hasExist = false;
	    	Iterator<AbstractEventListener> iterator = edocSet.iterator();
	    	while(iterator.hasNext()){
	    		AbstractEventListener abstractEventListener = iterator.next();
	    		if(abstractEventListener.getClass().getName().equals(listener.getClass().getName())){
	    			hasExist = true;
	    			break;
	    		}
	    	}
	    	if(!hasExist)
	    		edocListenerList.add(listener);
	    }else{
	    	edocListenerList.add(listener);
	    }
	}
	/**
	 * 初始化事件监听器Map
	 * 从edoc和协同的Set中移除已注册进List的同类事件监听器
	 */
	public static void init(){
	    log.info("事件级别：监听器开始初始化");
	    log.info("eventListenerMap1:=" + eventListenerMap);
	    // Both the "edoc" and the "collaboration" set must be present in the map, because they are
	    // used here without a null check.
	    Set<AbstractEventListener> edocSet = eventListenerMap.get("edoc");
	    	// Indexes the set by class name so that list entries, which are different instances,
	    	// can be matched to the set entry of the same class.
	    	Map<String,AbstractEventListener> edocMap = new HashMap<String,AbstractEventListener>();
	    	Iterator<AbstractEventListener> iterator = edocSet.iterator();
	    	while(iterator.hasNext()){
	    		AbstractEventListener abstractEventListener = iterator.next();
	    		edocMap.put(abstractEventListener.getClass().getName(), abstractEventListener);
	    	}
	    Set<AbstractEventListener> collSet = eventListenerMap.get("collaboration");
	    	Map<String,AbstractEventListener> collMap = new HashMap<String,AbstractEventListener>();
	    	Iterator<AbstractEventListener> collIterator = collSet.iterator();
	    	while(collIterator.hasNext()){
	    		AbstractEventListener abstractEventListener = collIterator.next();
	    		collMap.put(abstractEventListener.getClass().getName(), abstractEventListener);
	    	}
	    AbstractEventListener edocListener = null;
	    iterator = edocListenerList.iterator();
	    while(iterator.hasNext()){
	    	edocListener = iterator.next();
	    	log.info(edocListener.getClass().getName());
	    	if(edocMap.get(edocListener.getClass().getName())!=null)
	    		edocSet.remove(edocMap.get(edocListener.getClass().getName()));
	    }
	    AbstractEventListener colListener = null;
	    collIterator = listenerList.iterator();
	    while(collIterator.hasNext()){
	    	colListener = collIterator.next();
	    	log.info(colListener.getClass().getName());
	    	if(collMap.get(colListener.getClass().getName())!=null)
	    		collSet.remove(collMap.get(colListener.getClass().getName()));
	    }
	    log.info("collSet:=" + collSet);
	    log.info("edocSet:=" + edocSet);
	    log.info("listenerList:=" + listenerList);
	    log.info("edocListenerList:=" + edocListenerList);
	    log.info("eventListenerMap:=" + eventListenerMap);
	    log.info("事件级别：监听器初始化完成");

	}
	
	/**
	 * 事件触发时执行监听器的方法
	 * @param event
	 * @param eventData
	 * @return boolean
	 * @throws BPMException
	 */
	public static boolean onEvent(Event event, Map eventData) throws BPMException{
	  // If the case, its "appName" value or the cast fails, the error is logged and appName stays
	  // "". That leads to the last branch, which looks up the "" key.
	  String appName = "";
	  try{
	    BPMCase theCase = (BPMCase)eventData.get("_case");
	    appName = theCase.getData("appName").toString();
	  }catch(Throwable e){
		  log.error(e.getMessage(), e);
	  }
      log.info("appName:=" + appName);
    // edoc处理
    if(appName.equalsIgnoreCase("edoc")){
    	Set<AbstractEventListener> edocSet;
    	// Listeners in the list come before the set. Set order follows HashSet and is not fixed.
    	for(AbstractEventListener listener : edocListenerList){
    		if(listener.onEvent(event, eventData))
    			return true;
    	}
		edocSet = eventListenerMap.get(appName);
		log.info("edocSet:=" + edocSet);
		if(edocSet != null){
			for(AbstractEventListener listener : edocSet)
				if(listener.onEvent(event, eventData))
					return true;
		}
	  // 协同处理
    }else if(appName.equalsIgnoreCase("collaboration")){
    	Set<AbstractEventListener> collSet;
    	for(AbstractEventListener listener : listenerList){
    		if(listener.onEvent(event, eventData))
    			return true;
    	}
		collSet = eventListenerMap.get(appName);
		log.info("collSet:=" + collSet);
		if(collSet != null){
			for(AbstractEventListener listener : collSet)
				if(listener.onEvent(event, eventData))
					return true;
		}
	  // 其他
	  }else{
		log.info("eventListenerMap:=" + eventListenerMap);
	    Set<AbstractEventListener> otherSet = eventListenerMap.get(appName);
		log.info("edocSet:=" + otherSet);
		if(otherSet != null){
		  for(AbstractEventListener listener : otherSet)
				if(listener.onEvent(event, eventData))
					return true;
		}
	  }
		// Returned when no listener claimed the event, including when none is registered for the
		// app.
		return false;
	}
}
