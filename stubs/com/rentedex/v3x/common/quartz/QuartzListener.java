/* Stand-in for the V3X platform class com.rentedex.v3x.common.quartz.QuartzListener: only the members the engine calls. */
package com.rentedex.v3x.common.quartz;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Owner of the platform's one Quartz scheduler: made by Quartz's {@link StdSchedulerFactory}
 * with an in-memory job store ({@code RAMJobStore}) and a small pool of daemon worker threads,
 * started when it is first asked for.
 */
public final class QuartzListener {

    private static final Log log = LogFactory.getLog(QuartzListener.class);

    static final String SCHEDULER_NAME = "V3XQuartzScheduler";

    private static Scheduler scheduler;

    private QuartzListener() {
    }

    /**
     * @return the started scheduler; the same one on every call until someone shuts it down,
     *         after which the next call makes and starts a new one
     */
    public static synchronized Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null || scheduler.isShutdown()) {
            Properties props = new Properties();
            props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, SCHEDULER_NAME);
            props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_ID, "NON_CLUSTERED");
            props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
            props.setProperty("org.quartz.threadPool.threadCount", "3");
            props.setProperty("org.quartz.threadPool.threadPriority", String.valueOf(Thread.NORM_PRIORITY));
            props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
            Scheduler created = new StdSchedulerFactory(props).getScheduler();
            created.start();
            scheduler = created;
            log.info("Quartz scheduler " + SCHEDULER_NAME + " started (RAMJobStore)");
        }
        return scheduler;
    }
}
