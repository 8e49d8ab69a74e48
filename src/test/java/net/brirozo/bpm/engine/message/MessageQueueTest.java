package net.brirozo.bpm.engine.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.EngineTestSupport;
import net.brirozo.bpm.definition.BPMEventActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.execute.ActionRunner;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.timer.TimerManager;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

import org.junit.Test;
import org.quartz.JobExecutionException;

/**
 * Messages and event nodes: an event node that becomes ready registers a consumer (BPMExecute), a message
 * sent through WAPIFactory.getMessageManager() is stored in the queue and fires the consumers waiting for it.
 * MessageConsumer.run finishes the node through the licence-checked finishActivity, so the test then does
 * what that method does after its check (BPMExecute.FinishActivity on the same case and node).
 */
public class MessageQueueTest {

    private static final String DOMAIN = EngineTestSupport.DOMAIN;

    /** Starts a case of msg_event.xml deployed as processId, its event node waiting for messageId. */
    private static long startWaiting(String processId, String messageId) throws Exception {
        EngineTestSupport.engine();
        // Callers can add further attributes to the event node's message by closing the quote
        // inside messageId.
        WAPIFactory.getProcessDefManager(DOMAIN).addProcessInDev(
                EngineTestSupport.xml("msg_event.xml", processId).replace("messageId=\"MSG\"",
                        "messageId=\"" + messageId + "\""));
        WAPIFactory.getProcessDefManager(DOMAIN).setProcessInDevReady("admin", processId, false);
        return EngineTestSupport.startCase(processId, "5001", null);
    }

    private static List consumers(String messageId, long caseId) throws Exception {
        // Looks up consumers of the case type that are keyed by the case id as a string.
        return MessageQueueManager.getMessageManager().getConsumerList(messageId, MessageConsumer.TYPE_CASE,
                String.valueOf(caseId), null, null, null, 0, 0);
    }

    private static List messages(String messageId) throws Exception {
        return MessageQueueManager.getMessageManager().getMessageList(messageId, null, null, 0, 0);
    }

    @Test
    public void messageFiresTheConsumerOfTheWaitingEventNode() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        long caseId = startWaiting("msg_fire", "OrderArrived");
        List waiting = consumers("OrderArrived", caseId);
        assertEquals(1, waiting.size());
        assertEquals("ev", ((MessageConsumer) waiting.get(0)).getNodeId());

        Map data = new HashMap();
        data.put("orderNo", "A1");
        assertTrue(WAPIFactory.getMessageManager().sendMessage("OrderArrived", 0, 1, data));
        // The consumer waiting for the message fires at once, so neither the consumer nor the
        // message stays stored.
        assertEquals(0, consumers("OrderArrived", caseId).size());
        assertEquals(0, messages("OrderArrived").size());

        BPMCase theCase = engine.getCase(Long.valueOf(caseId));
        BPMProcess process = engine.getProcess(theCase.getProcessIndex());
        EngineTestSupport.execute().FinishActivity("admin", process, theCase, process.getActivityById("ev"), null,
                null, null, null);
        assertEquals(CaseInfo.STATE_FINISHED, engine.getCaseManager().getHistoryCase(Long.valueOf(caseId)).getState());
    }

    @Test
    public void expiredMessageIsRefusedAndCancelledConsumerIsNotFired() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        MessageQueueManager queue = MessageQueueManager.getMessageManager();
        long caseId = startWaiting("msg_cancel", "PaymentReceived");
        // With 0 in place of the 1 used elsewhere, the message is refused and nothing is queued.
        assertFalse(WAPIFactory.getMessageManager().sendMessage("PaymentReceived", 0, 0, null));
        // An expiry date already past is refused.
        assertFalse(queue.addMessage("PaymentReceived", 1, new Date(System.currentTimeMillis() - 1000), null));
        assertEquals(0, messages("PaymentReceived").size());
        List waiting = consumers("PaymentReceived", caseId);
        assertEquals(1, waiting.size());

        queue.cancelConsumer(((MessageConsumer) waiting.get(0)).getId());
        assertEquals(0, consumers("PaymentReceived", caseId).size());
        // Cancelling the only consumer also removes the case from the running cases.
        assertNull(engine.getCaseManager().getCase(Long.valueOf(caseId)));

        assertTrue(WAPIFactory.getMessageManager().sendMessage("PaymentReceived", 0, 1, null));
        List queued = messages("PaymentReceived");
        assertEquals(1, queued.size());
        // No consumer is waiting, so the message stays queued with a fired count of 0.
        assertEquals(0, ((MessageDAO) queued.get(0)).getFiredNum());
        queue.cancelMessage(((MessageDAO) queued.get(0)).getId());
        assertEquals(0, messages("PaymentReceived").size());
    }

    @Test
    public void queuedMessageFiresAConsumerRegisteredAfterItWhenTheWorkerRuns() throws Exception {
        EngineTestSupport.engine();
        // The message worker job must be scheduled with exactly one trigger.
        assertEquals(1, TimerManager.getTimerManager().getSched().getTriggersOfJob("BRIROZO_MESSAGE_JOB_NAME",
                TimerManager.MESSAGE_GROUP).length);
        MessageQueueManager queue = MessageQueueManager.getMessageManager();
        // The message expires in 600000 ms (ten minutes), so it is still valid when the worker
        // runs.
        assertTrue(queue.addMessage("OrderArrived", 1, new Date(System.currentTimeMillis() + 600000), null));
        assertEquals(1, messages("OrderArrived").size());

        long caseId = startWaiting("msg_queued", "OrderArrived");
        assertEquals(1, consumers("OrderArrived", caseId).size());
        // The worker matches the queued message to the consumer registered after it, which removes
        // both.
        new MessageWorker().execute(null);
        assertEquals(0, consumers("OrderArrived", caseId).size());
        assertEquals(0, messages("OrderArrived").size());
    }

    @Test
    public void processWhoseMessageConditionRanCanBeSerialized() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        // the event node's message gets a condition; checking it resolves the condition's Method
        long caseId = startWaiting("msg_serial", "OrderArrived\" condition=\"orderNo != null");
        MessageConsumer consumer = (MessageConsumer) consumers("OrderArrived", caseId).get(0);
        MessageQueueManager.getMessageManager().cancelConsumer(consumer.getId()); // no later message fires it
        MessageDAO msg = new MessageDAO();
        msg.setDataMap(new HashMap());
        // The data map is empty, so orderNo is null and the condition is false.
        assertFalse(consumer.checkCondition(msg));
        BPMProcess process = engine.getProcess(engine.getCase(caseId).getProcessIndex());
        // The process must still serialize after the condition's Method has been resolved.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(process);
    }

    @Test
    public void handlerKeepsTheCaseNameAndAConsumerThatFailsFailsTheWorkerRun() throws Exception {
        ProcessEngineImpl engine = EngineTestSupport.engine();
        MessageQueueManager queue = MessageQueueManager.getMessageManager();
        assertTrue(queue.addMessage("PaymentReceived", 1, new Date(System.currentTimeMillis() + 600000), null));
        // The quote closes messageId and adds a handler that trims orderNo.
        long caseId = startWaiting("msg_handler", "PaymentReceived\" handly=\"orderNo = orderNo.trim();");
        try {
            BPMCase theCase = engine.getCase(Long.valueOf(caseId));
            BPMProcess process = engine.getProcess(theCase.getProcessIndex());
            Map data = new HashMap();
            data.put("orderNo", " A1 ");
            ActionRunner.RunMessage(DOMAIN, engine.getContext(), process, theCase,
                    ((BPMEventActivity) process.getActivityById("ev")).getMessageNode(), data);
            // Running the handler leaves the case name unchanged.
            assertEquals("case of msg_handler", theCase.getName());

            // the queued message has no order number, so the handler fails
            try {
                // The queued message carries no orderNo, so the handler throws. The worker run
                // then fails with the ACTION_ERROR BPMException as its cause.
                new MessageWorker().execute(null);
                fail("the handler failed");
            } catch (JobExecutionException e) {
                assertEquals("ACTION_ERROR", ((BPMException) e.getUnderlyingException()).getExceptionCode());
            }
        } finally {
            // Cancels both the consumer and the message, so later tests using PaymentReceived find
            // an empty queue.
            queue.cancelConsumer(((MessageConsumer) consumers("PaymentReceived", caseId).get(0)).getId());
            queue.cancelMessage(((MessageDAO) messages("PaymentReceived").get(0)).getId());
        }
    }
}
