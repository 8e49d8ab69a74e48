/*
 * Runs as a Quartz job that sweeps the whole message queue. Under the manager's lock it loads the
 * stored consumers and messages, deletes expired or exhausted ones, then fires each remaining
 * consumer against at most one message with the same messageId. Firing counts are written back
 * through MessageQueueManager, and a message is deleted once its consumerNum quota is met. A
 * BPMException aborts the run as a JobExecutionException.
 */
package net.brirozo.bpm.engine.message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * <p>
 * Title: JWBPM
 * </p>
 * 
 * <p>
 * Description: 消息队列处理器
 * </p>
 * 
 */
public class MessageWorker implements Job
{
    /**
     *  
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    public void execute(JobExecutionContext context)
            throws JobExecutionException
    {
        try
        {
            //取出有效的消息，触发匹配的订阅者，消息触发次数达到限制后将其删除。
            MessageQueueManager manager = MessageQueueManager
                    .getMessageManager();
            // Locking the manager blocks its synchronized methods, such as addMessage, for the
            // whole sweep, so nothing else changes the queue between the reads and the writes; the
            // manager calls below re-enter the same lock.
            synchronized (manager)
            {

                //取出所有的订阅者
                List consumers = manager.getConsumerList(null, 0, null, null,
                        null, null, 0, 0);
                //取出所有的消息
                List list = manager.getMessageList(null, null, null, 0, 0);
                // Both loads above pass a length of 0, so each sweep sees at most 1000 consumers
                // and 1000 messages; this list collects the messages that are still live.
                List messages = new ArrayList();

                for (int j = 0; j < list.size(); j++)
                {
                    MessageDAO message = (MessageDAO) list.get(j);
                    // A null deadline means the message never expires.
                    if (message.getDeadlineTime() != null
                            && message.getDeadlineTime().before(new Date()))
                    {//已过期,去掉消息.
                        manager.cancelMessage(message);
                    }
                    else
                    {
                        // consumerNum 0 means unlimited; for example, consumerNum 2 with firedNum
                        // 2 counts as exhausted and is deleted.
                        if (message.getConsumerNum() == 0
                                || message.getFiredNum() < message
                                        .getConsumerNum())
                        {//不限制触发量，或者尚未达到限制触发量。
                            messages.add(message);
                        }
                        else
                        {//已达到限制触发量。
                        //移除消息
                            manager.cancelMessage(message);
                        }
                    }
                }
                //初步移除过期的订阅者
                List newConsumers = new ArrayList();
                for (int i = 0; i < consumers.size(); i++)
                {
                    MessageConsumer consumer = (MessageConsumer) consumers
                            .get(i);
                    if (consumer.getDeadlineTime() != null
                            && consumer.getDeadlineTime().before(new Date()))
                    {//过期的移除。
                        // cancelConsumer deletes the consumer's row and then calls cancel() on it.
                        manager.cancelConsumer(consumer);
                    }
                    else
                    {
                        newConsumers.add(consumer);
                    }
                }
                consumers = newConsumers;        

                for (int i = 0; i < consumers.size(); i++)
                {
                    MessageConsumer consumer = (MessageConsumer) consumers
                            .get(i);

                    // The messageId match is only a prefilter, because fireConsumer still applies
                    // the consumer's own condition.
                    for (int j = 0; j < messages.size(); j++)
                    {
                        MessageDAO message = (MessageDAO) messages.get(j);
                        if (consumer.getMessageId().equals(
                                message.getMessageId()))
                        {//消息编号相同，是否能触发相应的订阅者
                        //信息名称相同.
                            int firedNum = manager
                                    .fireConsumer(consumer, message);
                            if (firedNum > 0)
                            {
                                message.setFiredNum(message.getFiredNum()
                                        + firedNum);
                                if (message.getConsumerNum() == 0
                                        || message.getFiredNum() < message
                                                .getConsumerNum())
                                {//不限制触发量，或者尚未达到限制触发量。
                                    manager.updateMessage(message);
                                }
                                else
                                {//已达到限制触发量。
                                    //移除消息
                                    messages.remove(j);
                                    // The message was removed from the live list just before, so
                                    // later consumers in this sweep cannot fire against a deleted
                                    // message.
                                    manager.cancelMessage(message);

                                }
                                // After one successful firing the consumer moves on, so each
                                // consumer fires against at most one message per sweep, even when
                                // several messages share its messageId.
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (BPMException e)
        {
            // Wraps the failure so Quartz records the run as failed.
            throw new JobExecutionException(e);
        }

    }
}
