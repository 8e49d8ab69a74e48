/*
 * Routes a workflow event to one hook method chosen by the event's id, passing the caller's data
 * map through unchanged. Each hook here returns false, so a subclass handles only the events whose
 * hooks it overrides. Any event it leaves alone, or any id that matches no case, also yields
 * false. A null event is rejected with a BPMException before any hook runs.
 */
package net.brirozo.bpm.engine.event;

import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;

import org.apache.log4j.Logger;

/**
 * The super class of event listener.
 */
public abstract class AbstractEventListener {
  /**
   * Shared by every listener instance; onEvent logs each incoming event id at debug level before
   * dispatching.
   */
  public static final Logger logger = Logger.getLogger(AbstractEventListener.class);
  
  /**
   * Returns the chosen hook's result as is; a BPMException thrown by a hook reaches the caller
   * unchanged.
   */
  public boolean onEvent(Event eventData, Map data) throws BPMException {
    // Checked before logging, because the debug line below reads the event's id.
    if (eventData == null)
      throw new BPMException("NEED_EVENT");
    
    logger.debug("event:" + eventData.getId());
    // Case labels must be compile-time constants, so the Event ids used here stay fixed constants;
    // an id added to Event gets no hook until a case is written for it.
    switch (eventData.getId()) {
    case Event.ACTIVITY_RUN:
      return onActivityRun(data);
    case Event.ACTIVITY_CANCELED:
      return onActivityCanceled(data);
    case Event.ACTIVITY_FINISHED:
      return onActivityFinished(data);
    case Event.ACTIVITY_STARTED:
      return onActivityStarted(data);
    case Event.PROCESS_CANCELED:
      return onProcessCanceled(data);
    case Event.PROCESS_FINISHED:
      return onProcessFinished(data);
    case Event.PROCESS_STARTED:
      return onProcessStarted(data);
    case Event.PROCESS_RESUME:
      return onProcessResumed(data);
    case Event.PROCESS_SUSPEND:
      return onProcessSuspended(data);
    case Event.WORKITEM_ADDED:
      return onWorkitemAdded(data);
    case Event.WORKITEM_CANCELED:
      return onWorkitemCanceled(data);
    case Event.WORKITEM_FINISHED:
      return onWorkitemFinished(data);
    case Event.WORKITEM_RESUME:
      return onWorkitemResumed(data);
    case Event.WORKITEM_SUSPEND:
      return onWorkitemSuspended(data);
    case Event.WORKITEM_MESSAGE1:
      return onWorkitemMessage1(data);
    case Event.WORKITEM_MESSAGE2:
      return onWorkitemMessage2(data);
    case Event.ACTIVITY_ZCDB:
      return onActivityZcdb(data);
    case Event.WORKITEM_ZCDB:
      return onWorkitemZcdb(data);
      case Event.WORKITEM_TAKEBACK:
          return onWorkitemTakeBack(data);
    case Event.WORKITEM_ASSIGNED:
      return onWorkitemAssigned(data);
    case Event.ACTIVITY_STOP:
      return onActivityStoped(data);
    case Event.WORKITEM_STOP:
      return onWorkitemStoped(data);
    // This id goes to cycEndEvent, which lacks the on prefix the other hooks share, so an override
    // must use that exact name.
    case Event.WORKITEM_CYCEND:
      return cycEndEvent(data);
    // Unknown ids give false rather than an exception, the same answer a hook that is not
    // overridden gives.
    default:
      return false;
    }
  }
  
  /**
   * Like every hook in this class, it returns false until a subclass overrides it; the data map is
   * the one given to onEvent.
   */
  protected boolean cycEndEvent(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemZcdb(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onActivityZcdb(Map data) throws BPMException {
    return false;
  }

  protected boolean onActivityRun(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemMessage1(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemMessage2(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onProcessResumed(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onProcessSuspended(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemResumed(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemSuspended(Map data) throws BPMException {
    return false;
  }

  protected boolean onProcessStarted(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onProcessCanceled(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onProcessFinished(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onActivityStarted(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onActivityCanceled(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onActivityFinished(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemAdded(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemCanceled(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemFinished(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemTakeBack(Map data)throws BPMException{
    return false;
}
  
  protected boolean onWorkitemAssigned(Map data) throws BPMException {
    return false;
  }
  
  /**
   * Reached through ACTIVITY_STOP; the spelling Stoped, here and in onWorkitemStoped, must be
   * matched exactly by any override.
   */
  protected boolean onActivityStoped(Map data) throws BPMException {
    return false;
  }
  
  protected boolean onWorkitemStoped(Map data) throws BPMException {
    return false;
  }
}
