/*
 * An ArrayList of FormData entries that also carries the context of one case step: case id and
 * name, process details, current node, statement, transition and status lists, UI type and page
 * settings. Entries are looked up by id through getFormData, and the other members only read
 * protected fields, which only subclasses or same-package code can set.
 */
package net.brirozo.bpm.engine.wapi;

import java.util.ArrayList;
import java.util.List;



/**
 * A raw list, so every element must be a FormData, or getFormData fails with a ClassCastException
 * when it reaches it.
 */
public class FormDatas
    extends ArrayList {

	protected long caseId;
    protected String caseName;
    protected String processId;
    protected String processIndex;
    protected String processName;
    protected String processFlowType;
    protected String nodeId;
    protected String nodeName;
    protected String statement;
    /**
     * Both lists start null, so callers of their getters must handle null.
     */
    protected List transitionList = null;
    protected List statusList = null;
    protected String UIType;
    /**
     * Values meant for UIType; nothing here checks the field against them.
     */
    public final static String UITYPE_FORM = "form";
    public final static String UITYPE_FLOW = "flow";

    protected String startPage = null;
    protected String returnPage = null;
    protected String startPageTemplate = null;
    protected String returnPageTemplate = null;


    public FormDatas() {
    }





    /**
     * Scans in list order and returns the first entry whose id equals the argument, so among
     * duplicates the earliest wins. It returns null if the list is empty or nothing matches.
     * Entries with a null id are skipped, and a null argument throws NullPointerException once any
     * entry exists.
     */
    public FormData getFormData(String id) {

        FormData data;
        for (int i = 0; i < size(); i++){
            data = (FormData)get(i);
            if (id.equals(data.getId()))
                return data;
        }

        return null;
    }

    public long getCaseId() {
        return caseId;
    }
    public String getProcessId() {
        return processId;
    }
        public String getCaseName() {
                return caseName;
        }
		public String getProcessIndex() {
			return processIndex;
		}
		public String getProcessName() {
        return processName;
    }
    public String getStatement() {
        return statement;
    }
    public String getNodeId() {
          return nodeId;
    }
    public String getNodeName() {
        return nodeName;
    }
    public List getStatusList() {
          return statusList;
    }

    public List getTransitionList() {
          return transitionList;
    }

    /**
     * Same count as size().
     */
    public int getFormDataNum() {
        return size();
    }


    public String getReturnPage() {
     return returnPage;
    }


    public String getStartPage() {
        return startPage;
    }


    public String getProcessFlowType() {
           return processFlowType;
    }


    public String getUIType() {
           return UIType;
    }


  public String getReturnPageTemplate() {
    return returnPageTemplate;
  }


  public String getStartPageTemplate() {
    return startPageTemplate;
  }



}
