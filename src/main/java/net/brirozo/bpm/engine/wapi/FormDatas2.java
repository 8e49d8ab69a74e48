/*
 * Wraps a FormDatas object and forwards each getter to it. Through it callers read the case,
 * process, node, status, transition and page details, and the field list. The wrapped object is
 * itself a List of fields: its size gives the field count, and it is returned whole as the list.
 */
package net.brirozo.bpm.engine.wapi;

import java.util.List;


public class FormDatas2 {

    private FormDatas formdatas;

    public FormDatas2(){
    }

    /**
     * The wrapped object can only come from here. With the no-argument constructor it stays null,
     * and every getter then throws NullPointerException.
     */
    public FormDatas2(FormDatas formdatas){
        this.formdatas = formdatas;
    }

    public FormData getFormData(String id){
        return formdatas.getFormData(id);
    }

    public long getCaseId(){
        return formdatas.getCaseId();
    }

    public String getCaseName(){
        return formdatas.getCaseName();
    }

    public String getProcessId(){
        return formdatas.getProcessId();
    }
    
    public String getProcessIndex(){
        return formdatas.getProcessIndex();
    }
    
    public String getProcessName(){
        return formdatas.getProcessName();
    }

    public String getStatement(){
        return formdatas.getStatement();
    }

    public String getNodeId(){
        return formdatas.getNodeId();
    }

    public String getNodeName(){
        return formdatas.getNodeName();
    }

    public List getStatusList(){
        return formdatas.getStatusList();
    }

    public List getTransitionList(){
        return formdatas.getTransitionList();
    }

    public int getFormDataNum(){
        return formdatas.size();
    }

    public String getReturnPage(){
        return formdatas.getReturnPage();
    }

    public String getStartPage(){
        return formdatas.getStartPage();
    }

    public String getProcessFlowType(){
        return formdatas.getProcessFlowType();
    }

    public String getUIType(){
        return formdatas.getUIType();
    }

    /**
     * Returns the wrapped object itself, not a copy, so changes made through this list reach it.
     */
    public List getFormdataList(){
        return formdatas;
    }

    /**
     * Reads the field directly instead of through a getter; getStartPageTemplate below does the
     * same.
     */
    public String getReturnPageTemplate(){
        return formdatas.returnPageTemplate;
    }

    public String getStartPageTemplate(){
        return formdatas.startPageTemplate;
    }

}
