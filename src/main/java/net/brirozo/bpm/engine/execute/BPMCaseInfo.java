/*
 * Builds a case summary by copying the identity, process, starter, dates and state of a BPMCase
 * into the inherited CaseInfo fields, then lets the caller attach the current user's permission
 * flags through the setters.
 */
package net.brirozo.bpm.engine.execute;

import net.brirozo.bpm.engine.wapi.CaseInfo;

/**
 * 带有当前用户操作权限的case信息
 */
public class BPMCaseInfo extends CaseInfo {

    public static final long serialVersionUID = 1L;

    private boolean canQueryState;
    private boolean canQueryRunlog;
    private boolean canCancel;
    private boolean canSuspend;
    private boolean canReplaceProcess;

    /**
     * Copies values at construction time only, so later changes to theCase are not reflected here;
     * all five permission flags start false until their setters are called.
     */
    public BPMCaseInfo(BPMCase theCase) {
        id = theCase.getId();
        caseName = theCase.getName();
        processId = theCase.getProcessId();
        processIndex = theCase.getProcessIndex();
        processName = theCase.getProcessName();
        startUser = theCase.getStartUser();
        startDate = theCase.getStartDate();
        updateDate = theCase.getUpdateDate();
        state = theCase.getState();
    }

    public void setCanQueryState(boolean value) {
        canQueryState = value;
    }

    public void setCanQueryRunlog(boolean value) {
        canQueryRunlog = value;
    }

    public void setCanCancel(boolean value) {
        canCancel = value;
    }

    public void setCanSuspend(boolean value) {
        canSuspend = value;
    }

    public void setCanReplaceProcess(boolean value) {
        canReplaceProcess = value;
    }
}
