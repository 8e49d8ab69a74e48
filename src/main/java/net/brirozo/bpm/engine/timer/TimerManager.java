/*
 * Schedules and tracks Quartz jobs for the workflow engine: one-shot jobs that start timer
 * activities, deadline reminders for human activities, and a recurring message-handling job. One
 * shared instance is created through getTimerManager or Init, whose init reads the timer and
 * database configuration and takes the scheduler from QuartzListener. Every scheduling method then
 * works on that shared sched field. As an ExecuteListener, the engine calls onActivityReady and
 * onCaseCancel, which add or remove jobs. Job names are built from domain, case id and node id, so
 * a later call can find and replace the job an earlier call scheduled; getTimerJob lists jobs by
 * filter and also drives removal by case.
 */
package net.brirozo.bpm.engine.timer;

import com.rentedex.v3x.common.quartz.QuartzListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.brirozo.bpm.database.DatabaseConfig;
import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMRentedexPolicy;
import net.brirozo.bpm.definition.BPMStatus;
import net.brirozo.bpm.definition.BPMTimeActivity;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.engine.api.ExecuteListener;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ActionRunner;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.message.MessageMetaManager;
import net.brirozo.bpm.engine.message.MessageWorker;
import net.brirozo.bpm.util.MessageUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.helpers.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 
 底层的时间管理 基于Quartz 提供基本的JOB Timer管理，并实现 ExecuteListener 时间流程管理类通常调用此类的方法
 */

public class TimerManager implements ExecuteListener{

	private StdSchedulerFactory sf;
	/**
	 * Stays null until init reaches its last step; getTimerManager refuses to return the instance
	 * while it is null, and the scheduling methods dereference it directly.
	 */
	private Scheduler sched;

	/**
	 * database1 names the main connection; database2 is read only when the main connection uses
	 * JTA, and then it must exist and must not itself be JTA.
	 */
	private String database1;
	private String database2;
	private String driverDelegateClass;

	/**
	 * Group names used when scheduling and looking up jobs: time-activity jobs go in Case,
	 * deadline reminders in Deadline and the message job in Message; fireTimeJob keeps jobs of the
	 * Process group after firing them instead of deleting them.
	 */
	public final static String PROCESS_GROUP = "Process";
	public final static String CASE_GROUP = "Case";
	public final static String DEADLINE_GROUP = "Deadline";
	public final static String MESSAGE_GROUP = "Message";
	private static Log log = LogFactory.getLog("net.brirozo.TimerManager");
	/**
	 * The single shared instance, created lazily by getTimerManager or Init.
	 */
	private static TimerManager timer;
	private static final String MSG_JOB_NAME = "BRIROZO_MESSAGE_JOB_NAME";

	/**
	 * Synchronized so that concurrent first calls create and initialise only one instance; later
	 * calls just return it.
	 */
	public synchronized static TimerManager getTimerManager() throws BPMException{
		if(timer == null){
			timer = new TimerManager();
			timer.init();
		}
		// sched is still null when init returned early because the main database configuration was
		// missing, so callers get an exception instead of an instance that would fail on its first
		// scheduling call.
		if(timer.sched==null)
			throw new BPMException("TIMER_ERROR", new Object[]{MessageUtil.getString("Timer.InitError")});
		return timer;
	}
	
	/**
	 * Unlike getTimerManager, this runs init again even when the instance already exists, so the
	 * configuration is reread and sched is taken again.
	 */
	public static void Init() throws BPMException {
		if(timer == null){
			timer = new TimerManager();
		}
		timer.init();
	}
	
	/**
	 * Does nothing if no instance was ever created.
	 */
	public static void Shutdown() throws BPMException {
		if(timer != null)
			timer.shutdown();
	}
	
	private TimerManager() {
	}

	public void shutdown() throws BPMException {
		// Checks isShutdown first, so calling shutdown a second time does not stop the scheduler
		// again.
		if (sched != null) {
			try {
				if (!sched.isShutdown()){
					sched.shutdown();
				}
			} catch (SchedulerException e) {
				e.printStackTrace();
				throw new BPMException("TIMER_ERROR", "shutdown error! "+ e.getMessage());
			}
		}
	}

	/**
	 * Reads the names of both connections, resolves the main one and returns without a scheduler
	 * if it is missing; otherwise it builds the job-store properties and finally takes the
	 * scheduler from QuartzListener.
	 */
	public void init() throws BPMException {
		try {
			database1 = TimerConfig.getTimerConfig().getDatabase1();
			database2 = TimerConfig.getTimerConfig().getDatabase2();
			driverDelegateClass = TimerConfig.getTimerConfig().getDriverDelegateClass();
			DatabaseConfig dataconfig = DatabaseConfig.getConfig(database1);
			// Returning here leaves sched null, which getTimerManager reports as an initialisation
			// error.
			if (dataconfig == null) {
				System.out.println(MessageUtil.getString("Timer.NeedDataConnection"));
				return;
			}
			sf = new StdSchedulerFactory();
			Properties prop = new Properties();
			prop
					.setProperty("org.quartz.threadPool.class",
							"org.quartz.simpl.SimpleThreadPool");
			prop.setProperty("org.quartz.threadPool.threadCount", "1");
			prop.setProperty("org.quartz.threadPool.threadPriority", "5");
		    prop.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
		    prop.setProperty("org.quartz.scheduler.idleWaitTime", "5000");
		    prop.setProperty("org.quartz.scheduler.dbFailureRetryInterval", "10000");
			prop.setProperty("org.quartz.jobStore.tablePrefix", "jk_");
			prop.setProperty("org.quartz.jobStore.useProperties", "true");
			String db = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
			prop
					.setProperty(
							"org.quartz.jobStore.selectWithLockSQL",
							"SELECT * FROM {0}LOCKS WHERE LOCK_NAME = ?");
			// An explicitly configured delegate class always wins; otherwise the dialect picks
			// one, and a dialect not listed keeps StdJDBCDelegate.
			if(driverDelegateClass!=null&&!driverDelegateClass.trim().equals("")){
				db = driverDelegateClass ;
			}else{
				if (dataconfig.getDialect().equals("HSQL")) {
					db = "org.quartz.impl.jdbcjobstore.HSQLDBDelegate";
				} else if (dataconfig.getDialect().equals("Oracle")) {
					db = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
				} else if (dataconfig.getDialect().equals("SQLServer")) {
					prop
							.setProperty(
									"org.quartz.jobStore.selectWithLockSQL",
									"SELECT * FROM {0}LOCKS UPDLOCK WHERE LOCK_NAME = ?");
					db = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
				} else if (dataconfig.getDialect().equals("DB2")) {
					db = "org.quartz.impl.jdbcjobstore.DB2v7Delegate";
				}
			}
			prop.setProperty("org.quartz.jobStore.driverDelegateClass", db);
			// With JTA the second connection is required; a missing one or a JTA one both end in a
			// TIMER_ERROR exception.
			if (dataconfig.getTransaction_type().equals("JTA")) {
				prop.setProperty("org.quartz.jobStore.class",
						"org.quartz.impl.jdbcjobstore.JobStoreCMT");
				prop.setProperty("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "true");
				if (dataconfig.getJta_UserTransaction() != null
						&& !dataconfig.getJta_UserTransaction().equals("")) {
					prop.setProperty("org.quartz.scheduler.userTransactionURL",
							dataconfig.getJta_UserTransaction());
				}
				prop.setProperty("org.quartz.jobStore.nonManagedTXDataSource",
						"nonManager");
				DatabaseConfig dataconfig2 = DatabaseConfig
						.getConfig(database2);
				if (dataconfig2 == null) {
					throw new BPMException("TIMER_ERROR", new Object[]{MessageUtil.getString("Timer.NeedDataConnection2")});
				} else {
					if (dataconfig2.getTransaction_type().equals("JTA")) {
						throw new BPMException("TIMER_ERROR",new Object[]{MessageUtil.getString("Timer.NeedDataConnection2Error")});
					} else {
						if (dataconfig2.getType().equals("direct")) {
							prop.setProperty(
											"org.quartz.dataSource.nonManager.URL",
											dataconfig2.getConnection_url());
							prop.setProperty(
											"org.quartz.dataSource.nonManager.driver",
											dataconfig2.getDriver_class());
							prop.setProperty(
											"org.quartz.dataSource.nonManager.user",
											dataconfig2.getUsername());
							String password = dataconfig2.getPassword() == null  ? "" : dataconfig2.getPassword();
							prop.setProperty(
											"org.quartz.dataSource.nonManager.password",
											password);
						} else {
							prop
									.setProperty(
											"org.quartz.dataSource.nonManager.jndiURL",
											dataconfig2.getDatasource());
						}
					}
				}
			} else {
				prop.setProperty("org.quartz.jobStore.class",
						"org.quartz.impl.jdbcjobstore.JobStoreTX");
			}
			if (dataconfig.getType().equals("direct")) {
				prop.setProperty("org.quartz.jobStore.dataSource", "myDS");
				prop.setProperty("org.quartz.dataSource.myDS.URL", dataconfig
						.getConnection_url());
				prop.setProperty("org.quartz.dataSource.myDS.driver",
						dataconfig.getDriver_class());
				prop.setProperty("org.quartz.dataSource.myDS.user", dataconfig
						.getUsername());
				String password = dataconfig.getPassword() == null  ? "" : dataconfig.getPassword();
				prop.setProperty("org.quartz.dataSource.myDS.password",
						password);
			} else {
				prop.setProperty("org.quartz.jobStore.dataSource", "myDS2");
				prop.setProperty("org.quartz.dataSource.myDS2.jndiURL",
						dataconfig.getDatasource());
			}
			// The scheduler comes from QuartzListener; the properties built above are not handed
			// to it here.
			sched=QuartzListener.getScheduler();
        } catch (SchedulerException e) {
			e.printStackTrace();
			throw new BPMException("TIMER_ERROR");
		} catch (BPMException e1) {
			throw e1;
		}
        catch (Exception e) {
			e.printStackTrace();
			throw new BPMException("TIMER_ERROR");
		}
	}

	
	public void addProcess(String domain,BPMProcess process) throws BPMException {
	}
	
	public void removeProcess(String domain,BPMProcess process) throws BPMException{
	}
	
	private void addTimeStartStatus(String domain,BPMProcess process,BPMStatus status) throws BPMException{
	}

	/**
	 * Parses the trimmed text of any object, so " 45 " gives 45; null or non-numeric text gives 0,
	 * which callers treat as no value.
	 */
	private static long toLong(Object value){
		if(value == null) return 0;
		try{
			return Long.parseLong(value.toString().trim());
		}catch(NumberFormatException e){
			return 0;
		}
	}

	private Trigger createTrigger(String type,long day,int hour,int min ) {
		Trigger trigger = null;
		if( type.equals("day") ){
			trigger = TriggerUtils.makeDailyTrigger(hour,min);
		}else if(type.equals("week")){
			trigger = TriggerUtils.makeWeeklyTrigger((int)day+1,hour,min);
		}else{
			trigger = TriggerUtils.makeMonthlyTrigger((int)day,hour,min);			
		}
		return trigger;
	}

	private String getStatusJobName(String domain,BPMProcess process,BPMStatus status){
		return domain+"."+process.getId()+"."+status.getId();
	}

	/**
	 * Computes the firing time from the node's time type, returns false without scheduling when
	 * the time cannot be resolved or is not in the future, and otherwise schedules one
	 * StartActivityJob in the Case group and returns true.
	 */
	public boolean addTimeActivity(String domain,BPMProcess process,BPMCase theCase,BPMTimeActivity timeNode)throws BPMException{
		//设在图上的时间节点
        long theDate;//启动时间   		
        //绝对时间
        if(timeNode.getTimeType()==BPMTimeActivity.TIMETYPE_ABSOL){
        	// Absolute time adds hour and minute to the day value: hour 9, minute 30 adds 570
        	// minutes, 34,200,000 ms. Relative time counts from now: day 1, hour 2, minute 30
        	// gives (24+2)*60+30 = 1590 minutes, 95,400,000 ms.
        	theDate = timeNode.getDay() +
        	((timeNode.getHour()*60L+timeNode.getMinute())*60*1000);	        
        }else if(timeNode.getTimeType()==BPMTimeActivity.TIMETYPE_RELAT){
        	//相对时间
    		theDate =System.currentTimeMillis() + (((timeNode.getDay()*24L+timeNode.getHour())*60+timeNode.getMinute())*60*1000);
        }
        //时间变量:取向量的值 或字段值
        else{
        	// Any other time type reads a date from a variable or field through ActionRunner; a
        	// null date schedules nothing.
        	Date date = ActionRunner.getTimerVar(domain,theCase,timeNode,process);
        	if(date==null)
        		return false;
        	theDate=date.getTime();
        }
        //计算出来的时间已经过期
		if(theDate<=System.currentTimeMillis()){
			// A time equal to or before now is treated as expired, so no job is created and the
			// caller gets false.
			return false;
		}
		// Same name that onActivityReady deletes before calling here, so readying a node again
		// replaces its job instead of adding a second one.
		String jobName = getActivityJobName(domain,theCase,timeNode);
		JobDetail job = new JobDetail(jobName, CASE_GROUP,
				StartActivityJob.class);
		String caseIdStr = String.valueOf(theCase.getId());
		// Values are stored as strings; getTimerJob parses caseId and createDate back with
		// Long.parseLong.
		job.getJobDataMap().put("caseId", caseIdStr);
		job.getJobDataMap().put("nodeId", timeNode.getId());
		job.getJobDataMap().put("domain", domain);
		job.getJobDataMap().put("processId", theCase.getProcessId());
		job.getJobDataMap().put("createDate",Long.toString(System.currentTimeMillis()));
		//timerJob定时事件
		job.setDescription(MessageUtil.getString("Timer.ProcessTimerNode",
           new Object[]{process.getName(),timeNode.getName()}));
		SimpleTrigger trigger = new SimpleTrigger(jobName, CASE_GROUP);
		// A trigger missed while the scheduler was down fires as soon as it runs again.
		trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
			trigger.setStartTime(new Date(theDate));
			try {
				sched.scheduleJob(job, trigger);
				return true;
			} catch (SchedulerException e) {
				e.printStackTrace();
				throw new BPMException("TIMER_ERROR");
			}
	}

	/**
	 * Deletes every job of one case in the Case or Deadline group by listing them through
	 * getTimerJob. A case id of 0 returns at once, because getTimerJob reads 0 as any case and
	 * would return the jobs of all cases.
	 */
	private void removeTimeJobByCase(long caseId,String group)throws BPMException{
		if(caseId==0) return;
		int jobType = 0 ;
		if(group.equals(CASE_GROUP)){
			jobType = TimerJobInfo.JOB_TYPE_TIMENODE ;
		}else if(group.equals(DEADLINE_GROUP)){
			jobType = TimerJobInfo.JOB_TYPE_DEADLINE ;
		}else{
			// Other groups, including Process and Message, are not removed per case.
			return ;
		}
		// No process or date filter, start at index 0, and length 0 becomes 1000, so one call
		// removes at most 1000 jobs.
		List list = this.getTimerJob(jobType,caseId,null,null,null,0,0);
		for(int i=0;i<list.size();i++){
			TimerJobInfo info = (TimerJobInfo)list.get(i);
			removeTimeJob(info.getName(),group);
		}
	}
	
	/**
	 * Returns what deleteJob reports, so false means no job with that name existed; a null or
	 * empty name returns false without touching the scheduler.
	 */
	public boolean removeTimeJob(String name,String group)throws BPMException{
		try {
			if(name==null||name.equals("")) return false;
			return sched.deleteJob(name,group);
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new BPMException("TIMER_ERROR");
		}
	}
	
	/**
	 * Runs a job immediately through triggerJob; false means the name is empty or no such job
	 * exists. Except in the Process group, the job is then deleted.
	 */
	public boolean fireTimeJob(String name,String group)throws BPMException{
		try {
			if(name==null||name.equals("")) return false;
			JobDetail job = sched.getJobDetail(name,group);
			if(job==null) return false;
			sched.triggerJob(name, group);
			//重复的任务不删除
			if(PROCESS_GROUP.equals(group)) return true;
			// A pause of 3000 ms comes between the manual trigger and the delete; an interrupted
			// sleep is swallowed so the delete still runs.
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}
			sched.deleteJob(name,group);
			return true;
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new BPMException("TIMER_ERROR");
		}
	}
	
	/**
	 * Builds domain.caseId.nodeId, for example d.42.n7; deadline jobs append 1 or 2, giving
	 * d.42.n71 and d.42.n72.
	 */
	private String getActivityJobName(String domain,BPMCase theCase,BPMActivity timeNode){
		return domain+"."+String.valueOf(theCase.getId())+"."+timeNode.getId();
	}
	
	//当一个活动就绪的时候
	@Override
	public boolean onActivityReady(String domain,BPMProcess process,BPMCase theCase,BPMActivity activity)throws BPMException{
		// Timer activities get their job deleted and rebuilt, so the firing time is recomputed
		// each time the node becomes ready, and the result of addTimeActivity is returned. Human
		// activities get deadline reminders and always return true; other activity types do
		// nothing and return true.
		if(activity.getBPMObjectType()==ObjectName.BPMTimeActivity){
			if(log.isDebugEnabled()){
				log.debug("TimerManager onActivityReady "+activity.getName());
			}
			//重新计算启动时间
			//先删除 
			removeTimeJob(getActivityJobName(domain,theCase,(BPMTimeActivity)activity),CASE_GROUP);
			//重设
			return addTimeActivity(domain,process,theCase,(BPMTimeActivity)activity);
		}
		//当节点是HUMEN 节点时就绪后，增加一个超期时间监听事件。
		else if(activity.getBPMObjectType()==ObjectName.BPMHumenActivity){
			addActivityDealLineEvent(domain,process,theCase,(BPMHumenActivity)activity);
			return true;
		}
		return true;
	}
	/*
	 *	带isSendMessage参数的重载，处理与上一方法相同，isSendMessage在此不使用
	 */
	@Override
	public boolean onActivityReady(String domain,BPMProcess process,BPMCase theCase,BPMActivity activity,Boolean isSendMessage)throws BPMException{
		// Same handling as the four-argument overload; isSendMessage is not read.
		if(activity.getBPMObjectType()==ObjectName.BPMTimeActivity){
			if(log.isDebugEnabled()){
				log.debug("TimerManager onActivityReady "+activity.getName());
			}
			//重新计算启动时间
			//先删除 
			removeTimeJob(getActivityJobName(domain,theCase,(BPMTimeActivity)activity),CASE_GROUP);
			//重设
			return addTimeActivity(domain,process,theCase,(BPMTimeActivity)activity);
		}
		//当节点是HUMEN 节点时就绪后，增加一个超期时间监听事件。
		else if(activity.getBPMObjectType()==ObjectName.BPMHumenActivity){
			addActivityDealLineEvent(domain,process,theCase,(BPMHumenActivity)activity);
			return true;
		}
		return true;
	}
	
	/**
	 * 人工活动就绪时, 按节点权限(BPMRentedexPolicy)的处理期限 dealTerm 和提前提醒时间 remindTime(都是分钟)
	 * 安排超期事件任务(CreateDeadlineEventJob): 有提前提醒时先在期限前 remindTime 分钟提醒一次, 再在期限到时提醒;
	 * 第一次提醒触发事件15, 以后的触发事件16。没有期限时不安排。
	 */
	private void addActivityDealLineEvent(String domain,BPMProcess process,BPMCase theCase,BPMHumenActivity activity) throws BPMException{
		//先去掉上次就绪时安排的任务
		removeTimeJob(getActivityJobName(domain,theCase,activity)+1,DEADLINE_GROUP);
		// Both possible reminder names are removed first, so a node readied again never keeps a
		// reminder from an earlier round.
		removeTimeJob(getActivityJobName(domain,theCase,activity)+2,DEADLINE_GROUP);
		BPMRentedexPolicy policy = activity.getRentedexPolicy();
		// Without a policy, or with a term of 0 or less after toLong, no reminder is scheduled.
		if(policy == null) return;
		long dealTerm = toLong(policy.getdealTerm());
		if(dealTerm <= 0) return;
		long remindTime = toLong(policy.getRemindTime());
		// Example: dealTerm 120 and remindTime 30 give a deadline now+7,200,000 ms, an early
		// reminder numbered 1 at now+5,400,000 ms and a final one numbered 2 at the deadline.
		long deadline = System.currentTimeMillis() + dealTerm*60*1000L;
		int num = 0;
		// A remindTime of 0 or not shorter than the term skips the early reminder, so the deadline
		// reminder alone gets number 1.
		if(remindTime > 0 && remindTime < dealTerm){
			addMessage(domain,process,theCase,activity,deadline - remindTime*60*1000L,++num);
		}
		addMessage(domain,process,theCase,activity,deadline,++num);
	}
	private void addMessage(String domain,BPMProcess process,BPMCase theCase,
			BPMHumenActivity activity,long theDate,int num) throws BPMException{
		// The num suffix keeps the two reminders of one node apart and matches the names
		// addActivityDealLineEvent deletes.
		String jobName = getActivityJobName(domain,theCase,activity)+num;
		
		JobDetail job = new JobDetail(jobName, DEADLINE_GROUP,
				CreateDeadlineEventJob.class);
		String caseIdStr = String.valueOf(theCase.getId());
		job.getJobDataMap().put("caseId", caseIdStr);
		job.getJobDataMap().put("processId",process.getId());
		job.getJobDataMap().put("nodeId", activity.getId());
		job.getJobDataMap().put("domain", domain);
		job.getJobDataMap().put("processIndex", theCase.getProcessIndex());
		// num is stored as text beside the case, process and node ids so the job can tell the
		// early reminder from the final one.
		job.getJobDataMap().put("num", String.valueOf(num));
		job.getJobDataMap().put("createDate",Long.toString(System.currentTimeMillis()));
		job.setDescription(MessageUtil.getString("Timer.ProcessTimeOut",
				new Object[]{process.getName(),caseIdStr,activity.getName(),new Integer(num)}));
		SimpleTrigger trigger = new SimpleTrigger(jobName, DEADLINE_GROUP);
		// One-shot trigger starting at theDate; the misfire rule decides what happens if the
		// scheduler was down at that moment.
		trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
		trigger.setStartTime(new Date(theDate));
		try {
			sched.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new BPMException("TIMER_ERROR");
		}
	}

	//当一个活动删除的时候
	@Override
	public boolean onActivityRemove(String domain,BPMProcess process,BPMCase theCase,BPMActivity activity)throws BPMException{
		return true;
	}
	
	//当一个process结束的时候
	@Override
	public boolean onCaseFinish(String domain,BPMProcess process,BPMCase theCase)throws BPMException{
		return true;
	}
	
	//当一个process cancel的时候
	@Override
	public boolean onCaseCancel(String domain,BPMProcess process,BPMCase theCase) throws BPMException{
        // Removes only the groups the process uses: Case jobs when it has time nodes and Deadline
        // jobs when it has deadline nodes.
        if(process.hasTimeNode()){
        	removeTimeJobByCase(theCase.getId(),TimerManager.CASE_GROUP);
        }
        if(process.hasDeadlineNode()){
        	removeTimeJobByCase(theCase.getId(),TimerManager.DEADLINE_GROUP);
        }
		return true;
	}
	
	//当一个process resume的时候
	@Override
	public boolean onCaseResume(String domain,BPMProcess process,BPMCase theCase) throws BPMException{
		return true;
	}
	
	@Override
	public boolean onCaseSuspend(String domain,BPMProcess process,BPMCase theCase) throws BPMException{
		return true;
	}

	@Override
	public boolean onCaseReplaceProcess(String domain,BPMProcess process,BPMCase theCase) throws BPMException{
		return true;
	}

	
	// JobType: 1 = Case, 2 = Process, 3 = Deadline
	public List getTimerJob(int JobType ,long caseId,String processId,Date nextFireDateAfter,Date nextFireDateBefor,int begin,int length)throws BPMException{
		// Lists jobs of one group as TimerJobInfo, keeping those that match every given filter; a
		// null or zero filter matches everything.
		String groupName = null ;
		List list = new ArrayList();
		if(begin<0) begin = 0 ;
		// A negative begin becomes 0 and a length of 0 or less becomes 1000.
		if(length<=0) length = 1000 ;
		// An unknown JobType leaves groupName null and yields an empty list.
		switch (JobType){
		case TimerJobInfo.JOB_TYPE_TIMENODE:
			groupName = CASE_GROUP ;
			break;
		case TimerJobInfo.JOB_TYPE_TIMEPROCESS:
			groupName = PROCESS_GROUP ;
			break;
		case TimerJobInfo.JOB_TYPE_DEADLINE:
			groupName = DEADLINE_GROUP ;
			break;		
		}
		if(groupName==null) return list ;
		try {
			String[] names = sched.getJobNames(groupName);
			// begin indexes the raw name list before filtering, so paging skips jobs whether or
			// not they match.
			for(int j=begin;j<names.length;j++){
				JobDetail job = sched.getJobDetail(names[j],groupName);
				Trigger trigger = sched.getTrigger(names[j], groupName);
				if(job==null||trigger==null) continue ;
				String processid = null ;
				if(job.getJobDataMap()!=null){
					processid = job.getJobDataMap().getString("processId");
				}
				// caseId 0 accepts any case; an empty processId accepts any process.
				if(caseId==0||caseId==Long.parseLong(job.getJobDataMap().getString("caseId"))){
					if(processId==null||processId.equals("")||processId.equals(processid)){
						// Both date bounds are exclusive: a job whose next fire time equals a
						// bound is left out.
						if(nextFireDateAfter==null||nextFireDateAfter.before(trigger.getNextFireTime())){
							if(nextFireDateBefor==null||nextFireDateBefor.after(trigger.getNextFireTime())){
								TimerJobInfo info = new TimerJobInfo(names[j],groupName);
								info.setDesc(job.getDescription());
								info.setProcessId(processid);
								String createDateStr = (String)job.getJobDataMap().get("createDate");
								if(createDateStr!=null)
									info.setCreateDate(new Date(Long.parseLong(createDateStr)));
								info.setNextFireDate(trigger.getNextFireTime());
								info.setStartDate(trigger.getStartTime());
								info.setEndDate(trigger.getEndTime());
								list.add(info);
								// Stops as soon as length matching jobs are collected.
								if(list.size()>=length) return list;
							}
						}
					}
				}
			}
			return list;
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new BPMException("TIMER_ERROR");
		}
	}

	//启动消息
	public void startMessageJob() throws BPMException{
		try {
			// Deleting first lets a new interval take effect when this method is called again.
			sched.deleteJob(MSG_JOB_NAME, MESSAGE_GROUP);
			Trigger trigger = null ;
			int minutes = 1 ;
			try{
				// Text that is not a number keeps the default of 1 minute.
				minutes = new Integer(MessageMetaManager.getManager().getMinutes()).intValue();
			}catch(NumberFormatException e){}
			// A value of 0 disables the message job; because of the delete above, a running one is
			// also stopped.
			if(minutes==0) return ;
			trigger = TriggerUtils.makeMinutelyTrigger(minutes);
			if(trigger==null) return ;
			trigger.setName(MSG_JOB_NAME);
			trigger.setGroup(PROCESS_GROUP);
			trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT);
			// First run 30 seconds from now, then every minutes minutes; the trigger is named
			// after the job but placed in the Process group.
			long theDate = System.currentTimeMillis()+30000L;
			trigger.setStartTime(new Date(theDate));
			JobDetail job = new JobDetail(MSG_JOB_NAME,MESSAGE_GROUP,MessageWorker.class);
			job.setDescription("Message Handly");
			try {
				// If a job with this name already exists, the error is ignored and the existing
				// job stays.
				sched.scheduleJob(job, trigger);
			} catch(ObjectAlreadyExistsException e) {
	            //ignor...
	        }
			return ;
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new BPMException("TIMER_ERROR");
		}
	}
	
	
	/**
	 * Returns the shared scheduler directly; it is null if init never obtained one.
	 */
	public Scheduler getSched() {
		return sched;
	}

	@Override
	public boolean onActivityBackReady(String engineDomain, BPMProcess process,
			BPMCase theCase, BPMActivity activity, boolean isSendMessage,
			boolean isUseAdditionUserIds) throws BPMException {
		// Returning to an activity schedules nothing here.
		return true;
	}

}
