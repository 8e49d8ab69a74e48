/*
 * Implements every event hook shown here as a stub that writes one info-level line naming the hook
 * and returns false, without reading the event data map. It extends AbstractEventListener, so
 * whatever dispatches events to that base class calls these methods, and the log lines show which
 * events reached this listener and in what order.
 */
package net.brirozo.bpm.engine.event.test.impl;

import java.util.Map;

import net.brirozo.bpm.engine.event.AbstractEventListener;
import net.brirozo.bpm.engine.exception.BPMException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventListenerTestImpl extends AbstractEventListener {
	/**
	 * Static logger shared by all instances; every hook writes through it, so the log gets one
	 * line per event handled by any listener of this class.
	 */
	private static Log log = LogFactory.getLog(EventListenerTestImpl.class);
	/**
	 * The eventData map is ignored here and in every other hook, so a null or empty map takes the
	 * same path; none of these methods actually throws the declared BPMException.
	 */
	protected boolean onWorkitemAssigned(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemAssigned ");
		return false;
	}
	protected boolean onWorkitemStoped(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemStoped ");
		return false;
	}
	protected boolean onActivityStoped(Map eventData) throws BPMException
	{
		log.info(" do onActivityStoped ");
		return false;
	}
	protected boolean onWorkitemZcdb(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemZcdb ");
		return false;
	}
	protected boolean onActivityZcdb(Map eventData) throws BPMException
	{
		log.info(" do onActivityZcdb ");
		return false;
	}
	protected boolean onWorkitemMessage2(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemMessage2 ");
		return false;
	}
	protected boolean onWorkitemMessage1(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemMessage1 ");
		return false;
	}
	protected boolean onWorkitemSuspended(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemSuspended ");
		return false;
	}
	protected boolean onWorkitemResumed(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemResumed ");
		return false;
	}
	protected boolean onProcessSuspended(Map eventData) throws BPMException
	{
		log.info(" do onProcessSuspended ");
		return false;
	}
	protected boolean onProcessResumed(Map eventData) throws BPMException
	{
		log.info(" do onProcessResumed ");
		return false;
	}
	protected boolean onWorkitemCanceled(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemCanceled ");
		return false;
	}
	protected boolean onWorkitemFinished(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemFinished ");
		return false;
	}
	protected boolean onWorkitemAdded(Map eventData) throws BPMException
	{
		log.info(" do onWorkitemAdded ");
		return false;
	}
	protected boolean onProcessCanceled(Map eventData) throws BPMException
	{
		log.info(" do onProcessCanceled ");
		return false;
	}
	protected boolean onProcessFinished(Map eventData) throws BPMException
	{
		log.info(" do onProcessFinished ");
		return false;
	}
	protected boolean onProcessStarted(Map eventData) throws BPMException
	{
		log.info(" do onProcessStarted ");
		return false;
	}
	protected boolean onActivityCanceled(Map eventData) throws BPMException
	{
		log.info(" do onActivityCanceled ");
		return false;
	}
	protected boolean onActivityFinished(Map eventData) throws BPMException
	{
		log.info(" do onActivityFinished ");
		return false;
	}
	protected boolean onActivityStarted(Map eventData) throws BPMException
	{
		log.info(" do onActivityStarted ");
		return false;
	}
	/**
	 * Unlike the other hooks, its name has no "on" prefix, but it behaves the same way: it logs
	 * and returns false.
	 */
	protected boolean cycEndEvent(Map eventData) throws BPMException
	{
		log.info(" do cycEndEvent ");
		return false;
	}
	@Override
	protected boolean onWorkitemTakeBack(Map eventData) throws BPMException {
		log.info(" do onWorkitemTakeBack ");
		return false;
	}
}
