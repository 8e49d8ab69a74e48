/*
 * Records work-item events: each recording method builds a BPMWorkItemLog from the item, picks an
 * integer action code from its arguments or the item's current fields, and appends the entry with
 * item.addLog. Three lookup helpers turn a semicolon-separated list of user ids into a
 * semicolon-joined list of names, account short names or account ids through the item's
 * organization manager. The class holds no state besides the shared static logger, so calls can
 * come in any order.
 */
package net.brirozo.bpm.task.log;

import com.rentedex.v3x.common.organization.sharemodel.User;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.task.HistoryWorkitemDAO;
import net.brirozo.bpm.task.WorkitemDAO;
import net.brirozo.bpm.task.WorkitemInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Recorder {
	/**
	 * Used only by the lookup helpers; in the recording methods a local variable named log shadows
	 * this field and means the new work-item entry.
	 */
	private static Log log = LogFactory.getLog("net.brirozo.engine.Log");
	
	/**
	 * 工作项创建时调用
	 *@param item
	 */
	public static void createItem(WorkitemDAO item){
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(0);
		 item.addLog(log);
	}
	
	/**
	 * 根据用户ID（以分号分隔）返回用户姓名
	 *@param item
	 *@param userId
	 *@return 以分号分隔的姓名
	 */
	public static String getUserName(WorkitemInfo item,String userId) {
		// Null item, null ids or an empty string give null, not an empty string.
		if(item == null || userId == null || userId.equals("")){
			return null;
		}
		// An id whose lookup throws BPMException is logged and left out, so the output can hold
		// fewer entries than the input.
		String[] users = userId.split(";");
		String retStr = "";
		for(int i = 0; i <users.length; i++){
			
			User user = null;
			try {
				user = item.getWorkFlowOrgManager().getUserById(users[i]);
			} catch (BPMException e) {
				log.error("", e);
			}
			if(user != null){
				// The separator is added for every position after the first, so if ids "u1;u2"
				// both resolve to n1 and n2 the result is "n1;n2".
				if(i != 0)
					retStr += ";";
				retStr += user.getName();
			}
		}
		return retStr;
	}
	
	/**
	 * 根据用户ID（以分号分隔）返回用户所属单位简称
	 *@param item
	 *@param userId
	 *@return 以分号分隔的单位简称
	 */
	public static String getUserAccountShortName(WorkitemInfo item,String userId) {
		if(item == null || userId == null || userId.equals("")){
			return null;
		}
		String[] users = userId.split(";");
		String retStr = "";
		for(int i = 0; i <users.length; i++){
			
			User user = null;
			try {
				user = item.getWorkFlowOrgManager().getUserById(users[i]);
			} catch (BPMException e) {
				log.error("", e);
			}
			if(user != null){
				if(i != 0)
					retStr += ";";
				retStr += user.getAccountShortName();
			}
		}
		return retStr;
	}
	
	/**
	 * 根据用户ID（以分号分隔）返回用户所属单位ID
	 *@param item
	 *@param userId
	 *@return 以分号分隔的单位ID
	 */
	public static String getUserAccountId(WorkitemInfo item,String userId) {
		if(item == null || userId == null || userId.equals("")){
			return null;
		}
		String[] users = userId.split(";");
		String retStr = "";
		for(int i = 0; i <users.length; i++){
			
			User user = null;
			try {
				user = item.getWorkFlowOrgManager().getUserById(users[i]);
			} catch (BPMException e) {
				log.error("", e);
			}
			if(user != null){
				if(i != 0)
					retStr += ";";
				retStr += user.getAccountId();
			}
		}
		return retStr;
	}
	
	/**
	 * 工作项重新分配时调用
	 *@param userId
	 *@param performer
	 *@param item
	 */
	public static void assignItem(String userId,String performer,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // The performer is read at call time, so this must run before the caller changes the
		 // performer: 13 if one was already set, 1 if there was none.
		 if(item.getPerformer()!=null && !item.getPerformer().equals(""))
		 {		 
			 log.setAction(13);
		 }else{
			 log.setAction(1);
		 }
		 item.addLog(log);
	}
	
	/**
	 * 传阅任务时调用
	 *@param user
	 *@param item
	 */
	public static void cancelItem(String user,WorkitemDAO item) {
		item.getDataMap();
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // Null user gives 20, an empty string gives 21, and any other value gives 2.
		 if(user == null)
			 log.setAction(20);
		 else if(user.equals("")){
			 log.setAction(21);
		 }
		 else {
			 log.setAction(2);
		 }
		 item.addLog(log);
	}
	
	/**
	 * 知会任务时调用
	 *@param user
	 *@param item
	 */
	public static void informItem(String user,WorkitemDAO item) {
		item.getDataMap();
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // Uses the same three codes as the circulation case: null gives 20, empty gives 21,
		 // otherwise 2.
		 if(user == null)
			 log.setAction(20);
		 else if(user.equals("")){
			 log.setAction(21);
		 }
		 else {
			 log.setAction(2);
		 }
		 item.addLog(log);
	}
	
	/**
	 * 领取工作项
	 *@param userId
	 *@param item
	 */
	public static void claimItem(String userId, WorkitemDAO item) {		
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(3);
		 item.addLog(log);
	}
	
	/**
	 * 工作项委托(由本人委托，可能是代为处理或授权操作)
	 *@param userId
	 *@param entruster
	 *@param item
	 */
	public static void entrustItem(String userId,String entruster,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // A non-empty entruster gives 4; otherwise userId must not be null, and it gives 17 when
		 // it matches the item's performer and 12 when it does not.
		 if(entruster!=null&&!entruster.equals("")){
		 	 log.setAction(4);
		 }else{
		 	if(userId.equals(item.getPerformer()))
		 		log.setAction(17);
		 	else
		 		log.setAction(12);
		 }
		 item.addLog(log);
	}
	
	/**
	 * 工作项完成时调用
	 *@param userId
	 *@param item
	 */
	public static void finishItem(String userId,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // userId must not be null. The entruster is checked before the delegater, so a user who
		 // matches both is logged with 14; one who matches neither gets 5.
		 if(userId.equals(item.getEntruster())){
			 log.setAction(14);

		 }else if(userId.equals(item.getDelegater())){
			 log.setAction(15);

		 }else{
			 log.setAction(5);

		 }
		 item.addLog(log);
	}
	
	/**
	 * 工作项停止时调用
	 *@param userId
	 *@param item
	 */
	public static void stopItem(String userId,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(22);

		 item.addLog(log);
	}
	
	/**
	 * 工作项停止时调用
	 *@param userId
	 *@param item
	 *@param executor
	 */
	public static void stopItem(String userId,WorkitemDAO item,Boolean executor) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // Only Boolean.TRUE gives 24; false and null both give 22, the same code as the
		 // two-argument overload.
		 if(Boolean.TRUE.equals(executor)) {
			 log.setAction(24);
		 } else {
			 log.setAction(22);
		 }
		 item.addLog(log);

	}

	/**
	 * 工作项直接撤销时调用
	 */
	public static void zcdbItem(String userId,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(23);

		 item.addLog(log);
	}
	
	/**
	 * 工作项读取时调用
	 *@param userId
	 *@param item
	 */
	public static void readItem(String userId,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(26);
		 item.addLog(log);		
	}
	
	/**
	 * 工作项撤回时调用
	 *@param userId
	 *@param item
	 */
	public static void takeBackItem(String userId,HistoryWorkitemDAO item){
		 // Works on a history item and writes the same code 0 as item creation.
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(0);
		 item.addLog(log);
	}
	
	/**
	 * 替换用户时调用
	 *@param user
	 *@param performer
	 *@param owner
	 *@param entruster
	 *@param delegater
	 *@param item
	 */
	public static void replaceUser(String user,String performer,String owner,String entruster,String delegater,WorkitemDAO item){
		 // The user, performer, owner, entruster and delegater arguments do not affect the entry;
		 // every replacement is logged with 6.
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(6);
		 item.addLog(log);
	}
	
	/**
	 * 工作项回退时调用
	 *@param userId
	 *@param item
	 */
	public static void returnItem(String userId,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(8);
		 item.addLog(log);
	}
	
	/**
	 * 工作项复核或单签核意见时调用
	 *@param userId
	 *@param isPass
	 *@param item
	 */
	public static void reviewItem(String userId,boolean isPass,WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // A passing review gives 7 and a failing one gives 16.
		 if(isPass)
		 {
			 log.setAction(7);

		 }
		 else
		 {
			 log.setAction(16);

		 }
		 item.addLog(log);
	}
	
	/**
	 * 工作项保存数据时调用
	 *@param item
	 */
	public static void savedataItem(WorkitemDAO item) {
		 BPMWorkItemLog log = new BPMWorkItemLog(item);

		 log.setAction(9);
		 item.addLog(log);
	}
	
	/**
	 * 工作项暂停时调用
	 *@param userId
	 *@param isSuspend
	 *@param item
	 */
	public static void suspendItem(String userId,boolean isSuspend,WorkitemDAO item) {
		item.getDataMap();
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 // The code depends on two choices: suspending with a null user gives 18, suspending with
		 // a user gives 10, resuming with a null user gives 19, and resuming with a user gives 11.
		 if(isSuspend)
		 {
			 if(userId==null)
			 {
				 log.setAction(18);				 
			 }
			 else
			 {
				 log.setAction(10);
				
			 }
		 }
		 else
		 {
			 if(userId==null)
			 {
				 log.setAction(19);			
			 }
			 else
			 {
				 log.setAction(11);
				
			 }
		 }
		 item.addLog(log);
	}
	
	/**
	 * 工作项自动完成时调用
	 *@param userId
	 *@param item
	 */
	public static void autoFinishItem(String userId,WorkitemDAO item){
		 BPMWorkItemLog log = new BPMWorkItemLog(item);
		 log.setAction(27);
		 item.addLog(log);
	}
}
