/*
 * Sends each engine event to the registered listeners in the order they were added and combines
 * their boolean answers with a logical AND. Every loop uses the non-short-circuit &= operator, so
 * all listeners still run after one has returned false; for example, answers true, false, true
 * give false, and the third listener is still called. With no listeners the result is true. A
 * BPMException thrown by a listener ends the loop at once, so later listeners for that event are
 * skipped and the exception propagates.
 */
package net.brirozo.bpm.engine.execute;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.definition.BPMActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.api.ExecuteListener;
import net.brirozo.bpm.engine.exception.BPMException;

/**
 * 执行监听列表，把引擎的每个事件转发给所有监听者。
 * 有一个监听者返回false时结果为false。
 */
public class ExecutListnerList implements ExecuteListener {

    /**
     * Raw list of ExecuteListener; addListener checks neither null nor duplicates, so a listener
     * added twice is notified twice per event.
     */
    private List listeners = new ArrayList();

    public ExecutListnerList() {
    }

    public void addListener(ExecuteListener listener) {
        listeners.add(listener);
    }

    /**
     * Casts each element back to ExecuteListener, which holds because addListener only accepts
     * that type.
     */
    private ExecuteListener get(int i) {
        return (ExecuteListener) listeners.get(i);
    }

    public boolean onActivityReady(String engineDomain, BPMProcess processDef, BPMCase caseInstance,
            BPMActivity activityDef) throws BPMException {
        boolean result = true;
        // The loop reads size on each pass, so a listener registered during dispatch is also
        // called for the same event.
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onActivityReady(engineDomain, processDef, caseInstance, activityDef);
        }
        return result;
    }

    /**
     * Variant that passes the isSendMessage flag unchanged to every listener's five-argument
     * onActivityReady.
     */
    public boolean onActivityReady(String engineDomain, BPMProcess processDef, BPMCase caseInstance,
            BPMActivity activityDef, Boolean isSendMessage) throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onActivityReady(engineDomain, processDef, caseInstance, activityDef, isSendMessage);
        }
        return result;
    }

    public boolean onActivityRemove(String engineDomain, BPMProcess processDef, BPMCase caseInstance,
            BPMActivity activityDef) throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onActivityRemove(engineDomain, processDef, caseInstance, activityDef);
        }
        return result;
    }

    public boolean onCaseFinish(String engineDomain, BPMProcess processDef, BPMCase caseInstance)
            throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onCaseFinish(engineDomain, processDef, caseInstance);
        }
        return result;
    }

    public boolean onCaseCancel(String engineDomain, BPMProcess processDef, BPMCase caseInstance)
            throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onCaseCancel(engineDomain, processDef, caseInstance);
        }
        return result;
    }

    public boolean onCaseResume(String engineDomain, BPMProcess processDef, BPMCase caseInstance)
            throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onCaseResume(engineDomain, processDef, caseInstance);
        }
        return result;
    }

    public boolean onCaseSuspend(String engineDomain, BPMProcess processDef, BPMCase caseInstance)
            throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onCaseSuspend(engineDomain, processDef, caseInstance);
        }
        return result;
    }

    public boolean onCaseReplaceProcess(String engineDomain, BPMProcess processDef, BPMCase caseInstance)
            throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onCaseReplaceProcess(engineDomain, processDef, caseInstance);
        }
        return result;
    }

    /**
     * Passes addNewProcess and isSetCanDelete unchanged to each listener; the result follows the
     * same AND rule as the other events.
     */
    public boolean onActivityBackReady(String engineDomain, BPMProcess processDef, BPMCase caseInstance,
            BPMActivity targetActivity, boolean addNewProcess, boolean isSetCanDelete) throws BPMException {
        boolean result = true;
        for (int i = 0; i < listeners.size(); i++) {
            result &= get(i).onActivityBackReady(engineDomain, processDef, caseInstance, targetActivity,
                    addNewProcess, isSetCanDelete);
        }
        return result;
    }
}
