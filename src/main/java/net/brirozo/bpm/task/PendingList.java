package net.brirozo.bpm.task;

/**
 * 待办列表
 */
public class PendingList {
    private String domain;
    /**
     * 构造
     * @param domain :String
     */
    public PendingList(String domain) {
        this.domain = domain;
    }
    /**
     * 添加item
     * @param workitem :WorkitemDAO
     */
    public void addItem(WorkitemDAO workitem) {}
}
