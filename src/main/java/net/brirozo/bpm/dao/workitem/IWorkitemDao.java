package net.brirozo.bpm.dao.workitem;

import java.util.Date;
import java.util.List;

import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.task.HistoryWorkitemDAO;
import net.brirozo.bpm.task.WorkitemDAO;
import net.brirozo.bpm.task.WorkitemInfo;
import net.brirozo.bpm.task.WorkitemInfoDAO;

public interface IWorkitemDao
{
  public abstract long addItem(WorkitemDAO task) throws DatabaseException;

  public abstract void addItems(List<WorkitemDAO> tasks)
    throws DatabaseException;

  public abstract void addHistoryItems(List<HistoryWorkitemDAO> historyItems)
    throws DatabaseException;

  public abstract void removeHistoryItem(HistoryWorkitemDAO item) throws DatabaseException;

  public abstract void update(WorkitemDAO task) throws DatabaseException;

  public abstract void update(HistoryWorkitemDAO task)
    throws DatabaseException;

  public abstract List<WorkitemInfoDAO> getWorkItemList(RoleManager rm, String userId, int start, int number)
    throws DatabaseException, BPMException;

  public abstract List<WorkitemDAO> getWorkItemList(RoleManager roleManager, String userId, String processName, String caseId, String activityName, long batchId, String performer, String priority, String date1, Date startTimeB, Date startTimeE, int start, int number, int orderBy, int descASC, boolean isPageable)
    throws DatabaseException, BPMException;

  public abstract List<WorkitemDAO> getHisWorkItemList(RoleManager roleManager, String userId, String processName, String caseId, String activityName, long batchId, String performer, String priority, String date1, Date startTimeB, Date startTimeE, int start, int number, int orderBy, int descASC, boolean isPageable)
    throws DatabaseException, BPMException;

  public abstract String getLastPerformerOfActivity(long caseId, String activityId);

  public abstract List<WorkitemInfo> getWorkItemList(RoleManager roleManager, String orgUserId, String processName, String caseId, String activityName, long batchId, String performer, String priority, String status, String caseIdent, String subject, Date startTimeB, Date startTimeE, int start, int number, int orderBy, int descASC, boolean isPageable)
    throws DatabaseException, BPMException;

  public abstract List<HistoryWorkitemDAO> getHistoryWorkItemList(RoleManager rm, String orgUserId, long caseId, List<BPMHumenActivity> elements)
    throws DatabaseException, BPMException;

  public abstract List<WorkitemInfo> getWorkItem(Long taskId, String orgUserId)
    throws DatabaseException;

  public abstract String getActvityIdByWorkItemId(long taskId);

  public abstract WorkitemDAO getWorkItemById(long taskId)
    throws DatabaseException;

  public abstract HistoryWorkitemDAO getHistoryWorkItemById(long taskId)
    throws DatabaseException;

  public abstract WorkitemInfoDAO getWorkItemInfoById(int taskId)
    throws DatabaseException;

  public abstract List<WorkitemInfo> getPublicWorkItemList(RoleManager roleManager, String processName, String caseName, String caseId, long batchId, String activityId, Date startTimeB, Date startTimeE, int start, int number)
    throws DatabaseException, BPMException;

  public abstract List<WorkitemInfo> getReviewWorkItemList(RoleManager rm, String userId, int start, int number)
    throws DatabaseException, BPMException;

  public abstract void move2History(WorkitemDAO task, int action)
    throws DatabaseException;

  public abstract List<WorkitemDAO> getItemsBycaseId(String caseId, long batchId)
    throws DatabaseException;

  public abstract List<WorkitemDAO> getItemsByCaseIdActivityId(String caseId, long batchId, String activityId)
    throws DatabaseException;

  public abstract void removeItemsByCaseIdActivityId(String caseId, long batchId, String actId)
    throws DatabaseException;

  public abstract void removeHisrotyItemsByCaseIdActivityId(String caseId, long batchId, String actId)
    throws DatabaseException;

  public abstract List<WorkitemDAO> getWorkItemListByBatch(long batchId)
    throws DatabaseException;

  public abstract int getWorkItemNumberByBatch(long batchId)
    throws DatabaseException;

  public abstract List<WorkitemInfo> getDelegateWorkItemList(RoleManager rm, String userId, int start, int number)
    throws DatabaseException, BPMException;

  public abstract List<HistoryWorkitemDAO> getHistoryWorkitemList(RoleManager roleManager, String orgUserId, String processName, String activityName, String subject, String performer, String caseId, long batchId, String priority, String date1, String date2, Date startTimeB, Date startTimeE, int start, int number, int orderby, boolean isDesc)
    throws DatabaseException;

  public abstract List<HistoryWorkitemDAO> getHisHistoryWorkitemList(RoleManager roleManager, String orgUserId, String processName, String activityName, String subject, String performer, String caseId, long batchId, String priority, String date1, String date2, Date startTimeB, Date startTimeE, int start, int number, int orderby, boolean isDesc)
    throws DatabaseException;

  public abstract void removeWorkitemByBatchId(long batchId)
    throws DatabaseException;

  public abstract void removeWorkitemByCaseId(long caseId)
    throws DatabaseException;

  public abstract void removeHistoryWorkitemByCaseId(long caseId) throws DatabaseException;

  public abstract void removeWorkitems(List workitems) throws DatabaseException;

  public abstract void move2Run(HistoryWorkitemDAO task, int action) throws DatabaseException;
}
