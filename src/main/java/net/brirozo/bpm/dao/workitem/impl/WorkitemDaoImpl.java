/*
 * Stores and queries BPM work items across running, history and "His"-prefixed tables, using the
 * HQL helpers inherited from V3XWorkFlowBaseDao. The list queries build an HQL string clause by
 * clause from whichever filter arguments are non-empty and bind each value by name. They then page
 * the result with begin/length, set each row's canDo flag, and run setDaoACL to trim its
 * permissions. Most of them copy each row with clone2 into a plain WorkitemDAO or
 * HistoryWorkitemDAO. Write paths stamp dates before saving or updating, and move2History and
 * move2Run move an item between tables by saving a copy with a new state and then deleting the
 * source. The only instance state is the injected processRunningDao, and the performer and
 * activity-id lookups try the running table before falling back to HistoryWorkitemBLOBDAO.
 */
package net.brirozo.bpm.dao.workitem.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.dao.V3XWorkFlowBaseDao;
import net.brirozo.bpm.dao.processrunning.IProcessRunningDao;
import net.brirozo.bpm.dao.workitem.IWorkitemDao;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WorkItem;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.task.HisHistoryWorkitemBLOBDAO;
import net.brirozo.bpm.task.HisHistoryWorkitemDAO;
import net.brirozo.bpm.task.HisWorkitemBLOBDAO;
import net.brirozo.bpm.task.HisWorkitemDAO;
import net.brirozo.bpm.task.HisWorkitemInfoDAO;
import net.brirozo.bpm.task.HistoryWorkitemBLOBDAO;
import net.brirozo.bpm.task.HistoryWorkitemDAO;
import net.brirozo.bpm.task.WorkitemBLOBDAO;
import net.brirozo.bpm.task.WorkitemDAO;
import net.brirozo.bpm.task.WorkitemInfo;
import net.brirozo.bpm.task.WorkitemInfoDAO;

/**
 * The generic argument WorkitemInfo types the inherited helpers; the find calls here assign their
 * results to lists of several entity types and even to List<String> or List<Object>, depending on
 * the HQL select.
 */
public class WorkitemDaoImpl extends V3XWorkFlowBaseDao<WorkitemInfo>
                                 implements IWorkitemDao
{

    /**
     * Used only by getPublicWorkItemList to resolve each row's process definition; it must be
     * injected before that method runs, or the first returned row raises a NullPointerException.
     */
    private IProcessRunningDao processRunningDao;

    /**
     * Injection point for the process lookup; nothing else in this class writes the field.
     */
    public void setProcessRunningDao(IProcessRunningDao processRunningDao) {
        this.processRunningDao = processRunningDao;
    }

    /**
     * A null item is not saved and yields 1 instead of a real id. Otherwise the item gets the same
     * timestamp as create and update date, is saved, and its id is read back after the save.
     */
    @Override
    public long addItem(WorkitemDAO item) throws DatabaseException {
        if(item == null)
            return 1;
        // One Date instance is shared, so a freshly added item has identical create and update
        // dates, e.g. both set to the same millisecond.
        Date date = new Date(System.currentTimeMillis());
        item.setCreateDate(date);
        item.setUpdateDate(date);
        super.save(item);
        return item.getId();

    }

    /**
     * Unlike addItem, the bulk path stamps no dates: patchAllItems hands each item straight to the
     * Hibernate template as it stands.
     */
    @Override
    public void addItems(List<WorkitemDAO> itemList)
                                                    throws DatabaseException {
        patchAllItems(itemList);
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#addHistoryItems(java.util.List)
     */
    @Override
    public void addHistoryItems(List<HistoryWorkitemDAO> hitemList)
                                                                   throws DatabaseException {
        // Goes through the same type-checked save loop as addItems, so history items are also
        // stored without date stamping.
        patchAllItems(hitemList);
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#removeHistoryItem(net.brirozo.bpm.task
     * .HistoryWorkitemDAO)
     */
    @Override
    public void removeHistoryItem(HistoryWorkitemDAO hitem)
                                                           throws DatabaseException {
        // A null history item is ignored rather than passed to the base delete.
        if (hitem == null) return;
        super.delete(hitem);

    }

    /*
     * (non-Javadoc)
     * @see net.brirozo.bpm.dao.workitem.IWorkitemDao#update(net.brirozo.bpm.task
     * .WorkitemDAO)
     */
    @Override
    public void update(WorkitemDAO item) throws DatabaseException {
        // A null item is silently skipped, so callers get no error for it.
        if(item == null)
            return ;
        // Only the update date is refreshed; the create date set by addItem is left as it was.
        item.setUpdateDate(new Date(System.currentTimeMillis()));
        super.update(item);
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#update(net.brirozo.bpm.task.HistoryWorkitemDAO
     * )
     */
    @Override
    public void update(HistoryWorkitemDAO hitem)
                                                throws DatabaseException {
        // Mirrors the running-item update: null is ignored, and only the update date changes
        // before the base update.
        if (hitem == null) return;
        hitem.setUpdateDate(new Date(System.currentTimeMillis()));
        super.update(hitem);
    }

    /**
     * Builds one performer's worklist: rows where the user is performer, owner or entruster and
     * the state is 7 or 4, oldest createDate2 first. Each row is flagged in place and then passed
     * through setDaoACL. The list returned is the one find produced, so a null from find reaches
     * the caller as null; the local list only collects the same rows.
     */
    @Override
    public List<WorkitemInfoDAO> getWorkItemList(RoleManager roleManager, String performer, int begin, int length)
                                                                                                                  throws DatabaseException,
                                                                                                                  BPMException {
        List<WorkitemInfoDAO> list = new ArrayList<WorkitemInfoDAO>();
        // With no performer there is nothing to match, so an empty list is returned before any
        // query runs.
        if(performer == null || performer.equals("")) {
            return list;
        }
        // A negative offset is clamped to the first row.
        if(begin < 0)
            begin = 0;
        // A zero or negative length means "no page size" and becomes a cap of 10000 rows; the same
        // defaults recur in every paged method below.
        if(length <= 0)
            length = 10000;

        // The single user value is bound to three named parameters, so a row matches if that user
        // holds any of the three roles.
        String hql = "from WorkitemInfoDAO dao where (dao.performer=:performer or dao.owner=:owner or dao.entruster=:entruster) and (dao.state=7 or dao.state=4) order by dao.createDate2";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("performer", performer);
        namedParameterMap.put("owner", performer);
        namedParameterMap.put("entruster", performer);

        // The trailing empty Object array is the positional-parameter slot of the base find; all
        // binding here is by name.
        List<WorkitemInfoDAO> itemList = super.find(hql, begin, length, namedParameterMap, new Object[] {});
        // Null or empty results go back unchanged, skipping the flagging loop.
        if(itemList == null || itemList.size() <= 0) {
            return itemList;
        }
        for(WorkitemInfoDAO item : itemList) {
            // The state test repeats the query filter, so in practice isPerformer decides canDo.
            // Example: a row matched only through dao.owner gets canDo 0 when
            // isPerformer(performer) returns false.
            if(item.isPerformer(performer) && (item.getState() == 7 || item.getState() == 4))
                item.setCanDo(1);
            else
                item.setCanDo(0);

            // setDaoACL may change canDo again: if performer equals the row's entruster, canDo is
            // forced back to 1.
            setDaoACL(item, roleManager, performer);

            list.add(item);
        }
        return itemList;
    }

    /**
     * General running-item search. Every filter that is null, empty or zero is left out of the
     * HQL, and rows are ordered by dao.sort. isNeedItemDataMap selects the BLOB entity over the
     * info entity. Each row is copied into a new WorkitemDAO, so callers never receive the loaded
     * entities.
     */
    @Override
    public List<WorkitemDAO> getWorkItemList(RoleManager roleManager, String userId, String name, String processId,
                                             String processName, long caseId, String caseName, String performer,
                                             String owner, Date createDateAfter, Date createDateBefor, int state,
                                             int level, int begin, int length, boolean isNeedItemDataMap)
                                                                                                         throws DatabaseException,
                                                                                                         BPMException {

        // This list, always non-null, is what both query branches return, including when the query
        // finds nothing.
        List<WorkitemDAO> list = new ArrayList<WorkitemDAO>();
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        StringBuilder hqlstr = new StringBuilder();
        // The "1=1" seed lets every optional clause below start with " and" without tracking
        // whether it is the first.
        if(isNeedItemDataMap) {
            hqlstr = new StringBuilder("from WorkitemBLOBDAO dao where 1=1 ");
        } else {
            hqlstr = new StringBuilder("from WorkitemInfoDAO dao where 1=1 ");
        }
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        // Each string filter is appended only when non-empty, and its value is bound under the
        // same name used in the clause.
        if(name != null && !name.equals("")) {
            hqlstr.append(" and dao.name =:name");
            namedParameterMap.put("name", name);
        }
        if(processId != null && !processId.equals("")) {
            hqlstr.append(" and dao.processId =:processId");
            namedParameterMap.put("processId", processId);
        }
        if(processName != null && !processName.equals("")) {
            hqlstr.append(" and dao.processName =:processName");
            namedParameterMap.put("processName", processName);
        }
        // A caseId of 0 means "any case", so case 0 itself cannot be selected through this filter.
        if(caseId != 0) {
            hqlstr.append(" and dao.caseId =:caseId");
            namedParameterMap.put("caseId", caseId);
        }
        if(caseName != null && !caseName.equals("")) {
            hqlstr.append(" and dao.caseName =:caseName");
            namedParameterMap.put("caseName", caseName);
        }
        if(owner != null && !owner.equals("")) {
            hqlstr.append(" and dao.owner =:owner");
            namedParameterMap.put("owner", owner);
        }
        if(performer != null && !performer.equals("")) {
            // Unlike the first getWorkItemList, which uses owner, this clause matches performer,
            // entruster or delegater, and one bound value serves all three comparisons.
            hqlstr.append(" and (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)");
            namedParameterMap.put("performer", performer);
        }
        if(createDateAfter != null) {
            hqlstr.append(" and dao.createDate2 >=:createDateAfter");
            // The Date is bound as epoch milliseconds from getTime and compared against
            // createDate2 as a number; the bound is inclusive.
            namedParameterMap.put("createDateAfter", createDateAfter.getTime());
        }
        if(createDateBefor != null) {
            hqlstr.append(" and dao.createDate2 <=:createDateBefor");
            // Inclusive upper bound, also in milliseconds; giving both dates selects a closed
            // range.
            namedParameterMap.put("createDateBefor", createDateBefor.getTime());
        }
        // State 0 disables the state filter, just as level 0 does below.
        if(state != 0) {
            hqlstr.append(" and dao.state =:state");
            namedParameterMap.put("state", state);
        }
        if(level != 0) {
            hqlstr.append(" and dao.level =:level");
            namedParameterMap.put("level", level);
        }
        // Results come back in dao.sort order, not in creation order as in the other
        // getWorkItemList overloads.
        hqlstr.append(" order by dao.sort");

        // The BLOB branch loads the full row data; the info branch further down is otherwise
        // identical.
        if(isNeedItemDataMap) {

            List<WorkitemBLOBDAO> itemlist = super.find(hqlstr.toString(), begin, length, namedParameterMap,
                                                        new Object[] {});
            if(itemlist == null || itemlist.size() <= 0) {
                return list;
            }
            for(WorkitemBLOBDAO item : itemlist) {
                // canDo is 1 only for rows in state 7 or 4 that isPerformer accepts; everything
                // else is marked 0.
                if(item.isPerformer(performer) && ((item.getState() == 7) || (item.getState() == 4))) {
                    item.setCanDo(1);
                } else {
                    item.setCanDo(0);
                }
                // ACL trimming needs a user to check against, so rows found without a performer
                // filter keep their stored permission flags.
                if(performer != null && !performer.equals("")) {
                    setDaoACL(item, roleManager, performer);
                }

                // clone2 copies the entity's fields into a new WorkitemDAO, so a list of plain
                // running items comes back whichever entity was queried.
                WorkitemDAO wdao = new WorkitemDAO();
                item.clone2(wdao);
                list.add(wdao);

            }
            return list;
        }
        // 这里不需要查询整个DATA.
        List<WorkitemInfoDAO> itemlist = super.find(hqlstr.toString(), begin, length, namedParameterMap, new Object[] {});
        if(itemlist == null || itemlist.size() <= 0) {
            return list;
        }
        for(WorkitemInfoDAO item : itemlist) {
            if(item.isPerformer(performer) && ((item.getState() == 7) || (item.getState() == 4))) {
                item.setCanDo(1);
            } else {
                item.setCanDo(0);
            }
            if(performer != null && !performer.equals("")) {

                setDaoACL(item, roleManager, performer);
            }

            WorkitemDAO wdao = new WorkitemDAO();
            item.clone2(wdao);
            list.add(wdao);

        }
        return list;
    }

    /**
     * Same search as the WorkitemDAO overload above, run against the His-prefixed tables: filters
     * are skipped when empty or zero, rows are ordered by dao.sort, and each row is copied into a
     * new WorkitemDAO.
     */
    @Override
    public List<WorkitemDAO> getHisWorkItemList(RoleManager roleManager, String userId, String name, String processId,
                                                String processName, long caseId, String caseName, String performer,
                                                String owner, Date createDateAfter, Date createDateBefor, int state,
                                                int level, int begin, int length, boolean isNeedItemDataMap)
                                                                                                            throws DatabaseException,
                                                                                                            BPMException {

        List<WorkitemDAO> list = new ArrayList<WorkitemDAO>();
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        StringBuilder hqlstr = new StringBuilder();
        // Picks HisWorkitemBLOBDAO when full data is needed, HisWorkitemInfoDAO otherwise.
        if(isNeedItemDataMap) {
            hqlstr = new StringBuilder("from HisWorkitemBLOBDAO dao where 1=1 ");
        } else {
            hqlstr = new StringBuilder("from HisWorkitemInfoDAO dao where 1=1 ");
        }
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        if(name != null && !name.equals("")) {
            hqlstr.append(" and dao.name =:name");
            namedParameterMap.put("name", name);
        }
        if(processId != null && !processId.equals("")) {
            hqlstr.append(" and dao.processId =:processId");
            namedParameterMap.put("processId", processId);
        }
        if(processName != null && !processName.equals("")) {
            hqlstr.append(" and dao.processName =:processName");
            namedParameterMap.put("processName", processName);
        }
        // As in the running search, caseId 0 means no case restriction.
        if(caseId != 0) {
            hqlstr.append(" and dao.caseId =:caseId");
            namedParameterMap.put("caseId", caseId);
        }
        if(caseName != null && !caseName.equals("")) {
            hqlstr.append(" and dao.caseName =:caseName");
            namedParameterMap.put("caseName", caseName);
        }
        if(owner != null && !owner.equals("")) {
            hqlstr.append(" and dao.owner =:owner");
            namedParameterMap.put("owner", owner);
        }
        if(performer != null && !performer.equals("")) {
            // A single performer value matches any of three roles on the archived row.
            hqlstr.append(" and (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)");
            namedParameterMap.put("performer", performer);
        }
        if(createDateAfter != null) {
            hqlstr.append(" and dao.createDate2 >=:createDateAfter");
            namedParameterMap.put("createDateAfter", createDateAfter.getTime());
        }
        if(createDateBefor != null) {
            hqlstr.append(" and dao.createDate2 <=:createDateBefor");
            namedParameterMap.put("createDateBefor", createDateBefor.getTime());
        }
        if(state != 0) {
            hqlstr.append(" and dao.state =:state");
            namedParameterMap.put("state", state);
        }
        if(level != 0) {
            hqlstr.append(" and dao.level =:level");
            namedParameterMap.put("level", level);
        }
        hqlstr.append(" order by dao.sort");

        if(isNeedItemDataMap) {

            // The BLOB branch; its loop sets canDo, applies ACLs when a performer is known, and
            // converts to WorkitemDAO.
            List<HisWorkitemBLOBDAO> itemlist = super.find(hqlstr.toString(), begin, length, namedParameterMap,
                                                           new Object[] {});
            if(itemlist == null || itemlist.size() <= 0) {
                return list;
            }
            for(HisWorkitemBLOBDAO item : itemlist) {
                if(item.isPerformer(performer) && ((item.getState() == 7) || (item.getState() == 4))) {
                    item.setCanDo(1);
                } else {
                    item.setCanDo(0);
                }
                if(performer != null && !performer.equals("")) {
                    setDaoACL(item, roleManager, performer);
                }

                // Archived rows are returned as WorkitemDAO copies, the same type the running-item
                // search produces.
                WorkitemDAO wdao = new WorkitemDAO();
                item.clone2(wdao);
                list.add(wdao);

            }
            return list;
        }
        // 这里不需要查询整个DATA.
        List<HisWorkitemInfoDAO> itemlist = super.find(hqlstr.toString(), begin, length, namedParameterMap,
                                                       new Object[] {});
        if(itemlist == null || itemlist.size() <= 0) {
            return list;
        }
        // The same canDo rule applies to archived rows: state 7 or 4 plus isPerformer.
        for(HisWorkitemInfoDAO item : itemlist) {
            if(item.isPerformer(performer) && ((item.getState() == 7) || (item.getState() == 4))) {
                item.setCanDo(1);
            } else {
                item.setCanDo(0);
            }
            if(performer != null && !performer.equals("")) {

                setDaoACL(item, roleManager, performer);
            }

            WorkitemDAO wdao = new WorkitemDAO();
            item.clone2(wdao);
            list.add(wdao);

        }
        return list;
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#getLastPerformerOfActivity(long,
     * java.lang.String)
     */
    @Override
    public String getLastPerformerOfActivity(long caseId, String activityId) {
        // Checks the running info table first and queries the history BLOB table only when no
        // running row has this activity, so a live item takes precedence. The result is null when
        // neither table has a match.
        String performer = getLastPerformerOfActivity(WorkitemInfoDAO.class.getName(), caseId, activityId);
        if(performer == null)
            performer = getLastPerformerOfActivity(HistoryWorkitemBLOBDAO.class.getName(), caseId, activityId);
        return performer;

    }

    /**
     * The class name is spliced into the HQL as the entity name, so it must be a mapped entity
     * with performer, caseId, activityId and createDate2 properties. Rows are sorted newest first
     * by createDate2.
     */
    private String getLastPerformerOfActivity(String className, long caseId, String activityId) {
        String hqlstr = "select d.performer from " + className
                        + " d where d.caseId=:caseId and d.activityId=:activityId order by d.createDate2 DESC";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("caseId", caseId);
        namedParameterMap.put("activityId", activityId);

        // An offset of 0 and length of 1 fetch only the newest row's performer.
        List<String> list = super.find(hqlstr, 0, 1, namedParameterMap, new Object[] {});
        if(list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Running-item search that also filters by activityId and orders by createDate2. The declared
     * return type is List<WorkitemInfo>, but each element is a new WorkitemDAO copy.
     */
    @Override
    public List<WorkitemInfo> getWorkItemList(RoleManager roleManager, String userId, String name, String processId,
                                              String processName, long caseId, String caseName, String activityId,
                                              String activityName, String performer, String owner,
                                              Date createDateAfter, Date createDateBefor, int state, int level,
                                              int begin, int length, boolean isNeedItemDataMap)
                                                                                               throws DatabaseException,
                                                                                               BPMException {

        List<WorkitemInfo> list = new ArrayList<WorkitemInfo>();
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        StringBuilder hqlstr = new StringBuilder();
        if(isNeedItemDataMap) {
            // The entity name is appended without a "where"; the shared suffix below adds the
            // alias and the "1=1" seed for both choices.
            hqlstr.append("from WorkitemBLOBDAO ");
        } else {
            hqlstr.append("from WorkitemInfoDAO ");
        }
        hqlstr.append(" dao where 1=1");
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        if(name != null && !name.equals("")) {
            hqlstr.append(" and dao.name =:name");
            namedParameterMap.put("name", name);
        }
        if(processId != null && !processId.equals("")) {
            hqlstr.append(" and dao.processId =:processId");
            namedParameterMap.put("processId", processId);
        }
        if(processName != null && !processName.equals("")) {
            hqlstr.append(" and dao.processName =:processName");
            namedParameterMap.put("processName", processName);
        }
        if(caseId != 0) {
            hqlstr.append(" and dao.caseId =:caseId");
            namedParameterMap.put("caseId", caseId);
        }
        if(caseName != null && !caseName.equals("")) {
            hqlstr.append(" and dao.caseName =:caseName");
            namedParameterMap.put("caseName", caseName);
        }
        // The activity filter is pushed into the HQL, so only matching rows count against
        // begin/length.
        if(activityId != null && !activityId.equals("")) {
            hqlstr.append(" and dao.activityId =:activityId");
            namedParameterMap.put("activityId", activityId);
        }
        if(owner != null && !owner.equals("")) {
            hqlstr.append(" and dao.owner =:owner");
            namedParameterMap.put("owner", owner);
        }
        if(performer != null && !performer.equals("")) {
            hqlstr.append(" and (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)");
            namedParameterMap.put("performer", performer);
        }
        if(createDateAfter != null) {
            hqlstr.append(" and dao.createDate2 >=:createDateAfter");
            namedParameterMap.put("createDateAfter", createDateAfter.getTime());
        }
        if(createDateBefor != null) {
            hqlstr.append(" and dao.createDate2 <=:createDateBefor");
            namedParameterMap.put("createDateBefor", createDateBefor.getTime());
        }
        if(state != 0) {
            hqlstr.append(" and dao.state =:state");
            namedParameterMap.put("state", state);
        }
        if(level != 0) {
            hqlstr.append(" and dao.level =:level");
            namedParameterMap.put("level", level);
        }
        // Oldest rows come first, which differs from the dao.sort ordering of the other two
        // overloads.
        hqlstr.append(" order by dao.createDate2");

        if(isNeedItemDataMap) {

            List<WorkitemBLOBDAO> itemlist = super.find(hqlstr.toString(), begin, length, namedParameterMap,
                                                        new Object[] {});
            if(itemlist == null || itemlist.size() <= 0) {
                return list;
            }
            // The BLOB rows are handled through the WorkitemInfo type, so the shared isPerformer,
            // canDo and clone2 calls apply to them unchanged.
            for(WorkitemInfo item : itemlist) {
                if(item.isPerformer(performer) && ((item.getState() == 7) || (item.getState() == 4))) {
                    item.setCanDo(1);
                } else {
                    item.setCanDo(0);
                }
                if(performer != null && !performer.equals("")) {
                    setDaoACL(item, roleManager, performer);
                }
                // 取特殊活动
                if(activityId == null || activityId.equals("") || activityId.equals(item.getActivityId())) {
                    // A row is kept when no activityId was given or its activityId equals the
                    // requested one. Because the HQL already applies that filter when it is
                    // non-empty, every returned row passes this test.
                    WorkitemDAO wdao = new WorkitemDAO();
                    item.clone2(wdao);
                    list.add(wdao);
                }
            }
            return list;
        }
        // 这里不需要查询整个DATA.
        List<WorkitemInfoDAO> itemlist = super.find(hqlstr.toString(), begin, length, namedParameterMap, new Object[] {});
        if(itemlist == null || itemlist.size() <= 0) {
            return list;
        }
        // The info branch applies the same canDo, ACL and activity rules as the BLOB branch.
        for(WorkitemInfo item : itemlist) {
            if(item.isPerformer(performer) && ((item.getState() == 7) || (item.getState() == 4))) {
                item.setCanDo(1);
            } else {
                item.setCanDo(0);
            }
            if(performer != null && !performer.equals("")) {

                setDaoACL(item, roleManager, performer);
            }
            // 取特殊活动
            if(activityId == null || activityId.equals("") || activityId.equals(item.getActivityId())) {
                WorkitemDAO wdao = new WorkitemDAO();
                item.clone2(wdao);
                list.add(wdao);
            }
        }
        return list;
    }

    /**
     * Returns BLOB history rows in state 2 for one case whose activityId is in the given
     * activities, unpaged and without cloning. An empty activities list returns an empty list
     * before any query runs.
     */
    @Override
    public List<HistoryWorkitemDAO> getHistoryWorkItemList(RoleManager roleManager, String userId, long caseId,
                                                           List<BPMHumenActivity> activities)
                                                                                             throws DatabaseException,
                                                                                             BPMException {
        List<HistoryWorkitemDAO> list = new ArrayList<HistoryWorkitemDAO>();
        if(activities.size() <= 0)
            return list;
        // Activity ids are gathered into a collection that is bound as a whole to the IN clause.
        Collection<String> activityIds = new ArrayList<String>();
        for(BPMHumenActivity activity : activities) {
            activityIds.add(activity.getId());
        }

        // The collection parameter expands into the IN list, e.g. activity ids a1 and a2 give "in
        // (a1, a2)".
        String hqlstr = "from HistoryWorkitemBLOBDAO dao where dao.state=2 and caseId=:caseId and dao.activityId in (:activityId)";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("caseId", caseId);
        namedParameterMap.put("activityId", activityIds);
        // This overload of find takes no paging arguments, so every matching row is returned.
        list = super.find(hqlstr, namedParameterMap, new Object[] {});

        return list;
    }

    /**
     * Returns the running info rows for one case where the user is exactly the performer. Unlike
     * the searches, no entruster or delegater match applies, and the managed entities are returned
     * without copying.
     */
    @Override
    public List<WorkitemInfo> getWorkItem(Long caseId, String performer) throws DatabaseException {
        String hql = "from WorkitemInfoDAO dao where dao.caseId=:caseId and dao.performer=:performer";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("performer", performer);
        namedParameterMap.put("caseId", caseId);
        // -1 is passed for both paging arguments, as in the other unpaged lookups here.
        return super.find(hql, -1, -1, namedParameterMap, new Object[] {});

    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#getActvityIdByWorkItemId(long)
     */
    @Override
    public String getActvityIdByWorkItemId(long itemId) {
        // Tries the running WorkitemDAO entity, then the history BLOB entity; null means the id
        // exists in neither.
        String activityId = getActvityIdByWorkItemId(WorkitemDAO.class.getName(), itemId);
        if(activityId == null)
            activityId = getActvityIdByWorkItemId(HistoryWorkitemBLOBDAO.class.getName(), itemId);
        return activityId;
    }

    /*
     * (non-Javadoc)
     * @see net.brirozo.bpm.dao.workitem.IWorkitemDao#getWorkItemById(long)
     */
    @Override
    public WorkitemDAO getWorkItemById(long itemId) throws DatabaseException {
        // Loads the full BLOB row by id and returns a detached WorkitemDAO copy, or null when no
        // row has that id.
        WorkitemDAO result = null;
        String hql = "from WorkitemBLOBDAO dao where dao.id=:id";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("id", itemId);

        // findUnique returns a single object, which is cast to the BLOB entity the HQL selects.
        WorkitemBLOBDAO wbdb = (WorkitemBLOBDAO) super.findUnique(hql, namedParameterMap, new Object[] {});
        if(wbdb != null) {
            result = new WorkitemDAO();
            wbdb.clone2(result);
            // Evicting the loaded row removes it from the Hibernate session, so only the returned
            // copy is left in play and a later load in the same session reads the database again.
            super.getHibernateTemplate().evict(wbdb);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#getHistoryWorkItemById(long)
     */
    @Override
    public HistoryWorkitemDAO getHistoryWorkItemById(long hItemId) throws DatabaseException {
        // Same load, copy and evict pattern as getWorkItemById, applied to the history BLOB table;
        // the result is null when nothing matches.
        String hql = "from HistoryWorkitemBLOBDAO dao where dao.id=:id";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("id", hItemId);
        HistoryWorkitemBLOBDAO hwbd = (HistoryWorkitemBLOBDAO) super.findUnique(hql, namedParameterMap,
                                                                                new Object[] {});
        HistoryWorkitemDAO result = null;
        if(hwbd != null) {
            result = new HistoryWorkitemDAO();
            hwbd.clone2(result);
            // The history row leaves the session cache, while the returned HistoryWorkitemDAO is a
            // new object that no session tracks.
            super.getHibernateTemplate().evict(hwbd);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#getWorkItemInfoById(int)
     */
    @Override
    public WorkitemInfoDAO getWorkItemInfoById(int itemId)
                                                          throws DatabaseException {
        // The int id is boxed as a Long to match the long-valued id bound in the other lookups.
        // The entity is returned as loaded, with no copy and no eviction.
        String hql = "from WorkitemInfoDAO dao where dao.id=:id";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("id", new Long(itemId));

        return (WorkitemInfoDAO) super.findUnique(hql, namedParameterMap, new Object[] {});
    }

    /**
     * Lists unclaimed public items in state 3 or 8, filtered by the optional process, case and
     * date arguments, with no ordering. A row is kept only if its process and its activity both
     * resolve, and it is returned with canAssign and canClaim cleared.
     */
    @Override
    public List<WorkitemInfo> getPublicWorkItemList(RoleManager roleManager, String userId, String processId,
                                                    String processName, long caseId, String caseName,
                                                    Date createDateAfter, Date createDateBefor, int begin, int length)
                                                                                                                      throws DatabaseException,
                                                                                                                      BPMException {
        List<WorkitemInfo> list = new ArrayList<WorkitemInfo>();
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        StringBuilder hqlstr = new StringBuilder();
        hqlstr.append("from WorkitemInfoDAO dao ");
        hqlstr.append("where (dao.state=:state_1 or dao.state=:state_2 )");

        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        // The two allowed states are bound as named parameters instead of being written into the
        // HQL.
        namedParameterMap.put("state_1", 3);
        namedParameterMap.put("state_2", 8);

        if(processId != null && !processId.equals("")) {
            hqlstr.append(" and dao.processId =:processId");
            namedParameterMap.put("processId", processId);
        }
        if(processName != null && !processName.equals("")) {
            hqlstr.append(" and dao.processName =:processName");
            namedParameterMap.put("processName", processName);
        }
        if(caseId != 0) {
            hqlstr.append(" and dao.caseId =:caseId");
            namedParameterMap.put("caseId", caseId);
        }
        if(caseName != null && !caseName.equals("")) {
            hqlstr.append(" and dao.caseName =:caseName");
            namedParameterMap.put("caseName", caseName);
        }
        if(createDateAfter != null) {
            hqlstr.append(" and dao.createDate2 >=:createDateAfter");
            namedParameterMap.put("createDateAfter", createDateAfter.getTime());
        }
        if(createDateBefor != null) {
            hqlstr.append(" and dao.createDate2 <=:createDateBefor");
            namedParameterMap.put("createDateBefor", createDateBefor.getTime());
        }
        // Paging is applied by the query before the process check below, so a page can hold fewer
        // than length items.
        List<WorkitemInfoDAO> itemlist = super.find(hqlstr.toString(), begin, length, namedParameterMap,
                                                    new Object[] {});
        for(int j = 0; j < itemlist.size(); j++) {

            WorkitemInfo dao = itemlist.get(j);
            // The process is looked up by the row's process index; the result is null when that
            // index no longer resolves.
            BPMProcess process = processRunningDao.getProcess(dao.getProcessIndex());
            if(process != null) {// 防止脏数据
                // The activity is looked up by id within the process and cast to the
                // human-activity type; rows whose activity is missing are dropped.
                BPMHumenActivity humenActivity = (BPMHumenActivity) process.getActivityById(dao.getActivityId());
                if(humenActivity != null) {
                    // The entity itself, not a copy, is added after its canAssign and canClaim
                    // flags are zeroed.
                    dao.setCanAssign(0);
                    dao.setCanClaim(0);
                    list.add(dao);
                }
            }
        }
        return list;
    }

    /**
     * Loads every state-5 info row and pages in memory over those whose semicolon-separated owner
     * field contains userId. Paging happens here because the owner match is done in Java, not in
     * HQL.
     */
    @Override
    public List<WorkitemInfo> getReviewWorkItemList(RoleManager roleManager, String userId, int begin, int length)
                                                                                                                  throws DatabaseException,
                                                                                                                  BPMException {
        List<WorkitemInfo> list = new ArrayList<WorkitemInfo>();
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;

        String hql = "from WorkitemInfoDAO dao where  dao.state=:state";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("state", 5);

        // -1/-1 fetches all state-5 rows; begin and length are applied only in the loop below.
        List<WorkitemInfoDAO> itemlist = super.find(hql, -1, -1, namedParameterMap, new Object[] {});
        int num = 0;
        for(int j = 0; j < itemlist.size(); j++) {

            WorkitemInfo dao = itemlist.get(j);
            // num counts matching rows only, so non-matching rows never consume the offset.
            if(userInString(userId, dao.getOwner())) {
                num++;
                // Example with begin=2 and length=3: matches 1 and 2 are skipped, matches 3, 4 and
                // 5 are added, and the method returns once num reaches 5.
                if(num >= begin + 1) {
                    list.add(dao);
                    if(num >= (length + begin))
                        return list;
                }
            }
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * @see net.brirozo.bpm.dao.workitem.IWorkitemDao#move2History(net.brirozo.bpm.task.WorkitemDAO,
     * int)
     */
    @Override
    public void move2History(WorkitemDAO item, int itemState)
                                                             throws DatabaseException {
        // Copies a running item into a new history row with the given state and the current time
        // as update date, then deletes the running row; a null item is ignored.
        if(item == null) {
            return;
        }
        // copy attributes
        HistoryWorkitemDAO hitem = new HistoryWorkitemDAO();
        // clone2 carries every copied field across, and the two lines below then override state
        // and update date.
        item.clone2(hitem);

        // set history workItem state and update date
        hitem.setState(itemState);

        hitem.setUpdateDate(new Date());// 这里设置结束时间

        // The history copy is saved before the source is deleted, so if the save throws, the
        // running item is still in place.
        super.save(hitem);
        super.delete(item);
    }

    /**
     * Returns every running BLOB row of one case as WorkitemDAO copies, unpaged; a null query
     * result gives an empty list.
     */
    @Override
    public List<WorkitemDAO> getItemsBycaseId(String engineDomain, long caseId) throws DatabaseException {
        String hql = "from WorkitemBLOBDAO dao where dao.caseId = :caseId";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("caseId", caseId);
        List<WorkitemBLOBDAO> itemlist = super.find(hql, -1, -1, namedParameterMap, new Object[] {});
        List<WorkitemDAO> returnList = new ArrayList<WorkitemDAO>();
        if(itemlist != null) {
            Iterator iterator = itemlist.iterator();
            while(iterator.hasNext()) {
                // The raw Iterator requires an explicit cast back to the BLOB entity on each step.
                WorkitemBLOBDAO workitemBLOBDAO = (WorkitemBLOBDAO) iterator.next();
                WorkitemDAO wdao = new WorkitemDAO();
                workitemBLOBDAO.clone2(wdao);
                returnList.add(wdao);
            }
            return returnList;
        }
        return returnList;
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#getItemsByCaseIdActivityId(java
     * .lang.String, long, java.lang.String)
     */
    @Override
    public List<WorkitemDAO> getItemsByCaseIdActivityId(String engineDomain, long caseId, String activityId)
                                                                                                            throws DatabaseException {
        // Same copy loop as getItemsBycaseId, with an extra match on activityId.
        String hql = "from WorkitemBLOBDAO dao where dao.caseId = :caseId and activityId = :activityId";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("caseId", caseId);
        namedParameterMap.put("activityId", activityId);
        List<WorkitemBLOBDAO> itemlist = super.find(hql, -1, -1, namedParameterMap, new Object[] {});
        List<WorkitemDAO> returnList = new ArrayList<WorkitemDAO>();
        if(itemlist != null) {
            Iterator iterator = itemlist.iterator();
            while(iterator.hasNext()) {
                WorkitemBLOBDAO workitemBLOBDAO = (WorkitemBLOBDAO) iterator.next();
                WorkitemDAO wdao = new WorkitemDAO();
                workitemBLOBDAO.clone2(wdao);
                returnList.add(wdao);
            }
            return returnList;
        }
        return returnList;
    }

    /**
     * Each row of keyValues is a property name paired with its value, and the base delete acts on
     * WorkitemDAO rows selected by those pairs.
     */
    @Override
    public void removeItemsByCaseIdActivityId(String engineDomain, long caseId, String activityId)
                                                                                                  throws DatabaseException {
        // The inner arrays allocated here are replaced on the next two lines, so the declared
        // second dimension has no effect.
        Object[][] keyValues = new Object[2][2];
        keyValues[0] = new Object[] { "caseId", caseId };
        keyValues[1] = new Object[] { "activityId", activityId };
        super.delete(WorkitemDAO.class, keyValues);
    }

    /**
     * History counterpart of removeItemsByCaseIdActivityId, with the same property pairs applied
     * to HistoryWorkitemDAO.
     */
    @Override
    public void removeHisrotyItemsByCaseIdActivityId(String engineDomain, long caseId, String activityId)
                                                                                                         throws DatabaseException {
        Object[][] keyValues = new Object[2][2];
        keyValues[0] = new Object[] { "caseId", caseId };
        keyValues[1] = new Object[] { "activityId", activityId };
        super.delete(HistoryWorkitemDAO.class, keyValues);
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#getWorkItemListByBatch(long)
     */
    @Override
    public List<WorkitemDAO> getWorkItemListByBatch(long batch) throws DatabaseException {
        // Fetches every running BLOB row sharing a batch value and returns WorkitemDAO copies,
        // unpaged.
        String hql = "from WorkitemBLOBDAO dao where dao.batch = :batch";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("batch", batch);
        List<WorkitemBLOBDAO> itemlist = super.find(hql, -1, -1, namedParameterMap, new Object[] {});
        List<WorkitemDAO> list = new ArrayList<WorkitemDAO>();
        if(itemlist != null) {
            Iterator iterator = itemlist.iterator();
            while(iterator.hasNext()) {
                WorkitemBLOBDAO workitemDAO = (WorkitemBLOBDAO) iterator.next();
                WorkitemDAO wdao = new WorkitemDAO();
                workitemDAO.clone2(wdao);
                list.add(wdao);
            }
            return list;
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * @see
     * net.brirozo.bpm.dao.workitem.IWorkitemDao#getWorkItemNumberByBatch(long)
     */
    @Override
    public int getWorkItemNumberByBatch(long batch) throws DatabaseException {
        // Counts running rows in a batch with count(*), reading the first element of the result as
        // an Integer; an empty or null result gives 0.
        String hql = "select count(*) from WorkitemBLOBDAO dao where dao.batch = :batch";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("batch", batch);
        List<Object> itemlist = super.find(hql, -1, -1, namedParameterMap, new Object[] {});
        int result = 0;
        if(itemlist != null && itemlist.size() > 0) {
            result = ((Integer) itemlist.get(0)).intValue();
        }
        return result;
    }

    /**
     * Lists state-7 items delegated to userId, oldest first by createDate2. Each row is marked
     * canDo 1 unconditionally, and its ACLs are checked against the item's own performer, not the
     * delegating user.
     */
    @Override
    public List<WorkitemInfo> getDelegateWorkItemList(RoleManager roleManager, String userId, int begin, int length)
                                                                                                                    throws DatabaseException,
                                                                                                                    BPMException {
        List<WorkitemInfo> list = new ArrayList<WorkitemInfo>();
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        String hql = "from WorkitemInfoDAO dao where  dao.state=:state and dao.delegater=:delegater order by dao.createDate2";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("state", 7);
        namedParameterMap.put("delegater", userId);
        List<WorkitemInfoDAO> itemlist = super.find(hql, begin, length, namedParameterMap, new Object[] {});
        for(WorkitemInfoDAO item : itemlist) {
            item.setCanDo(1);
            String performer = item.getPerformer();
            // Passing the row's performer means reassign and entrust reflect that performer's
            // rights, and the entruster override in setDaoACL compares against the same value.
            setDaoACL(item, roleManager, performer);

            list.add(item);
        }
        return list;
    }

    /**
     * Searches the history BLOB table with optional filters and returns HistoryWorkitemDAO copies,
     * paged and unordered. Here activityName is matched against the row's name property, and the
     * finish dates bound updateDate2.
     */
    @Override
    public List<HistoryWorkitemDAO> getHistoryWorkitemList(RoleManager roleManager, String userId, String performer,
                                                           String finisher, String owner, String processId,
                                                           String processName, long caseId, String caseName,
                                                           String activityName, String activityId, Date finishDataAfter,
                                                           Date finishDateBefor, int state, int begin, int length,
                                                           boolean isNeedItemDataMap)
                                                                                     throws DatabaseException {
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        StringBuilder hqlstr = new StringBuilder();

        // The alias "workitem" replaces "dao", so every appended clause below uses that prefix.
        hqlstr.append("from HistoryWorkitemBLOBDAO as workitem where 1=1");
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();

        if(performer != null && !performer.equals("")) {
            hqlstr.append(" and workitem.performer =:performer");
            namedParameterMap.put("performer", performer);
        }

        if(finisher != null && !finisher.equals("")) {
            hqlstr.append(" and workitem.finisher =:finisher");
            namedParameterMap.put("finisher", finisher);
        }
        if(owner != null && !owner.equals("")) {
            hqlstr.append(" and workitem.owner =:owner");
            namedParameterMap.put("owner", owner);
        }
        if(processName != null && !processName.equals("")) {
            hqlstr.append(" and workitem.processName =:processName");
            namedParameterMap.put("processName", processName);
        }
        if(processId != null && !processId.equals("")) {
            hqlstr.append(" and workitem.processId =:processId");
            namedParameterMap.put("processId", processId);
        }
        if(caseName != null && !caseName.equals("")) {
            hqlstr.append(" and workitem.caseName =:caseName");
            namedParameterMap.put("caseName", caseName);
        }
        if(caseId != 0) {
            hqlstr.append(" and workitem.caseId =:caseId");
            namedParameterMap.put("caseId", caseId);
        }
        if(state != 0) {
            hqlstr.append(" and workitem.state =:state");
            namedParameterMap.put("state", state);
        }
        if(activityName != null && !activityName.equals("")) {
            // The activityName filter is compared against the name property, not against a
            // separate activity-name column.
            hqlstr.append(" and workitem.name =:activityName");
            namedParameterMap.put("activityName", activityName);
        }
        if(activityId != null && !activityId.equals("")) {
            hqlstr.append(" and workitem.activityId =:activityId");
            namedParameterMap.put("activityId", activityId);
        }
        if(finishDataAfter != null) {
            hqlstr.append(" and workitem.updateDate2 >=:startDate");
            // The finish range is given as millisecond values under the parameter names startDate
            // and endDate, and both bounds are inclusive.
            namedParameterMap.put("startDate", finishDataAfter.getTime());
        }
        if(finishDateBefor != null) {
            hqlstr.append(" and workitem.updateDate2 <=:endDate");
            namedParameterMap.put("endDate", finishDateBefor.getTime());
        }
        // A null result gives an empty list; otherwise each row is copied so callers receive plain
        // HistoryWorkitemDAO objects.
        List<HistoryWorkitemBLOBDAO> hworkitemList = super.find(hqlstr.toString(), begin, length, namedParameterMap,
                                                                new Object[] {});
        List<HistoryWorkitemDAO> itemList = new ArrayList<HistoryWorkitemDAO>();
        if(hworkitemList != null) {
            for(HistoryWorkitemBLOBDAO history : hworkitemList) {
                HistoryWorkitemDAO hwdao = new HistoryWorkitemDAO();
                history.clone2(hwdao);
                itemList.add(hwdao);
            }
            return itemList;
        }
        return itemList;

    }

    /**
     * Same filters and copy step as getHistoryWorkitemList, but over HisHistoryWorkitemBLOBDAO;
     * the rows are still returned as HistoryWorkitemDAO.
     */
    @Override
    public List<HistoryWorkitemDAO> getHisHistoryWorkitemList(RoleManager roleManager, String userId, String performer,
                                                              String finisher, String owner, String processId,
                                                              String processName, long caseId, String caseName,
                                                              String activityName, String activityId,
                                                              Date finishDataAfter, Date finishDateBefor, int state,
                                                              int begin, int length, boolean isNeedItemDataMap)
                                                                                                               throws DatabaseException {
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        StringBuilder hqlstr = new StringBuilder();

        // Only the entity name differs from the history search above; clauses, parameter names and
        // paging are identical.
        hqlstr.append("from HisHistoryWorkitemBLOBDAO as workitem where 1=1");
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();

        if(performer != null && !performer.equals("")) {
            hqlstr.append(" and workitem.performer =:performer");
            namedParameterMap.put("performer", performer);
        }

        if(finisher != null && !finisher.equals("")) {
            hqlstr.append(" and workitem.finisher =:finisher");
            namedParameterMap.put("finisher", finisher);
        }
        if(owner != null && !owner.equals("")) {
            hqlstr.append(" and workitem.owner =:owner");
            namedParameterMap.put("owner", owner);
        }
        if(processName != null && !processName.equals("")) {
            hqlstr.append(" and workitem.processName =:processName");
            namedParameterMap.put("processName", processName);
        }
        if(processId != null && !processId.equals("")) {
            hqlstr.append(" and workitem.processId =:processId");
            namedParameterMap.put("processId", processId);
        }
        if(caseName != null && !caseName.equals("")) {
            hqlstr.append(" and workitem.caseName =:caseName");
            namedParameterMap.put("caseName", caseName);
        }
        if(caseId != 0) {
            hqlstr.append(" and workitem.caseId =:caseId");
            namedParameterMap.put("caseId", caseId);
        }
        if(state != 0) {
            hqlstr.append(" and workitem.state =:state");
            namedParameterMap.put("state", state);
        }
        if(activityName != null && !activityName.equals("")) {
            hqlstr.append(" and workitem.name =:activityName");
            namedParameterMap.put("activityName", activityName);
        }
        if(activityId != null && !activityId.equals("")) {
            hqlstr.append(" and workitem.activityId =:activityId");
            namedParameterMap.put("activityId", activityId);
        }
        if(finishDataAfter != null) {
            // Inclusive lower bound on updateDate2, in milliseconds.
            hqlstr.append(" and workitem.updateDate2 >=:startDate");
            namedParameterMap.put("startDate", finishDataAfter.getTime());
        }
        if(finishDateBefor != null) {
            hqlstr.append(" and workitem.updateDate2 <=:endDate");
            namedParameterMap.put("endDate", finishDateBefor.getTime());
        }
        // The rows found are copied one by one into new HistoryWorkitemDAO objects below.
        List<HisHistoryWorkitemBLOBDAO> hworkitemList = super.find(hqlstr.toString(), begin, length, namedParameterMap,
                                                                   new Object[] {});
        List<HistoryWorkitemDAO> itemList = new ArrayList<HistoryWorkitemDAO>();
        if(hworkitemList != null) {
            for(HisHistoryWorkitemBLOBDAO history : hworkitemList) {
                HistoryWorkitemDAO hwdao = new HistoryWorkitemDAO();
                history.clone2(hwdao);
                itemList.add(hwdao);
            }
            return itemList;
        }
        return itemList;

    }

    @Override
    public void removeWorkitemByBatchId(long batchId) throws DatabaseException {
        // Removes running items by the batch property through the shared single-key delete.
        removeWorkitemByXId("batch", batchId);
    }

    @Override
    public void removeWorkitemByCaseId(long caseId) throws DatabaseException {
        // Removes every running item of a case through the same helper, keyed on caseId.
        removeWorkitemByXId("caseId", caseId);
    }

	@Override
	public void removeHistoryWorkitemByCaseId(long caseId)
			throws DatabaseException {
		
		// A single name/value pair limits the history delete to one case.
		Object[][] keyValues = new Object[1][2];
		keyValues[0] = new Object[]{"caseId", caseId};
		super.delete(HistoryWorkitemDAO.class, keyValues);
	}

	/**
	 * col is an entity property name, given as a string literal by each caller, and vId is its
	 * value.
	 */
	private void removeWorkitemByXId(String col, long vId)
			throws DatabaseException {
        Object[][] keyValues = new Object[1][2];
        keyValues[0] = new Object[]{col, vId};
        super.delete(WorkitemDAO.class, keyValues);
	}

    /**
     * Returns true only for null or the empty string; a whitespace-only value counts as non-blank.
     */
    private static boolean isBlank(String value) {
        return value == null || "".equals(value) ? true : false;
    }

    /**
     * Example: userId "U2" and owner "u1;u2" split into ["u1","u2"] and match case-insensitively,
     * giving true. Parts are not trimmed, so "u1; u2" would not match "u2". A blank userId or
     * owner returns false at once.
     */
    private static boolean userInString(String userId, String owner) {
        if(userId == null || userId.equals("") || owner == null || owner.equals("")) return false;
        String owners[] = owner.split(";");
        for(int i = 0; i < owners.length; i++) {
            if(userId.equalsIgnoreCase(owners[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves each list element that is one of the listed work-item entity classes through the
     * Hibernate template; elements of any other WorkItem type are skipped without error, and a
     * null or empty list does nothing.
     */
    private void patchAllItems(List<? extends WorkItem> itemList)
                                                                 throws DatabaseException {
        if(itemList == null || itemList.size() <= 0) {

        } else {
            Iterator iterator = itemList.iterator();
            // The do/while with an early break behaves as a plain while(hasNext) loop.
            do {
                if(!iterator.hasNext()) break;
                WorkItem item = (WorkItem) iterator.next();
                if((item instanceof WorkitemDAO) || (item instanceof HistoryWorkitemDAO)
                   || (item instanceof WorkitemInfoDAO) || (item instanceof WorkitemBLOBDAO)
                   || (item instanceof HistoryWorkitemBLOBDAO) || (item instanceof HisWorkitemDAO)
                   || (item instanceof HisHistoryWorkitemDAO) || (item instanceof HisWorkitemInfoDAO)
                   || (item instanceof HisWorkitemBLOBDAO) || (item instanceof HisHistoryWorkitemBLOBDAO)) {
                    // The template save is called directly, bypassing the base save used elsewhere
                    // and stamping no dates.
                    super.getHibernateTemplate().save(item);
                }
            } while(true);
        }
    }

    /**
     * 根据WorkItem Id得到活动id
     */
    private String getActvityIdByWorkItemId(String className, long itemId) {
        // As in the performer lookup, the class name becomes the HQL entity name, and only the
        // first activityId found is returned.
        String hqlstr = "select d.activityId from " + className + " d where d.id=:id";
        Map<String, Object> namedParameterMap = new HashMap<String, Object>();
        namedParameterMap.put("id", itemId);

        // -1/-1 fetches without paging; an id normally matches at most one row.
        List<String> list = super.find(hqlstr, -1, -1, namedParameterMap, new Object[] {});
        if(list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;

    }

    /**
     * Trims a row's permission flags for one user. Rows without a human activity are left
     * untouched. Otherwise canReturn is cleared, reassign and entrust are revoked unless the ACL
     * check passes, and an entruster match grants canDo while clearing return and reassign.
     */
    private void setDaoACL(WorkitemInfo dao, RoleManager roleManager, String performer)
                                                                                       throws BPMException {
        BPMHumenActivity humenActivity = dao.getHumenActivity();
        if(humenActivity == null)
            return;
        // canReturn is cleared before any check, so this method never grants return.
        dao.setCanReturn(0);
        // The ACL check runs only when the flag is already 1, so a flag stored as 0 is never
        // raised here.
        if(dao.getCanReAssign() == 1
           && !Acl.checkACLs(dao.getWorkFlowOrgManager(), roleManager, humenActivity.getActorList(), performer,
                             "WorkItem", "WorkItem.Assign")) {
            dao.setCanReAssign(0);
        }
        if(dao.getCanEntrust() == 1
           && !Acl.checkACLs(dao.getWorkFlowOrgManager(), roleManager, humenActivity.getActorList(), performer,
                             "WorkItem", "WorkItem.Entrust")) {
            dao.setCanEntrust(0);
        }
        // Runs last, so it overrides both the canDo computed by the caller and any reassign right
        // kept above; performer must be non-null whenever the row has an entruster.
        if(dao.getEntruster() != null && performer.equals(dao.getEntruster())) {
            dao.setCanDo(1);
            dao.setCanReturn(0);
            dao.setCanReAssign(0);
        }
    }

	@Override
	public void removeWorkitems(List workitems) {
		// Hands the raw list to the Hibernate template's deleteAll, deleting each listed entity.
		super.getHibernateTemplate().deleteAll(workitems);
		
	}

	/**
	 * Reverse of move2History: copies a history item into a new running WorkitemDAO with the given
	 * state and current update date, saves it, then deletes the history row; a null item is
	 * ignored.
	 */
	@Override
	public void move2Run(HistoryWorkitemDAO item,final int stateReady) {
        if(item == null) {
            return;
        }
        // copy attributes
        WorkitemDAO wdao = new WorkitemDAO();
        item.clone2(wdao);

        wdao.setState(stateReady);

        wdao.setUpdateDate(new Date());
        // As in move2History, the save comes before the delete, so a failed save leaves the
        // history row in place.
        super.save(wdao);
        super.delete(item);
        // Flushing sends the insert and delete to the database now, and clear then detaches every
        // entity in the session, including any the caller loaded earlier.
        super.getSession().flush();
        super.getSession().clear();
	}
}
