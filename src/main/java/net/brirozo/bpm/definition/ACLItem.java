/*
 * Defines the access-control catalogue for two targets, work items and processes, each with a
 * fixed set of action codes and display names. Codes are constant strings of the form
 * Target.Action. Each display name is fetched once through MessageUtil, using the code prefixed
 * with "ACLItem.". Parallel static arrays pair codes with names by index, and getACLItem walks
 * them to build one ACLItem per action, optionally filtered to a single target.
 */
package net.brirozo.bpm.definition;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.util.MessageUtil;

public class ACLItem {
    /**
     * These fields are public, so code may read or write them directly as well as through the
     * accessors below.
     */
    public String item;
    public String itemName;
    public String action;
    public String actionName;
    /**
     * Defaults to false, and getACLItem never sets it, so every generated row starts unchecked.
     */
    public boolean checked;

    /**
     * Action codes carry the target code as a prefix, e.g. WorkItem.Do belongs to WorkItem, but
     * getACLItem decides grouping by array membership, not by parsing this prefix.
     */
    public final static String WORKITEM = "WorkItem";
    public final static String WORKITEM_DO = "WorkItem.Do";
    public final static String WORKITEM_RETURN = "WorkItem.Return";
    public final static String WORKITEM_REVIEW = "WorkItem.Review";
    public final static String WORKITEM_ASSIGN = "WorkItem.Assign";
    public final static String WORKITEM_CLAIM = "WorkItem.Claim";
    public final static String WORKITEM_CANCEL = "WorkItem.Cancel";
    public final static String WORKITEM_SUSPEND = "WorkItem.Suspend";
    public final static String WORKITEM_ENTRUST = "WorkItem.Entrust";
    public final static String WORKITEM_DELEGATE = "WorkItem.Delegate";

    /**
     * Resolved during class initialisation, so later changes in what MessageUtil returns are not
     * reflected, and an exception thrown here surfaces as a class initialisation error.
     */
    public final static String WORKITEM_NAME = MessageUtil
            .getString("ACLItem.WorkItem");
    public final static String WORKITEM_DO_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Do");
    public final static String WORKITEM_RETURN_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Return");
    public final static String WORKITEM_REVIEW_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Review");
    public final static String WORKITEM_ASSIGN_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Assign");
    public final static String WORKITEM_CLAIM_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Claim");
    public final static String WORKITEM_CANCEL_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Cancel");
    public final static String WORKITEM_SUSPEND_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Suspend");
    public final static String WORKITEM_ENTRUST_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Entrust");
    public final static String WORKITEM_DELEGATE_NAME = MessageUtil
            .getString("ACLItem.WorkItem.Delegate");

    public final static String PROCESS = "Process";
    public final static String PROCESS_DEV_QUERY = "Process.QueryDeveloping";
    public final static String PROCESS_DEV_UPDATE = "Process.UpdateDeveloping";
    public final static String PROCESS_DEV_DELETE = "Process.DeleteDeveloping";
    public final static String PROCESS_RUN_QUERY = "Process.QueryRunning";
    public final static String PROCESS_RUN_UPDATE = "Process.UpdateRunning";
    public final static String PROCESS_RUN_DELETE = "Process.DeleteRunning";
    public final static String PROCESS_SET_READY = "Process.SetReady";
    public final static String PROCESS_START = "Process.Start";
    public final static String PROCESS_CANCEL = "Process.Cancel";
    public final static String PROCESS_CASE_QUERY_INFO = "Process.CaseQueryInfo";
    public final static String PROCESS_CASE_QUERY_STATE = "Process.CaseQueryState";
    public final static String PROCESS_CASE_QUERY_RUNLOG = "Process.CaseQueryRunLog";
    public final static String PROCESS_SUSPEND = "Process.Suspend";
    public final static String PROCESS_CASE_QUERY_SELF = "Process.CaseQuerySelf";

    public final static String PROCESS_NAME = MessageUtil
            .getString("ACLItem.Process");
    public final static String PROCESS_DEV_QUERY_NAME = MessageUtil
            .getString("ACLItem.Process.QueryDeveloping");
    public final static String PROCESS_DEV_UPDATE_NAME = MessageUtil
            .getString("ACLItem.Process.UpdateDeveloping");
    public final static String PROCESS_DEV_DELETE_NAME = MessageUtil
            .getString("ACLItem.Process.DeleteDeveloping");
    public final static String PROCESS_RUN_QUERY_NAME = MessageUtil
            .getString("ACLItem.Process.QueryRunning");
    public final static String PROCESS_RUN_UPDATE_NAME = MessageUtil
            .getString("ACLItem.Process.UpdateRunning");
    public final static String PROCESS_RUN_DELETE_NAME = MessageUtil
            .getString("ACLItem.Process.DeleteRunning");
    public final static String PROCESS_SET_READY_NAME = MessageUtil
            .getString("ACLItem.Process.SetReady");
    public final static String PROCESS_START_NAME = MessageUtil
            .getString("ACLItem.Process.Start");
    public final static String PROCESS_CANCEL_NAME = MessageUtil
            .getString("ACLItem.Process.Cancel");
    public final static String PROCESS_CASE_QUERY_INFO_NAME = MessageUtil
            .getString("ACLItem.Process.CaseQueryInfo");
    public final static String PROCESS_CASE_QUERY_STATE_NAME = MessageUtil
            .getString("ACLItem.Process.CaseQueryState");

    public final static String PROCESS_CASE_QUERY_RUNLOG_NAME = MessageUtil
            .getString("ACLItem.Process.CaseQueryRunLog");
    public final static String PROCESS_SUSPEND_NAME = MessageUtil
            .getString("ACLItem.Process.Suspend");
    public final static String PROCESS_CASE_QUERY_SELF_NAME = MessageUtil
            .getString("ACLItem.Process.CaseQuerySelf");

    /**
     * items and itemsName are parallel: index 0 is the work-item target and index 1 the process
     * target.
     */
    public static String[] items = {WORKITEM, PROCESS};
    public static String[] itemsName = {WORKITEM_NAME, PROCESS_NAME};
    /**
     * Holds 14 process codes, and processActionsName must list the matching 14 names in the same
     * order, because getACLItem reads both arrays with one index.
     */
    public static String[] processActions = {PROCESS_DEV_QUERY,
            PROCESS_DEV_UPDATE, PROCESS_DEV_DELETE, PROCESS_RUN_QUERY,
            PROCESS_RUN_UPDATE, PROCESS_RUN_DELETE, PROCESS_SET_READY,
            PROCESS_START, PROCESS_CANCEL, PROCESS_CASE_QUERY_INFO,
            PROCESS_CASE_QUERY_STATE, PROCESS_CASE_QUERY_RUNLOG,
            PROCESS_SUSPEND, PROCESS_CASE_QUERY_SELF};
    public static String[] processActionsName = {PROCESS_DEV_QUERY_NAME,
            PROCESS_DEV_UPDATE_NAME, PROCESS_DEV_DELETE_NAME,
            PROCESS_RUN_QUERY_NAME, PROCESS_RUN_UPDATE_NAME,
            PROCESS_RUN_DELETE_NAME, PROCESS_SET_READY_NAME,
            PROCESS_START_NAME, PROCESS_CANCEL_NAME,
            PROCESS_CASE_QUERY_INFO_NAME, PROCESS_CASE_QUERY_STATE_NAME,
            PROCESS_CASE_QUERY_RUNLOG_NAME, PROCESS_SUSPEND_NAME,
            PROCESS_CASE_QUERY_SELF_NAME};
    /**
     * Holds nine work-item codes paired by position with workitemActionsName. These arrays are
     * public and not final, so a names array shorter than its codes array makes getACLItem throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] workitemActions = {WORKITEM_DO, WORKITEM_RETURN,
            WORKITEM_REVIEW, WORKITEM_ASSIGN, WORKITEM_CLAIM, WORKITEM_CANCEL,
            WORKITEM_SUSPEND, WORKITEM_ENTRUST, WORKITEM_DELEGATE};
    public static String[] workitemActionsName = {WORKITEM_DO_NAME,
            WORKITEM_RETURN_NAME, WORKITEM_REVIEW_NAME, WORKITEM_ASSIGN_NAME,
            WORKITEM_CLAIM_NAME, WORKITEM_CANCEL_NAME, WORKITEM_SUSPEND_NAME,
            WORKITEM_ENTRUST_NAME, WORKITEM_DELEGATE_NAME};

    /**
     * Builds a new list on every call. A null filter returns all rows, work items first, for 9 +
     * 14 = 23 rows. "WorkItem" gives 9 rows and "Process" gives 14. Any other string, such as
     * "process", gives an empty list because equals is case-sensitive.
     */
    public static List getACLItem(String item) {
        List list = new ArrayList();
        // The null check comes before equals, so a null filter cannot throw here and instead
        // matches both groups.
        if (item == null || item.equals(WORKITEM)) {
            for (int i = 0; i < workitemActions.length; i++) {
                // Each action gets its own ACLItem, so setting checked on one row leaves the
                // others unchanged. The item fields come from the constants, not from the
                // argument.
                ACLItem acl = new ACLItem();
                acl.action = workitemActions[i];
                acl.actionName = workitemActionsName[i];
                acl.item = WORKITEM;
                acl.itemName = WORKITEM_NAME;
                list.add(acl);
            }
        }
        // This is not an else branch: with a null filter both blocks run, and the process rows are
        // appended after the work-item rows.
        if (item == null || item.equals(PROCESS)) {
            for (int i = 0; i < processActions.length; i++) {
                ACLItem acl = new ACLItem();
                acl.action = processActions[i];
                acl.actionName = processActionsName[i];
                acl.item = PROCESS;
                acl.itemName = PROCESS_NAME;
                list.add(acl);
            }
            return list;
        }
        return list;
    }

    public String getAction() {
        return action;
    }

    public String getActionName() {
        return actionName;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Returns the same field as isChecked, which provides both is- and get-style accessors for the
     * flag.
     */
    public boolean getChecked() {
        return checked;
    }

    public String getItem() {
        return item;
    }

    public String getItemName() {
        return itemName;
    }

    public void setAction(String string) {
        action = string;
    }

    public void setActionName(String string) {
        actionName = string;
    }

    public void setChecked(boolean b) {
        checked = b;
    }

    public void setItem(String string) {
        item = string;
    }

    public void setItemName(String string) {
        itemName = string;
    }
}
