/*
 * Gives process scripts one static call that hands a message id, a validity of year years plus
 * month months, and the message properties to the engine's message manager.
 */
package net.brirozo.bpm.action;

import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

/**
 * 流程脚本中发送消息用的工具类
 */
public class Message {

    private Message() {
    }

    /**
     * 发送一个消息，有效期为从现在起year年month个月
     *
     * @return 消息是否进入消息队列
     */
    public static boolean send(String messageId, int year, int month, Map properties) throws BPMException {
        return WAPIFactory.getMessageManager().sendMessage(messageId, year, month, properties);
    }
}
