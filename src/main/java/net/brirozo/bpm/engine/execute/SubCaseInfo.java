/*
 * Serializable record linking a sub-case to its domain and starting activity; toString renders
 * domain d, case 5 and activity sp1 as d:5@sp1.
 */
package net.brirozo.bpm.engine.execute;

import java.io.Serializable;

/**
 * 子流程节点所启动的子case
 */
public class SubCaseInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    /** 启动子case的子流程节点 */
    public String activityId;

    public long caseId;

    /** 子case所在引擎的域 */
    public String domain;

    public String toString() {
        return domain + ":" + caseId + "@" + activityId;
    }
}
