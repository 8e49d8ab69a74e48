/*
 * Event object handed to listeners and process scripts. It extends Event with public case,
 * process, node, status and work-item fields that BPMEvent fills in after construction.
 */
package net.brirozo.bpm.event;

import net.brirozo.bpm.engine.event.Event;

/**
 * 引擎运行时产生的事件，传给事件监听器和流程中的脚本(_event)
 */
public class RunEvent extends Event {

    /** 事件所在的case */
    public long caseId;

    public String processId;

    public String processIndex;

    /** 事件所在的节点 */
    public String nodeId;

    public String nodeName;

    /** 选择的状态 */
    public String statusId;

    /** 事件所在的事项 */
    public Long workitemId;

    /** 是否为流程级事件 */
    public boolean caseEvent;

    /** 是否已结束 */
    public boolean end;

    /**
     * Package-private, so only classes in this package, such as BPMEvent, can construct it. The
     * name is looked up from the id through Event.getEventName.
     */
    RunEvent(int id, int source) {
        this.id = id;
        this.source = source;
        this.name = Event.getEventName(id);
    }

    public long getCaseId() {
        return caseId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getStatusId() {
        return statusId;
    }

    public String toString() {
        return "RunEvent: id=" + id + " name=" + name + " case=" + caseId + " node=" + nodeId;
    }
}
