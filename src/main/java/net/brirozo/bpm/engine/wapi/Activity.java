/*
 * Serializable value holder for one activity (node) of a process: its id and display name, plus
 * the id and name of the process that owns it. The four-argument constructor sets every field at
 * once, while the no-argument constructor leaves all four null for the setters to fill.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;

/**
 * 这是一个代表流程中的活动（节点）的封装
 */
public class Activity implements Serializable {

    public static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String processId;
    private String processName;

    public Activity() {
    }

    public Activity(String id, String name, String processId, String processName) {
        this.id = id;
        this.name = name;
        this.processId = processId;
        this.processName = processName;
    }

    /**
     * Only name, id and process id are printed, and processName is left out; a null name prints as
     * the text null, e.g. null(id:a1, process:p1).
     */
    public String toString() {
        return name + "(id:" + id + ", process:" + processId + ")";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProcessId() {
        return processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
