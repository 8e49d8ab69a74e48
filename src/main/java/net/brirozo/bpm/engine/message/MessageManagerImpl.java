package net.brirozo.bpm.engine.message;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.MessageManager;

/**
 * <p>
 * Title: JWBPM
 * </p>
 * 
 * <p>
 * Description: 消息管理器(WAPI)的实现, 建立在消息队列管理器 MessageQueueManager 之上。
 * 由宿主创建并交给 WAPIFactory.setMessageManager, WAPIFactory 每次初始化引擎时调用 init()。
 * </p>
 */
public class MessageManagerImpl implements MessageManager {

	/**
	 * 发送一个消息: 消息存入消息队列, 等待该消息的订阅者(事件节点、消息启动节点)被触发。
	 * 消息可以触发一次, 有效期从现在起 year 年 month 个月。
	 * 
	 * @param messageId 消息编号(message.config 中的消息元数据编号)
	 * @param year 有效期的年数
	 * @param month 有效期的月数
	 * @param properties 消息携带的数据
	 * @return 消息是否进入队列; 有效期已过(不在将来)或消息编号为空时为false
	 * @throws BPMException
	 */
	public boolean sendMessage(String messageId, int year, int month, Map properties)
			throws BPMException {
		Date now = new Date();
		Calendar deadline = Calendar.getInstance();
		deadline.setTime(now);
		deadline.add(Calendar.YEAR, year);
		deadline.add(Calendar.MONTH, month);
		if (!deadline.getTime().after(now)) {
			return false;
		}
		return MessageQueueManager.getMessageManager().addMessage(messageId, 1,
				deadline.getTime(), properties);
	}

	/**
	 * (重新)初始化: 重读消息元数据, 重建消息队列管理器并(重新)安排消息处理器的执行; 可以反复调用。
	 */
	public void init() throws BPMException {
		MessageMetaManager.init();
		MessageQueueManager.init();
	}

	/**
	 * 关闭消息队列管理器(及其使用的定时器)
	 */
	public void shutdowm() throws BPMException {
		MessageQueueManager.shutdown();
	}
}
