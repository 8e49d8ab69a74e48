/*
 * Serializable bean for one delegation record: an id, a user id, the delegater, an engine, and the
 * process and activity it covers, each by id and name. It has only plain getters and setters with
 * no checks, so any field may be null or empty.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;

public class DelegaterInfo implements Serializable{


	/**
	 * Fixed at 1, so serialized forms are treated as compatible until this value changes.
	 */
	public static final long serialVersionUID = 1l;

	/**
	 * A boxed Long, so it stays null until setId is called.
	 */
	private Long id;
	private String userId;
	private String delegater;
	private String engine;
	private String processId;
	private String processName;
	private String activityId;
	private String activityName;

	public String getActivityId() {
		return activityId;
	}

	public String getDelegater() {
		return delegater;
	}

	public String getProcessId() {
		return processId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public void setDelegater(String delegater) {
		this.delegater = delegater;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getProcessName() {
		return processName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getEngine() {
		return engine;
	}

	public void setEngine(String engine) {
		this.engine = engine;
	}


}
