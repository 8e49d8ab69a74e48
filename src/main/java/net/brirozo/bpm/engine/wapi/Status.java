/*
 * Serializable value holder for an activity or process status: id, name, description, owning
 * process id and name, and a sort index.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;

/**
 * 这是一个代表活动和流程的状态的封装
 */
public class Status implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * These fields are public, so callers can set them directly as well as through the setters
     * below.
     */
    public String id    ;
    public String name  ;
    public String desc  ;
    public String processId;
    public String processName;
    /**
     * The only private field; it stays 0 until setSortIndex is called.
     */
    private int sortIndex;

    public Status() {
    }

    
    /**
     * Formats the name followed by the id, e.g. name Start and id a1 give Start(id:a1); a null
     * field prints as null.
     */
    public String toString(){
	return name +"(id:"+ id+")" ;
    }


    public String getDesc() {
	return desc;
    }


    public String getId() {
	return id;
    }


    public String getName() {
	return name;
    }


    public void setDesc(String desc) {
	this.desc = desc;
    }


    public void setId(String id) {
	this.id = id;
    }


    public void setName(String name) {
	this.name = name;
    }


    public String getProcessId() {
	return processId;
    }


    public String getProcessName() {
	return processName;
    }


    public void setProcessId(String processId) {
	this.processId = processId;
    }


    public void setProcessName(String processName) {
	this.processName = processName;
    }


    public int getSortIndex() {
	return sortIndex;
    }


    public void setSortIndex(int sortIndex) {
	this.sortIndex = sortIndex;
    }






}
