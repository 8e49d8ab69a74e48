/*
 * Quartz job for the workflow engine whose execute method has an empty body, so every scheduled
 * run returns at once, doing no work and throwing nothing.
 */
package com.rentedex.v3x.common.workflow.engine.org;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 工作流引擎的Quartz定时任务，execute目前为空实现。<br>
 */
public class WorkflowHelper implements Job {
	static Log log = LogFactory.getLog(WorkflowHelper.class);

    /**
     * 默认构造函数
     */
    public WorkflowHelper() {
        super();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    public void execute(JobExecutionContext context)
            throws JobExecutionException {}

}
