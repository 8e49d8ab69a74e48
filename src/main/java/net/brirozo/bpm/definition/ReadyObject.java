/*
 * Carries the start conditions captured when a case becomes ready: the user, process and case ids,
 * two activity lists and a flag saying whether to save the case. It is filled through the
 * six-argument constructor, the setters, or its public fields directly.
 */
package net.brirozo.bpm.definition;

import java.util.List;

/**
 * 流程就绪对象,保存就绪时的启动条件.
 */
public class ReadyObject {

    /**
     * Fields are public as well as wrapped by accessors, so both routes read and write the same
     * state.
     */
    public String              userId;
    public List<BPMActivity>  activityList;
    public List<BPMActivity> preDelActivityList;
    public String              processId;


    public String              caseId;
    public boolean            saveTheCaseFlag;

    /**
     * Leaves every reference null and saveTheCaseFlag false until set.
     */
    public ReadyObject(){  
    }
    
    /**
     * Parameter order differs from field order: processId comes before caseId, and swapping the
     * two String ids still compiles.
     */
    public ReadyObject(String userId, String processId, String caseId, List<BPMActivity> activityList, List<BPMActivity> preDelActivityList , boolean saveTheCaseFlag) {
        this.userId = userId;
        this.processId = processId;
        this.caseId = caseId;
        // Both lists are stored by reference, not copied, so later caller changes show through the
        // getters.
        this.activityList = activityList;
        this.preDelActivityList = preDelActivityList;
        this.saveTheCaseFlag = saveTheCaseFlag;
    }
    
    public List<BPMActivity> getActivityList() {
        return activityList;
    }
    
    public void setActivityList(List<BPMActivity> activityList) {
        this.activityList = activityList;
    }
    
    public List<BPMActivity> getPreDelActivityList() {
        return preDelActivityList;
    }
    
    public void setPreDelActivityList(List<BPMActivity> preDelActivityList) {
        this.preDelActivityList = preDelActivityList;
    }
    
    public String getCaseId() {
        return caseId;
    }
    
    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }
    
    public String getProcessId() {
        return processId;
    }
    
    public void setProcessId(String processId) {
        this.processId = processId;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public boolean isSaveTheCaseFlag() {
        return saveTheCaseFlag;
    }
    
    public void setSaveTheCaseFlag(boolean saveTheCaseFlag) {
        this.saveTheCaseFlag = saveTheCaseFlag;
    }
     
}
