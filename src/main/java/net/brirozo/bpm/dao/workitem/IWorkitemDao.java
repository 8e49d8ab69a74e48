/*
 * Declares the storage operations for work items and their history records: adding, updating,
 * removing, paged and filtered queries, and the move2History and move2Run calls. move2History
 * takes a running WorkitemDAO and move2Run takes a HistoryWorkitemDAO, each with an int item
 * state. Queries return WorkitemDAO, HistoryWorkitemDAO, WorkitemInfo or WorkitemInfoDAO lists.
 * All but two methods declare DatabaseException, and most query methods that take a RoleManager
 * also declare BPMException.
 */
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
  /**
   * Only this single-item add returns a value (a long); addItems returns nothing, so a caller that
   * needs a result back must add items one at a time.
   */
  public abstract long addItem(WorkitemDAO task) throws DatabaseException;

  public abstract void addItems(List<WorkitemDAO> tasks)
    throws DatabaseException;

  public abstract void addHistoryItems(List<HistoryWorkitemDAO> historyItems)
    throws DatabaseException;

  public abstract void removeHistoryItem(HistoryWorkitemDAO item) throws DatabaseException;

  /**
   * The two update overloads differ only by parameter type, so the compiler picks one from the
   * argument's static type, not its runtime type.
   */
  public abstract void update(WorkitemDAO task) throws DatabaseException;

  public abstract void update(HistoryWorkitemDAO task)
    throws DatabaseException;

  /**
   * The three getWorkItemList overloads take 4, 16 and 18 parameters and return WorkitemInfoDAO,
   * WorkitemDAO and WorkitemInfo lists respectively; here start and number are the paging pair.
   */
  public abstract List<WorkitemInfoDAO> getWorkItemList(RoleManager rm, String userId, int start, int number)
    throws DatabaseException, BPMException;

  /**
   * caseId, state and level are primitives, so a caller cannot pass null to mean "no filter"; the
   * interface fixes no sentinel value for them.
   */
  public abstract List<WorkitemDAO> getWorkItemList(RoleManager roleManager, String userId, String name, String processId, String processName, long caseId, String caseName, String performer, String owner, Date createDateAfter, Date createDateBefor, int state, int level, int begin, int length, boolean isNeedItemDataMap)
    throws DatabaseException, BPMException;

  /**
   * Has exactly the parameters and return type of the sixteen-argument getWorkItemList, so a
   * caller chooses between the two only by method name.
   */
  public abstract List<WorkitemDAO> getHisWorkItemList(RoleManager roleManager, String userId, String name, String processId, String processName, long caseId, String caseName, String performer, String owner, Date createDateAfter, Date createDateBefor, int state, int level, int begin, int length, boolean isNeedItemDataMap)
    throws DatabaseException, BPMException;

  /**
   * Declares no exceptions, unlike most methods here, so callers have no checked exception to
   * handle.
   */
  public abstract String getLastPerformerOfActivity(long caseId, String activityId);

  public abstract List<WorkitemInfo> getWorkItemList(RoleManager roleManager, String userId, String name, String processId, String processName, long caseId, String caseName, String activityId, String activityName, String performer, String owner, Date createDateAfter, Date createDateBefor, int state, int level, int begin, int length, boolean isNeedItemDataMap)
    throws DatabaseException, BPMException;

  public abstract List<HistoryWorkitemDAO> getHistoryWorkItemList(RoleManager rm, String orgUserId, long caseId, List<BPMHumenActivity> elements)
    throws DatabaseException, BPMException;

  /**
   * caseId is a boxed Long here, unlike the primitive long elsewhere, so null can be passed.
   */
  public abstract List<WorkitemInfo> getWorkItem(Long caseId, String performer)
    throws DatabaseException;

  public abstract String getActvityIdByWorkItemId(long taskId);

  public abstract WorkitemDAO getWorkItemById(long taskId)
    throws DatabaseException;

  public abstract HistoryWorkitemDAO getHistoryWorkItemById(long taskId)
    throws DatabaseException;

  /**
   * The id is an int while other lookups take long, so a long id must be cast with (int), which
   * truncates values above Integer.MAX_VALUE.
   */
  public abstract WorkitemInfoDAO getWorkItemInfoById(int taskId)
    throws DatabaseException;

  public abstract List<WorkitemInfo> getPublicWorkItemList(RoleManager roleManager, String userId, String processId, String processName, long caseId, String caseName, Date createDateAfter, Date createDateBefor, int begin, int length)
    throws DatabaseException, BPMException;

  public abstract List<WorkitemInfo> getReviewWorkItemList(RoleManager rm, String userId, int start, int number)
    throws DatabaseException, BPMException;

  public abstract void move2History(WorkitemDAO task, int itemState)
    throws DatabaseException;

  public abstract List<WorkitemDAO> getItemsBycaseId(String engineDomain, long caseId)
    throws DatabaseException;

  public abstract List<WorkitemDAO> getItemsByCaseIdActivityId(String engineDomain, long caseId, String activityId)
    throws DatabaseException;

  public abstract void removeItemsByCaseIdActivityId(String engineDomain, long caseId, String activityId)
    throws DatabaseException;

  public abstract void removeHisrotyItemsByCaseIdActivityId(String engineDomain, long caseId, String activityId)
    throws DatabaseException;

  public abstract List<WorkitemDAO> getWorkItemListByBatch(long batchId)
    throws DatabaseException;

  public abstract int getWorkItemNumberByBatch(long batchId)
    throws DatabaseException;

  public abstract List<WorkitemInfo> getDelegateWorkItemList(RoleManager rm, String userId, int start, int number)
    throws DatabaseException, BPMException;

  /**
   * Differs from getHistoryWorkItemList above only by the case of one letter; it lists
   * activityName before activityId, the reverse of the eighteen-argument getWorkItemList, and
   * declares only DatabaseException despite taking a RoleManager.
   */
  public abstract List<HistoryWorkitemDAO> getHistoryWorkitemList(RoleManager roleManager, String userId, String performer, String finisher, String owner, String processId, String processName, long caseId, String caseName, String activityName, String activityId, Date finishDataAfter, Date finishDateBefor, int state, int begin, int length, boolean isNeedItemDataMap)
    throws DatabaseException;

  public abstract List<HistoryWorkitemDAO> getHisHistoryWorkitemList(RoleManager roleManager, String userId, String performer, String finisher, String owner, String processId, String processName, long caseId, String caseName, String activityName, String activityId, Date finishDataAfter, Date finishDateBefor, int state, int begin, int length, boolean isNeedItemDataMap)
    throws DatabaseException;

  public abstract void removeWorkitemByBatchId(long batchId)
    throws DatabaseException;

  public abstract void removeWorkitemByCaseId(long caseId)
    throws DatabaseException;

  public abstract void removeHistoryWorkitemByCaseId(long caseId) throws DatabaseException;

  /**
   * Takes a raw List, so the element type is not checked at compile time.
   */
  public abstract void removeWorkitems(List workitems) throws DatabaseException;

  public abstract void move2Run(HistoryWorkitemDAO task, int itemState) throws DatabaseException;
}
