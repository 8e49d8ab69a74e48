/*
 * Holds the data describing one scheduled timer job: its name, group, type, owning process,
 * description, and its creation, start, end and next-fire dates. It has only unchecked getters and
 * setters, so callers fill it field by field and any field may stay null.
 */
package net.brirozo.bpm.engine.timer;

import java.util.Date;

public class TimerJobInfo {
    private int jobType;	// one of the JOB_TYPE_* constants
    public static final int JOB_TYPE_TIMENODE = 1;
    public static final int JOB_TYPE_TIMEPROCESS = 2;
    public static final int JOB_TYPE_DEADLINE = 3;
    private Date createDate;
    private Date nextFireDate;
    private Date startDate;
    private Date endDate;
    private String name;
    private String group;
    private String desc;
    private String processId;

    /**
     * Leaves jobType at 0, which matches none of the JOB_TYPE constants.
     */
    public TimerJobInfo(){}

    public TimerJobInfo(String name, String group)
    {
        this.name = name;
        this.group = group;

    }

    public String getDesc() {
        return desc;
    }


    public String getGroup() {
        return group;
    }

    public int getJobType() {
        return jobType;
    }


    public String getName() {
        return name;
    }

    public void setDesc(String value) {
        desc = value;
    }

    public void setGroup(String value) {
        group = value;
    }

    /**
     * No range check, so any int is stored as given.
     */
    public void setJobType(int value) {
        jobType = value;
    }

    public void setName(String value) {
        name = value;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }


    public void setEndDate(Date value) {
    	endDate = value;
    }

    public void setStartDate(Date value) {
    	startDate = value;
    }

    public Date getNextFireDate() {
        return nextFireDate;
    }

    /**
     * The Date is kept by reference, so later changes to the caller's object show through the
     * getter.
     */
    public void setNextFireDate(Date value) {
        nextFireDate = value;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String value) {
        processId = value;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date value) {
        createDate = value;
    }




}
