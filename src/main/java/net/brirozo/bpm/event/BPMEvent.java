/*
 * Builds RunEvent objects. Three createRunEvent overloads each pick the event source (process,
 * activity or work item) and set their own extra fields. All three build on the private create,
 * which copies case, process and node identifiers into a new event. The private constructor means
 * the class is used only through these static methods.
 */
package net.brirozo.bpm.event;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.event.Event;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.wapi.WorkItem;

/**
 * 创建引擎运行事件
 */
public class BPMEvent {

    private BPMEvent() {
    }

    /**
     * 创建流程或节点的事件
     */
    public static RunEvent createRunEvent(int eventId, BPMProcess process, BPMCase theCase,
            BPMAbstractNode node, String statusId, String linkId) {
        // A null node makes this a process-level event; any node makes it an activity-level one.
        RunEvent event = create(eventId, process, theCase, node,
                node == null ? Event.SOURCE_PROCESS : Event.SOURCE_ACTIVITY);
        event.statusId = statusId;
        event.linkId = linkId;
        return event;
    }

    /**
     * 创建事项的事件，workitem为WorkItem
     */
    public static RunEvent createRunEvent(int eventId, BPMProcess process, BPMCase theCase,
            BPMAbstractNode node, Object workitem, String linkId) {
        // Always a work-item event. The item fields are copied only when workitem is a WorkItem,
        // so null or any other object leaves them unset.
        RunEvent event = create(eventId, process, theCase, node, Event.SOURCE_WORKITEM);
        event.linkId = linkId;
        if (workitem instanceof WorkItem) {
            WorkItem item = (WorkItem) workitem;
            event.workitemId = item.getId();
            event.performer = item.getPerformer();
            event.owner = item.getOwner();
            event.delegater = item.getDelegater();
            event.finisher = item.getFinisher();
            // Without a case, the item supplies the case id and process id. The item's process id
            // then replaces any id already taken from process, while processIndex keeps the
            // process's value.
            if (theCase == null) {
                event.caseId = item.getCaseId();
                event.processId = item.getProcessId();
            }
        }
        return event;
    }

    /**
     * 创建循环结束等流程级的事件
     */
    public static RunEvent createRunEvent(int eventId, BPMProcess process, BPMCase theCase,
            BPMAbstractNode node, boolean isCaseEvent, boolean isEnd) {
        // Tagged as a process-level source even when a node is passed; the node still fills nodeId
        // and nodeName.
        RunEvent event = create(eventId, process, theCase, node, Event.SOURCE_PROCESS);
        event.caseEvent = isCaseEvent;
        event.end = isEnd;
        return event;
    }

    private static RunEvent create(int eventId, BPMProcess process, BPMCase theCase,
            BPMAbstractNode node, int source) {
        RunEvent event = new RunEvent(eventId, source);
        if (theCase != null) {
            event.caseId = theCase.getId();
            event.processId = theCase.getProcessId();
            event.processIndex = theCase.getProcessIndex();
        }
        // Runs after the case block, so a given process overrides the case's process id and index.
        // For example, a case of process p1 with process p2 passed yields processId p2.
        if (process != null) {
            event.processId = process.getId();
            event.processIndex = process.getIndex();
        }
        if (node != null) {
            event.nodeId = node.getId();
            event.nodeName = node.getName();
        }
        return event;
    }
}
