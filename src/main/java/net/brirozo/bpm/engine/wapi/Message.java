/*
 * Holds one message record: a numeric id, a message id, counters for firings and consumers,
 * creation and deadline times, a description and a map of carried data. A new message starts with
 * both counters at zero and an empty HashMap. The copy constructor and copy() instead take every
 * field from another message.
 */
package net.brirozo.bpm.engine.wapi;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Message {

    private long id;
    private String messageId;
    private int firedNum;
    private Date createDate;
    private String desc;

    protected Map dataMap;

    private Date deadlineTime;
    private int consumerNum;

    public Message(){
        this.consumerNum=0;
        this.dataMap = new HashMap();
        this.firedNum = 0;
    }

    /**
     * Skips the default setup, so every field, including the map, comes from msg. A null msg
     * throws NullPointerException.
     */
    public Message(Message msg){
        this.copy(msg);
    }

    /**
     * Copies references, not contents. The data map and both Date objects are then shared, so a
     * key put into one message's map shows up in the other.
     */
    public void copy(Message msg){
        this.id = msg.id;
        this.messageId = msg.messageId;
        this.firedNum = msg.firedNum;
        this.createDate = msg.createDate;
        this.desc = msg.desc;
        this.dataMap = msg.dataMap;
        this.deadlineTime = msg.deadlineTime;
        this.consumerNum = msg.consumerNum;
    }

    public int getFiredNum() {
        return firedNum;
    }

    public void setFiredNum(int firedNum) {
        this.firedNum = firedNum;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Map getDataMap() {
        return dataMap;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Replaces the map reference, so passing null makes getDataMap return null.
     */
    public void setDataMap(Map dataMap) {
        this.dataMap = dataMap;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Date getDeadlineTime() {
        return deadlineTime;
    }

    public void setDeadlineTime(Date deadlineTime) {
        this.deadlineTime = deadlineTime;
    }

    public int getConsumerNum() {
        return consumerNum;
    }

    public void setConsumerNum(int consumerNum) {
        this.consumerNum = consumerNum;
    }

    public long getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
