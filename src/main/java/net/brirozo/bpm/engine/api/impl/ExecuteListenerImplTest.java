package net.brirozo.bpm.engine.api.impl;

import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.api.ExecuteListener;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * 引擎运行时监听器实现类</pre>
 */	
public class ExecuteListenerImplTest implements ExecuteListener
{
	/**
	 * Every callback in this class logs through this one static logger, so all its messages share
	 * this class's category name.
	 */
	private static Log log = LogFactory.getLog(
										ExecuteListenerImplTest.class);

	/**
	 * 当引擎将一流程活动置于准备态时，激发此事件
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @param activityDef BPMActivity - 要处于准备态的流程活动定义
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onActivityReady(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance,
							BPMActivity activityDef)
		throws BPMException{
		// Every callback here returns true. The engine therefore never takes the failure path the
		// interface describes for a false result, which raises an exception.
		log.info("do onActivityReady");
		return true;
	}

	/**
	 * 当引擎将一流程活动置于准备态时，激发此事件
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @param activityDef BPMActivity - 要处于准备态的流程活动定义
	 * @param isSendMessage - 是否发送消息
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onActivityReady(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance,
							BPMActivity activityDef,
							Boolean isSendMessage)
		throws BPMException{
		// isSendMessage is a boxed Boolean and may be null. Concatenation prints it as "null"
		// instead of throwing.
		log.info("do onActivityReady,isSendMessage:=" + isSendMessage);
		return true;
	}

	/**
	 * 当系统移去不需要或不再需要的流程活动时，激发此事件
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @param activityDef BPMActivity - 要移去的活动定义
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onActivityRemove(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance,
							BPMActivity activityDef)
		throws BPMException{
		// Nothing about the removed activity is read; the callback only records that it ran.
		log.info("do onActivityRemove");
		return true;
	}

	/**
	 * 流程结束时，激发此事件（流程的结束节点结束后）
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onCaseFinish(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance)
		throws BPMException{
		// The finish, cancel, resume, suspend and replace callbacks follow the same pattern: one
		// fixed log line, no argument read, true returned.
		log.info("do onCaseFinish");
		return true;
	}

	/**
	 * 流程实例被取消时，激发此事件
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onCaseCancel(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance)
		throws BPMException{
		log.info("do onCaseCancel");
		return true;
	}

	/**
	 * 流程实例被恢复时，激发此事件
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onCaseResume(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance)
		throws BPMException{
		log.info("do onCaseResume");
		return true;
	}

	/**
	 * 流程实例被暂停时，激发此事件
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onCaseSuspend(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance)
		throws BPMException{
		log.info("do onCaseSuspend");
		return true;
	}

	/**
	 * 流程实例被替换流程定义（替换流程）时，激发此事件
	 * @param engineDomain - bpm引擎实例的域目录参数
	 * @param processDef BPMProcess - 流程定义
	 * @param caseInstance BPMCase - 当前流程实例
	 * @return boolean - true/false 执行处理流程是否成功，
	 * 					        如果返回false，会抛出异常信息
	 */
	public boolean onCaseReplaceProcess(String engineDomain, 
							BPMProcess processDef,
							BPMCase caseInstance)
		throws BPMException{
		log.info("do onCaseReplaceProcess");
		return true;
	}
     /**
      * This callback writes no log line and does not read addNewProcess or isSetCanDelete. A
      * back-to-ready transition leaves no trace here and always succeeds.
      */
     public boolean onActivityBackReady(String engineDomain, 
                                        BPMProcess processDef,
                                        BPMCase caseInstance,
                                        BPMActivity targetActivity ,boolean addNewProcess, boolean isSetCanDelete )
		throws BPMException{
		return true;
	}

	
}
