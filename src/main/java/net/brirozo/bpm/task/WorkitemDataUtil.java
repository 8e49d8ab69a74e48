/*
 * Reads and writes workflow work items through Hibernate: running items, history items, and the
 * archived running and history items. Each write opens a transactional session with BeginSession,
 * commits or rolls back with endTransaction, and releases the session in closeSession. Each search
 * builds an HQL string from the filters that are non-empty or non-zero, binds only those
 * parameters, and pages the rows. It then post-processes every row: it sets the canDo flag, trims
 * permissions in setDaoACL and, where asked, touches the item's data map. move2History and
 * move2Run move one item between the running and history tables by cloning, deleting and saving in
 * one transaction.
 */
package net.brirozo.bpm.task;

import com.rentedex.v3x.common.constants.SystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.dao.workitem.IWorkitemDao;
import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WorkItem;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.Utils;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 提供给工场工作项访问DB的具体方法
 */
public class WorkitemDataUtil  extends DataUtil implements IWorkitemDao {
    private final static Log log = LogFactory.getLog(WorkitemDataUtil.class);
    /**
     * Holds the JDBC batch size, shared by every instance; -1 means it has not been read yet.
     */
    private static int batch_size = -1;
    /**
     * 批量处理大小
     */
    protected int getBatchSize(){
        // The property is read once, on the first call, and the parsed value is cached in the
        // static field after that.
        if(batch_size<0){
            try{
                // A missing or non-numeric property makes parseInt throw, and the catch falls back
                // to 20.
                batch_size = Integer.parseInt(SystemProperties.getInstance().getProperty("db.jdbc.batch_size"));
            }catch(Exception e){
                batch_size=20;
            }
        }
        return batch_size;
    }
    
    /**
     * Passes the database name to DataUtil, which supplies the session, query and DAO-class
     * helpers used below.
     */
    public WorkitemDataUtil(String database) throws BPMException {
        super(database);
    }

    /**
     * Resolves the registered WorkitemDAO name to its mapped class name, because the HQL "from"
     * clauses below need the real entity name.
     */
    private String getWorkitemDAOName() {
        return getDaoClass(WorkitemDAO.className).getName();
    }

    /**
     * Batch insert with no stamping, unlike addItem; the caller must set the create and update
     * dates beforehand.
     */
    public void addItems(java.util.List<WorkitemDAO> dao) throws DatabaseException{
        patchAllItems(dao);
    }

    /**
     * 批量插入方式
     * @param daos List<WorkItem>
     * @throws DatabaseException
     */
    private void patchAllItems(List<? extends WorkItem> daos) throws DatabaseException{        
        // This local copy shadows the static field and is used for the modulo test in the loop.
        int batch_size = getBatchSize();
        Session session = null;
        try {
            // The session opened here carries the transaction that endTransaction later commits or
            // rolls back.
            session = BeginSession();
            int i=0;
            try{
                for(WorkItem object : daos) {
                   session.save(object);
                   i++;
                   // Flushes and clears every batch_size saves and once more after the last item.
                   // For example, with a batch of 20 and 45 items, it flushes at 20, 40 and 45.
                   // Clearing evicts the saved objects so the session cache does not keep every
                   // inserted item.
                   if(i%batch_size == 0||i==daos.size()){
                       session.flush();
                       session.clear();
                   }
                }
            }catch(Exception e){
                log.error("批量插入异常", e);
                // Rethrown after logging so the outer catch rolls the transaction back and wraps
                // the error.
                throw e;
            }
            // When the list is empty the loop never flushes, so this flush runs before the commit
            // in every case.
            session.flush();
            endTransaction(true);
        } catch(Exception e) {
            // Rolls back every insert of the batch, including the batches already flushed, because
            // they share one transaction.
            endTransaction(false);
            throw new DatabaseException(e);
        } finally{
            // Runs after the commit or rollback; closeSession swallows close errors.
            closeSession(session);
        }
    }

    
    /**
     * Gives the create and update dates one shared timestamp, saves with the flag true (update
     * passes false), and returns the id that the database assigned.
     */
    public long addItem(
        WorkitemDAO dao) throws DatabaseException {
        Session session = null;
        try {
            session = BeginSession();
            Date date = new Date(System.currentTimeMillis());
            dao.setCreateDate(date);
            dao.setUpdateDate(date);
            dao.save(session, true);
            session.flush();
            endTransaction(true);
            // The id is read after the flush, once the insert has been sent to the database.
            return dao.getId();
        } catch (HibernateException e) {
            endTransaction(false);
            throw new DatabaseException(e);
        } catch (Exception e){
        	throw new DatabaseException(e);
        } finally{
        	closeSession(session);
        }
    }
    /**
     * Inserts history items through the same batched path as addItems, without date stamping.
     */
    public void addHistoryItems(List<HistoryWorkitemDAO> daos) throws DatabaseException{
        patchAllItems(daos);
    }
    
    /**
     * Deletes one history item in its own transaction; a Hibernate failure rolls the delete back.
     */
    public void removeHistoryItem(HistoryWorkitemDAO dao) throws DatabaseException{
        Session session = null;
        try {
            session = BeginSession();
            dao.delete(session);
            session.flush();
            endTransaction(true);
        } catch (HibernateException e) {
            endTransaction(false);
            throw new DatabaseException(e);
        } catch (Exception e){
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }
    /**
     * Stamps the update date on the object before any session exists, so the date stays changed
     * even if the save later fails.
     */
    public void update(
        WorkitemDAO dao) throws DatabaseException {
        Session session = null;
        try {
            dao.setUpdateDate(new Date(System.currentTimeMillis()));
            session = BeginSession();
            // The false flag is what separates this save from the one in addItem.
            dao.save(session, false);
            session.flush();
            endTransaction(true);
        } catch (HibernateException e) {
            endTransaction(false);
            throw new DatabaseException(e);
        } catch (Exception e){
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }
    /**
     * Same flow as the running-item update, for a history item.
     */
    public void update(HistoryWorkitemDAO hdao)throws DatabaseException{
        Session session = null; 
        try {
            hdao.setUpdateDate(new Date(System.currentTimeMillis()));
            session = BeginSession();
            hdao.save(session, false);
            session.flush();
            endTransaction(true);
        } catch (HibernateException e) {
            endTransaction(false);
            throw new DatabaseException(e);
        } catch (Exception e){
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }
    
    /**
     * Lists the items in state 7 or 4 where the user is the performer, owner or entruster, oldest
     * first by createDate2. A null or empty performer returns an empty list without querying. A
     * negative begin becomes 0, and a length of 0 or less becomes a cap of 10000.
     */
    public List getWorkItemList(RoleManager roleManager, String performer, int begin,
                                int length) throws DatabaseException, BPMException{
        List list = new ArrayList();
        if(performer == null || performer.equals(""))
            return list;
        if(begin < 0)
            begin = 0;
        if(length <= 0)
            length = 10000;
        Session session = null;
        try {
            session = OpenSession();
            Query q = session.createQuery("from " +
                                          getDaoClass(WorkitemInfoDAO.className).
                                          getName() +
                                          " dao where (dao.performer=:performer or dao.owner=:owner or dao.entruster=:entruster) and (dao.state=7 or dao.state=4) order by dao.createDate2");
            // One user id is bound to all three role parameters, so a match on any role returns
            // the row.
            q.setString("performer", performer);
            q.setString("owner", performer);
            q.setString("entruster", performer);
            // Only the offset is set in the database; the length limit is applied in the loop
            // below.
            q.setFirstResult(begin);
            List itemlist = q.list();
            int num=0;
            for (int j = 0; j < itemlist.size(); j++) {
                WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
                // canDo is 1 only when the user is the performer and the state is 7 or 4. Rows
                // matched through owner or entruster start at 0, though setDaoACL can raise it for
                // an entruster.
                if (dao.isPerformer(performer)
                    && (dao.getState() == 7 || dao.getState() == 4))
                    dao.setCanDo(1);
                else
                    dao.setCanDo(0);
                // Runs after canDo is set because setDaoACL may override canDo for an entruster.
                setDaoACL(dao, roleManager, performer);
                list.add(dao);
                num++;
                // Stops once length rows are collected. For example, begin 20 and length 10 return
                // at most the 21st to 30th matching rows.
                if(num>=length)
                    break;
            }
            return list;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Searches running items by any mix of filters, ordered by the sort field. Null or empty
     * strings, a caseId of 0, null dates, and a state or level of 0 each drop their condition. The
     * first condition added starts the clause with "where" and each later one is joined with
     * "and".
     */
    public List getWorkItemList(RoleManager roleManager, String userId,
                                String name,
                                String processId, String processName, long caseId,
                                String caseName, String performer,
                                String owner, Date createDateAfter,
                                Date createDateBefor, int state, int level,
                                int begin, int length, boolean isNeedItemDataMap)
        throws DatabaseException, BPMException {
        List list = null;
        if (begin < 0)
            begin = 0;
        if (length <= 0)
            length = 10000;
        try {
            String sqlstr = "from " +
                            getDaoClass(WorkitemDAO.className).getName() +
                            " dao ";
            // Stays null until the first filter is present; the null check on each branch chooses
            // between "where" and "and".
            String whereStr = null;
            if (name != null && !name.equals("")) {
                whereStr = "where dao.name =:name";
            }
            if (processId != null && !processId.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.processId =:processId";
                else
                    whereStr += " and dao.processId =:processId";
            }
            if (processName != null && !processName.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.processName =:processName";
                else
                    whereStr += " and dao.processName =:processName";
            }
            if (caseId != 0) {
                if (whereStr == null) {
                    whereStr = "where dao.caseId =:caseId";
                } else
                    whereStr += " and dao.caseId =:caseId";
            }
            if (caseName != null && !caseName.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.caseName =:caseName";
                else
                    whereStr += " and dao.caseName =:caseName";
            }
            if (owner != null && !owner.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.owner =:owner";
                else
                    whereStr += " and dao.owner =:owner";
            }
            // A single :performer parameter covers performer, entruster and delegater, so the user
            // also sees items entrusted or delegated to them.
            if (performer != null && !performer.equals("")) {
                if (whereStr == null)
                    whereStr = "where (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)";
                else
                    whereStr +=
                            " and (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)";
            }
            // The bounds are bound below as epoch milliseconds through getTime, so createDate2 is
            // compared as a number of milliseconds.
            if (createDateAfter != null) {
                if (whereStr == null)
                    whereStr = "where dao.createDate2 >=:createDateAfter";
                else
                    whereStr += " and dao.createDate2 >=:createDateAfter";
            }
            if (createDateBefor != null) {
                if (whereStr == null)
                    whereStr = "where dao.createDate2 <=:createDateBefor";
                else
                    whereStr += " and dao.createDate2 <=:createDateBefor";
            }
            // A state or level of 0 means that filter is not applied.
            if (state != 0) {
                if (whereStr == null)
                    whereStr = "where dao.state =:state";
                whereStr += " and dao.state =:state";
            }
            if (level != 0) {
                if (whereStr == null)
                    whereStr = "where dao.level =:level";
                whereStr += " and dao.level =:level";
            }
            // After this line whereStr is never null, so the query always ends with the sort
            // order. With no filters the statement is just the entity plus " order by dao.sort".
            if (whereStr == null)
                whereStr = " order by dao.sort";
            else
                whereStr += " order by dao.sort";
            // createQuery comes from DataUtil; the query resources are released by endQuery in the
            // finally block.
            Query query = createQuery(sqlstr + (whereStr == null ? "" : whereStr));
            // Each parameter is bound under the same condition that added it to the string, so no
            // named parameter is left unbound or unused.
            if (name != null && !name.equals("")) {
                query.setString("name", name);
            }
            if (processName != null && !processName.equals("")) {
                query.setString("processName", processName);
            }
            if (processId != null && !processId.equals("")) {
                query.setString("processId", processId);
            }
            if (caseName != null && !caseName.equals("")) {
                query.setString("caseName", caseName);
            }
            if (performer != null && !performer.equals("")) {
                query.setString("performer", performer);
            }
            if (owner != null && !owner.equals("")) {
                query.setString("owner", owner);
            }
            if (state != 0) {
                query.setInteger("state", state);
            }
            if (level != 0) {
                query.setInteger("level", level);
            }
            if (caseId != 0) {
                query.setLong("caseId", caseId);
            }
            if (createDateAfter != null) {
                query.setLong("createDateAfter", createDateAfter.getTime());
            }
            if (createDateBefor != null) {
                query.setLong("createDateBefor", createDateBefor.getTime());
            }
            // Only the offset is pushed to the database; the loop stops after length rows.
            query.setFirstResult(begin);
            List itemlist = query.list();
            list = new ArrayList(itemlist.size());
            int num = 0;
            for (int j = 0; j < itemlist.size(); j++) {
                WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
                if (dao.isPerformer(performer)
                    && (dao.getState() == 7 || dao.getState() == 4))
                    dao.setCanDo(1);
                else
                    dao.setCanDo(0);
                // The data map is touched whenever it is requested, and also for any row whose
                // actionState is null or empty, even when it is not requested.
                if(isNeedItemDataMap || (!isNeedItemDataMap && isBlank(dao.getActionState()))){
                    dao.getDataMap();
                }
                // ACL trimming needs a performer, because setDaoACL calls equals on it.
                if(performer != null  && !performer.equals("")){
                	setDaoACL(dao, roleManager, performer);
                }
                list.add(dao);
                num++;
                if(num >= length)
        			break;
            }
            return list;
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            endQuery();
        }
    }
    
    
    /**
     * Looks up the newest performer of an activity in a case, checking running items first and
     * history items only when no running row exists. Returns null when neither table has a row or
     * when a lookup fails; failures are only logged.
     */
    public String getLastPerformerOfActivity(long caseId, String activityId){
        try{
            String lastPerformer = getLastPerformerOfActivity(WorkitemInfoDAO.className, caseId, activityId);
            if(lastPerformer == null){
                return getLastPerformerOfActivity(HistoryWorkitemDAO.className, caseId, activityId);
            }
            return lastPerformer;
        }catch(Exception e){
            log.warn(e.getMessage());
            return null;
        }finally{
            // Query cleanup runs even on the early return, and any cleanup error is ignored so it
            // cannot replace the result.
            try{
                endQuery();
            }catch(Exception e){
            }
        }
    }
    
    /**
     * Selects only the performer column, newest createDate2 first, and limits the result to one
     * row, so the first element is the latest performer. Any failure is logged and turned into
     * null.
     */
    private String getLastPerformerOfActivity(String className,long caseId, String activityId) throws Exception{
        String sqlstr = "select d.performer from " +
            getDaoClass(className).
            getName() +
            " d where d.caseId=? and d.activityId=? order by d.createDate2 DESC";
        try {
            // The parameters are positional: index 0 is caseId and index 1 is activityId, matching
            // the order of the "?" placeholders.
            List performers = createQuery(sqlstr)
                    .setParameter(0, caseId)
                    .setParameter(1, activityId)
                    .setFirstResult(0)
                    .setMaxResults(1)
                    .list();
            if(performers==null || performers.isEmpty()){
                return null;
            }
            return (String)performers.get(0);
        } catch (Exception e) {
            log.warn(e);
            return null;
        }
        
    }
    
    

    /**
     * Works like the search above, with two differences. The entity switches to WorkitemDAO when a
     * data map is needed and to WorkitemInfoDAO otherwise, and rows are ordered by createDate2
     * instead of the sort field.
     */
    public List getWorkItemList(RoleManager roleManager, String userId,
                                String name,
                                String processId, String processName, long caseId,
                                String caseName, String activityId, String activityName,String performer,
                                String owner, Date createDateAfter,
                                Date createDateBefor, int state, int level,
                                int begin, int length, boolean isNeedItemDataMap)
        throws DatabaseException, BPMException {
        // Starts non-null, so the method returns an empty list rather than null when nothing
        // matches.
        List list = new ArrayList();
        if (begin < 0)
            begin = 0;
        if (length <= 0)
            length = 10000;
        try {
            String sqlstr = "from " +
                            getDaoClass(isNeedItemDataMap?WorkitemDAO.className:WorkitemInfoDAO.className).getName() +
                            " dao ";
            String whereStr = null;
            if (name != null && !name.equals("")) {
                whereStr = "where dao.name =:name";
            }
            if (processId != null && !processId.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.processId =:processId";
                else
                    whereStr += " and dao.processId =:processId";
            }
            if (processName != null && !processName.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.processName =:processName";
                else
                    whereStr += " and dao.processName =:processName";
            }
            if (caseId != 0) {
                if (whereStr == null) {
                    whereStr = "where dao.caseId =:caseId";
                } else
                    whereStr += " and dao.caseId =:caseId";
            }
            if (caseName != null && !caseName.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.caseName =:caseName";
                else
                    whereStr += " and dao.caseName =:caseName";
            }
            if (owner != null && !owner.equals("")) {
                if (whereStr == null)
                    whereStr = "where dao.owner =:owner";
                else
                    whereStr += " and dao.owner =:owner";
            }
            if (performer != null && !performer.equals("")) {
                if (whereStr == null)
                    whereStr = "where (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)";
                else
                    whereStr +=
                            " and (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)";
            }
            if (createDateAfter != null) {
                if (whereStr == null)
                    whereStr = "where dao.createDate2 >=:createDateAfter";
                else
                    whereStr += " and dao.createDate2 >=:createDateAfter";
            }
            if (createDateBefor != null) {
                if (whereStr == null)
                    whereStr = "where dao.createDate2 <=:createDateBefor";
                else
                    whereStr += " and dao.createDate2 <=:createDateBefor";
            }
            if (state != 0) {
                if (whereStr == null)
                    whereStr = "where dao.state =:state";
                whereStr += " and dao.state =:state";
            }
            if (level != 0) {
                if (whereStr == null)
                    whereStr = "where dao.level =:level";
                whereStr += " and dao.level =:level";
            }
            // Oldest first by creation time, unlike the sort-field order of the other search.
            if (whereStr == null)
                whereStr = " order by dao.createDate2";
            else
                whereStr += " order by dao.createDate2";
            Query query = createQuery(sqlstr + (whereStr == null ? "" : whereStr));
            if (name != null && !name.equals("")) {
                query.setString("name", name);
            }
            if (processName != null && !processName.equals("")) {
                query.setString("processName", processName);
            }
            if (processId != null && !processId.equals("")) {
                query.setString("processId", processId);
            }
            if (caseName != null && !caseName.equals("")) {
                query.setString("caseName", caseName);
            }
            if (performer != null && !performer.equals("")) {
                query.setString("performer", performer);
            }
            if (owner != null && !owner.equals("")) {
                query.setString("owner", owner);
            }
            if (state != 0) {
                query.setInteger("state", state);
            }
            if (level != 0) {
                query.setInteger("level", level);
            }
            if (caseId != 0) {
                query.setLong("caseId", caseId);
            }
            if (createDateAfter != null) {
                query.setLong("createDateAfter", createDateAfter.getTime());
            }
            if (createDateBefor != null) {
                query.setLong("createDateBefor", createDateBefor.getTime());
            }
            // No maximum is set here, because rows removed by the activity check below must not
            // use up the page.
            query.setFirstResult(begin);
            List itemlist = query.list();
            
            int num = 0;
            for (int j = 0; j < itemlist.size(); j++) {
                WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
                
                // Both 7 and 4 count as actionable states, as in the other search methods.
                if (dao.isPerformer(performer)
                    && (dao.getState() == 7|| dao.getState() == 4))
                    dao.setCanDo(1);
                else
                    dao.setCanDo(0);
               
                if((performer != null  && !performer.equals(""))){
                	setDaoACL(dao, roleManager, performer);
                }
                
                // activityId is filtered in memory after the query. Only rows that pass are
                // counted toward length. For example, with length 5, the loop keeps scanning until
                // five rows with the requested activity are found or the rows run out.
                if (activityId == null || activityId.equals("")) //活动ID为空
                {
                    list.add(dao);
                    num++;
                }
                else if (activityId != null && !activityId.equals("") &&
                    activityId.equals(dao.getActivityId())) //活动ID不为空
                {
                    list.add(dao);
                    num++;
                }
                // Rows rejected by the activity check do not raise num, so they never end the loop
                // early.
                if(num >=length)
        			break;
            }
            return list;
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            endQuery();
        }
    }

    /**
     * 查询已经办理过的活动
     * @param roleManager RoleManager
     * @param userId String
     * @param caseId long
     * @param activities List<BPMHumenActivity>
     * @return List
     * @throws DatabaseException
     * @throws BPMException
     */
    public List getHistoryWorkItemList(RoleManager roleManager, String userId,
                                       long caseId, List<BPMHumenActivity> activities)
        throws DatabaseException, BPMException {
        // Returns the history items in state 2 for the case whose activity is one of the given
        // activities. An empty activity list returns early without a query. The activity list
        // itself must not be null, because size() is called on it before any check.
        List list = new ArrayList();
        if(activities.size()<=0){
            return list;
        }
        try {
            // Collects the ids so they can be bound as a list for the IN clause.
            Collection<String> activityIdStr = new ArrayList<String>();
            for(BPMHumenActivity a:activities){
                activityIdStr.add(a.getId());
            }
            String sqlstr = "from " +
                            getDaoClass(HistoryWorkitemDAO.className).
                            getName() +
                            " dao where dao.state=2 and caseId=:caseId and dao.activityId in (:activityId)";
            Query query = createQuery(sqlstr);
            query.setParameter("caseId",caseId);
            // setParameterList expands the collection into one bound value per id inside "in
            // (...)".
            query.setParameterList("activityId",activityIdStr);
            list = query.list();
            return list;
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            endQuery();
        }
    }

    /**
     * Returns the WorkitemInfoDAO rows of a case that the performer can act on, where cando is 1.
     * Returns null, not an empty list, when no row matches, so callers must check for null.
     */
    public List getWorkItem(Long caseId, String performer)throws
        DatabaseException {
        ArrayList list = null;
        Session session = null;
        try {
            session = OpenSession();

            Query q = session.createQuery("from " +
                                          getDaoClass(WorkitemInfoDAO.className).
                                          getName() +
                                          " dao where dao.caseId=:caseId and dao.performer=:performer and dao.cando=1");
            q.setString("performer", performer);
            q.setLong("caseId",caseId);
            List itemlist = q.list();
            // The list is created only when rows exist; with zero rows the method returns the
            // initial null.
            if (itemlist.size() > 0)
                list = new ArrayList();
            for (int j = 0; j < itemlist.size(); j++) {
                WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
                list.add(dao);
            }

            return list;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Finds an item's activity id in the running table and falls back to the history table when it
     * is not found. Returns null if neither has it.
     */
    public String getActvityIdByWorkItemId(long itemId) {
        try {
            String activityId = getActvityIdByWorkItemId(WorkitemDAO.className,itemId);
            if (activityId == null)
                return getActvityIdByWorkItemId(HistoryWorkitemDAO.className,itemId);
            return activityId;
        } catch (Exception e) {
            log.warn(e.getMessage());
        } finally{
            try{
                endQuery();
            }catch(Exception e){
            }
        }
        return null;
    }
    
    /**
     * Catches and logs its own failures and returns null, so a failed running-table lookup still
     * falls through to the history lookup in the caller.
     */
    private String getActvityIdByWorkItemId(String className,long itemId) throws Exception{
        try{
            String sqlstr = "select d.activityId from " +
                getDaoClass(className).getName() +
                " d where d.id=?";
            // One positional parameter binds the item id; an id matches at most one row, so the
            // first element is taken.
            List activityIds = createQuery(sqlstr).setParameter(0, itemId).list();
            if(activityIds==null||activityIds.isEmpty()){
                return null;
            }
            return (String)activityIds.get(0);
        }catch(Exception e){
            log.warn(e.getMessage());
        }
        return null;
    }

    /**
     * Fetches a running item by primary key with session.get, which returns null for a missing
     * row. The data map is touched only for a found item, while the session is still open.
     */
    public WorkitemDAO getWorkItemById(long itemId) throws
        DatabaseException {
        Session session = null;
        try {
            try {
                session = OpenSession();
                WorkitemDAO dao = (WorkitemDAO) session.get(getDaoClass(WorkitemDAO.className), new Long(itemId));
                if(dao!=null){
                    dao.getDataMap();
                }
                return dao;
            } catch (Exception e) {
                throw new DatabaseException(e);
            }
        } finally{
            closeSession(session);
        }

    }
    /**
     * 通过流程历史工作项ID获取对象
     */
    public HistoryWorkitemDAO getHistoryWorkItemById(long hItemId)throws DatabaseException{
        Session session = null;
        try {
            try {
                session = OpenSession();
                // Same approach for history items: get by Long key, and the data map is touched
                // before the session closes.
                HistoryWorkitemDAO dao = (HistoryWorkitemDAO) session.get(getDaoClass(HistoryWorkitemDAO.className), new Long(hItemId));
                if(dao!=null){
                    dao.getDataMap();
                }
                return dao;
            } catch (Exception e) {
                throw new DatabaseException(e);
            }
        } finally{
            closeSession(session);
        }    
    }
    
    /**
     * Uses load with an Integer key, unlike the get calls with Long keys above. Hibernate's load
     * never returns null: it can hand back a proxy and raise an error for a missing row.
     */
    public WorkitemInfoDAO getWorkItemInfoById(int itemId) throws
        DatabaseException {
        Session session = null;
        try {
            session = OpenSession();
            return (WorkitemInfoDAO) session.load(
                getDaoClass(WorkitemInfoDAO.className),
                new Integer(itemId));
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }

    }

    /**
     * Tests whether userId appears in a semicolon-separated list, ignoring case. For example,
     * "BOB" is found in "alice;bob", while any null or empty argument gives false. Entries are not
     * trimmed, so "alice; bob" does not match "bob".
     */
    public static boolean userInString(String userId, String str) {
        if (userId == null || userId.equals("") || str == null ||
            str.equals(""))
            return false;
        String userIds[] = str.split(";");
        for (int i = 0; i < userIds.length; i++) {
            if (userId.equalsIgnoreCase(userIds[i]))
                return true;
        }
        return false;
    }

    /**
     * Lists the unassigned public items, those in state 3 or 8, narrowed by the optional process,
     * case and date filters. The query has no order clause. Paging is done in the loop over all
     * returned rows, and only rows that resolve to a human activity are counted.
     */
    public List getPublicWorkItemList(RoleManager roleManager,
                                      String userId,
                                      String processId, String processName,
                                      long caseId,
                                      String caseName, Date createDateAfter,
                                      Date createDateBefor, int begin,
                                      int length) throws DatabaseException,
        BPMException {
        ArrayList list = new ArrayList();
        if (begin < 0)
            begin = 0;
        if (length <= 0)
            length = 10000;
        try {
            String sqlstr = "from " +
                            getDaoClass(WorkitemInfoDAO.className).getName() +
                            " dao ";
            // The state condition is always present, so every optional filter is appended with
            // "and".
            String whereStr = "where  (dao.state=:state_1 or dao.state=:state_2 )";
            if (processId != null && !processId.equals("")) {
                whereStr += " and dao.processId =:processId";
            }
            if (processName != null && !processName.equals("")) {
                whereStr += " and dao.processName =:processName";
            }
            if (caseId != 0L) {
                whereStr += " and dao.caseId =:caseId";
            }
            if (caseName != null && !caseName.equals("")) {
                whereStr += " and dao.caseName =:caseName";
            }
            if (createDateAfter != null) {
                whereStr += " and dao.createDate2 >=:createDateAfter";
            }
            if (createDateBefor != null) {
                whereStr += " and dao.createDate2 <=:createDateBefor";
            }
            Query q = createQuery(sqlstr + whereStr);
            if (processName != null && !processName.equals("")) {
                q.setString("processName", processName);
            }
            if (processId != null && !processId.equals("")) {
                q.setString("processId", processId);
            }
            if (caseName != null && !caseName.equals("")) {
                q.setString("caseName", caseName);
            }
            if (caseId != 0L) {
                q.setLong("caseId", caseId);
            }
            if (createDateAfter != null) {
                q.setLong("createDateAfter", createDateAfter.getTime());
            }
            if (createDateBefor != null) {
                q.setLong("createDateBefor", createDateBefor.getTime());
            }
            // The two state values bound to the placeholders in the base clause.
            q.setInteger("state_1", 3);
            q.setInteger("state_2", 8);
            List itemlist = q.list();
            int num = 0;
            
            for (int j = 0; j < itemlist.size(); j++) {
                WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
                BPMHumenActivity humenActivity = null;
                try{
                        // A BPMException is printed, and humenActivity stays null, so the row is
                        // skipped rather than failing the whole list.
                        humenActivity = dao.getHumenActivity();
                }catch(BPMException e){e.printStackTrace();}
                if (humenActivity != null ) 
                { 
                    // Assign and claim flags are cleared on each listed row.
                    dao.setCanAssign(0); //分配
                    dao.setCanClaim(0); //领取

					// num counts only qualifying rows, and rows are kept from number begin+1 to
					// begin+length. For example, begin 5 and length 3 keep the 6th, 7th and 8th
					// qualifying rows.
					num++;
					if (num >= begin + 1) {
						list.add(dao);
						if (num >= (length + begin))
							break;
					}
                }
               
            }
            return list;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            endQuery();
        }

    }

    /**
     * Lists the state-5 items whose owner list contains the user, checked with Utils.userInString.
     * Paging is done in memory in the same way as the public list: only matching rows are counted,
     * and rows begin+1 to begin+length are kept.
     */
    public List getReviewWorkItemList(RoleManager roleManager, String userId,
                                      int begin,
                                      int length) throws DatabaseException,
        BPMException {
        ArrayList list = new ArrayList();
        if (begin < 0)
            begin = 0;
        if (length <= 0)
            length = 10000;
        Session session = null;
        try {
            session = OpenSession();
            Query q = session.createQuery("from " +
                                          getDaoClass(WorkitemInfoDAO.className).
                                          getName() +
                                          " dao where  dao.state=:state");
            q.setInteger("state", 5);
            List itemlist = q.list();
            int num = 0;
            for (int j = 0; j < itemlist.size(); j++) {
                WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
                // The result is discarded; a BPMException raised here leaves the method unwrapped,
                // though closeSession still runs.
                dao.getHumenActivity();
                // Matching happens in Java, so all state-5 rows are fetched before the owner test.
                if (Utils.userInString(userId, dao.getOwner()))
                {
					num++;
					if (num >= begin + 1) {
						list.add(dao);
						if (num >= (length + begin))
							break;
					}
                }

            }
            return list;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }

    }

    /**
     * Moves a running item to history. It copies the fields into a new history DAO with the given
     * state and the current time as update date, then deletes the running row and saves the copy
     * in one transaction. If either step fails, both are rolled back.
     */
    public void move2History(WorkitemDAO item, int itemState) throws DatabaseException{
        HistoryWorkitemDAO hdao = (HistoryWorkitemDAO) newDAOInstance(HistoryWorkitemDAO.className);
        // The copy is built before the session is opened, so a failure in clone2 leaves both
        // tables untouched.
        item.clone2(hdao);
        hdao.setState(itemState);
        hdao.setUpdateDate(new Date());
        Session session = null;
        try {
            session = BeginSession();
            session.delete(item);
            hdao.save(session, true);
            session.flush();
            endTransaction(true);
        } catch (Exception e) {
            endTransaction(false);
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Returns every running item of a case through a typed positional parameter. The entities are
     * returned after their session has closed.
     */
    public List getItemsBycaseId(String engineDomain, long caseId) throws DatabaseException {
        Session session = null;
        try {
            session = OpenSession();
            return session.find("from " +
                                         getWorkitemDAOName() +
                                         " dao where dao.caseId = ?",
                                         new Object[] {new Long(caseId)},
                                         new Type[] {Hibernate.LONG});
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Same as the case lookup, with the activityId added as a second typed positional parameter.
     */
    public List getItemsByCaseIdActivityId(String engineDomain, long caseId,
                                           String activityId) throws
        DatabaseException {
        Session session = null;
        try {
            session = OpenSession();
            return session.find("from " +
                                         getWorkitemDAOName() +
                                         " dao where dao.caseId = ? and activityId=?",
                                         new Object[] {Long.valueOf(caseId),
                                         activityId},
                                         new Type[] {Hibernate.LONG,
                                         Hibernate.STRING});
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Deletes running rows by case and activity with plain JDBC on the session's connection, so
     * the delete bypasses Hibernate and any entities already loaded in memory. The statement binds
     * caseId first, then activityId.
     */
    public void removeItemsByCaseIdActivityId(String engineDomain,
                                              long caseId,
                                              String activityId) throws
        DatabaseException {
        Session session = null;
        try {
            session = BeginSession();
            Connection c = session.connection();
            PreparedStatement p = c.prepareStatement(
                "delete from workitem_run where caseid=? and activityid=?");
            p.setLong(1, caseId);
            p.setString(2, activityId);
            p.executeUpdate();
            p.close();
            endTransaction(true);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Same JDBC delete against the history table.
     */
    public void removeHisrotyItemsByCaseIdActivityId(String engineDomain,
                                                     long caseId,
                                                     String activityId) throws
        DatabaseException {
        Session session = null;
        try {
            session = BeginSession();
            Connection c = session.connection();
            PreparedStatement p = c.prepareStatement(
                "delete from workitem_history where caseid=? and activityid=?");
            p.setLong(1, caseId);
            p.setString(2, activityId);
            p.executeUpdate();
            p.close();
            endTransaction(true);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Returns the running items created in the same batch, using a single typed positional
     * parameter.
     */
    public List getWorkItemListByBatch(long batch) throws DatabaseException {
        Session session = null;
        try {
            session = OpenSession();
            return session.find("from " +
                                         getWorkitemDAOName() +
                                         " dao where dao.batch = ?", new Long(batch),
                                         Hibernate.LONG);
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Counts a batch's running items. The count(*) value is cast to Integer, and an empty or null
     * result gives 0.
     */
    public int getWorkItemNumberByBatch(long batch) throws DatabaseException {
        Session session = null;
        try {
            session = OpenSession();
            List itemlist = session.find("select count(*) from " +
                                         getWorkitemDAOName() +
                                         " dao where dao.batch = ?", new Long(batch),
                                         Hibernate.LONG);
            if(itemlist == null || itemlist.isEmpty()) {
                return 0;
            }
            else {
                return ((Integer)itemlist.get(0)).intValue();
            }
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * 查询被委托的工作项
     * @param roleManager RoleManager
     * @param userId String
     * @param begin int
     * @param length int
     * @return List
     * @throws DatabaseException
     * @throws BPMException
     */
    public List getDelegateWorkItemList(RoleManager roleManager, String userId,
                                        int begin,
                                        int length) throws DatabaseException,
        BPMException {
        // Lists the state-7 items delegated to the user, oldest first. Paging is done in the
        // database here through first and max results.
        ArrayList list = new ArrayList();
        if (begin < 0)
            begin = 0;
        if (length <= 0)
            length = 10000;
        Session session = null;
        try {
            session = OpenSession();
            Query q = session.createQuery("from " +
                                          getDaoClass(WorkitemInfoDAO.className).
                                          getName() +
                                          " dao where  dao.state=:state and dao.delegater=:delegater order by dao.createDate2");
            q.setInteger("state", 7);
            q.setString("delegater", userId);
            q.setFirstResult(begin);
            q.setMaxResults(length);
            List itemlist = q.list();
            int num=0;
            for (int j = 0; j < itemlist.size(); j++) {
                WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
                // Every delegated row is marked as actionable before the ACL check.
                dao.setCanDo(1);

                // Permissions are checked against the item's own performer, not against the
                // delegating user passed in.
                String performer = dao.getPerformer();
                setDaoACL(dao, roleManager, performer);
                list.add(dao);
                if(num>=length+begin)
                    break;
            }
            return list;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * Trims a work item's permission flags for one user, and does nothing when the item has no
     * human activity. canReturn is always cleared. Reassign and entrust stay 1 only if they were
     * already 1 and the matching ACL check passes against the activity's actor list. An entruster
     * gets canDo 1 and loses return and reassign.
     */
    private void setDaoACL(WorkitemInfo dao, RoleManager roleManager, String performer) throws
                        BPMException {
        BPMHumenActivity humenActivity = dao.getHumenActivity();
        if (humenActivity == null)
            return;
        dao.setCanReturn(0);
        // The flag is tested before Acl.checkACLs, so the ACL lookup runs only for flags that are
        // currently granted.
        if (dao.getCanReAssign() == 1 &&
            !Acl.checkACLs(dao.getWorkFlowOrgManager(), roleManager,
                           humenActivity.getActorList(), performer, "WorkItem", "WorkItem.Assign")) {
            dao.setCanReAssign(0);
        }
        if (dao.getCanEntrust() == 1 &&
            !Acl.checkACLs(dao.getWorkFlowOrgManager(), roleManager,
                           humenActivity.getActorList(),
                           performer,
                           "WorkItem", "WorkItem.Entrust")) {
            dao.setCanEntrust(0);
        }
        // performer must be non-null here, because equals is called on it; the entruster test runs
        // last, so it overrides the canDo that the caller set.
        if (dao.getEntruster() != null &&
            performer.equals(dao.getEntruster())) {
            dao.setCanDo(1);
            dao.setCanReturn(0);
            dao.setCanReAssign(0);
        }
    }

    /**
     * Searches history items by any mix of filters and orders them by the sort field. Finish-date
     * bounds are applied to updateDate2 as epoch milliseconds. Paging is done in the database.
     */
    public List getHistoryWorkitemList(RoleManager roleManager, String userId,
                                       String performer, String finisher,
                                       String owner,
                                       String processId, String processName,
                                       long caseId,
                                       String caseName, String activityName,
                                       String activityId,
                                       Date finishDataAfter,
                                       Date finishDateBefor, int state,
                                       int begin, int length,
                                       boolean isNeedItemDataMap) throws DatabaseException {
        if (begin < 0)
            begin = 0;
        if (length <= 0)
            length = 10000;
        Session session = null;
        try {
            session = OpenSession();
            String sqlstr = "from " +
                            getDaoClass(HistoryWorkitemDAO.className).
                            getName() +
                            " as workitem ";
            // Stays null until the first filter, which starts with "where"; each later filter is
            // joined with "and".
            String whereStr = null;
            if (performer != null && !performer.equals("")) {
                whereStr = "where workitem.performer =:performer"; //执行工作项的参与者
            }
            if (finisher != null && !finisher.equals("")) {
                if (whereStr == null)
                    whereStr = "where workitem.finisher =:finisher"; //谁完成工作项
                else
                    whereStr += " and workitem.finisher =:finisher";
            }
            if (owner != null && !owner.equals("")) {
                if (whereStr == null)
                    whereStr = "where workitem.owner =:owner"; //工作项的机构
                else
                    whereStr += " and workitem.owner =:owner";
            }
            if (processName != null && !processName.equals("")) {
                if (whereStr == null)
                    whereStr = "where workitem.processName = :processName"; //流程模板名称
                else
                    whereStr += " and workitem.processName =:processName";
            }
            if (processId != null && !processId.equals("")) {
                if (whereStr == null)
                    whereStr = "where workitem.processId = :processId"; //流程模板ID
                else
                    whereStr += " and workitem.processId =:processId";
            }
            if (caseName != null && !caseName.equals("")) {
                if (whereStr == null)
                    whereStr = "where workitem.caseName =:caseName"; //流程实例名称
                else
                    whereStr += " and workitem.caseName =:caseName";
            }
            if (caseId != 0) {
                if (whereStr == null)
                    whereStr = "where workitem.caseId =:caseId"; //流程实例ID
                else
                    whereStr += " and workitem.caseId =:caseId";
            }
            if (state != 0) {
                if (whereStr == null)
                    whereStr = "where workitem.state =:state";
                else
                    whereStr += " and workitem.state =:state";
            }
            if (activityName != null && !activityName.equals("")) {
                if (whereStr == null)
                    whereStr = "where workitem.name =:activityName"; //节点名
                else
                    whereStr += " and workitem.name =:activityName";
            }
            if (activityId != null && !activityId.equals("")) {
                if (whereStr == null)
                    whereStr = "where workitem.activityId =:activityId";
                else
                    whereStr += " and workitem.activityId =:activityId";
            }
            // A history row's update date is the time it was moved there, since move2History
            // stamps it, so this range filters on that time.
            if (finishDataAfter != null) {
                if (whereStr == null)
                    whereStr = "where workitem.updateDate2 >=:startDate";
                else
                    whereStr += " and workitem.updateDate2 >=:startDate";
            }
            if (finishDateBefor != null) {
                if (whereStr == null)
                    whereStr = "where workitem.updateDate2 <=:endDate";
                else
                    whereStr += " and workitem.updateDate2 <=:endDate";
            }
            // With no filters, the statement becomes the entity plus the order clause alone.
            whereStr = (whereStr == null ? "" : whereStr);
            Query query = session.createQuery(sqlstr + whereStr +
                                              " order by workitem.sort");
            if (performer != null && !performer.equals("")) {
                query.setString("performer", performer);
            }
            if (owner != null && !owner.equals("")) {
                query.setString("owner", owner);
            }
            if (finisher != null && !finisher.equals("")) {
                query.setString("finisher", finisher);
            }
            if (processName != null && !processName.equals("")) {
                query.setString("processName", processName);
            }
            // Binding order does not matter for named parameters; each is bound under the same
            // test that added its clause.
            if (finishDateBefor != null) {
                query.setLong("endDate", finishDateBefor.getTime());
            }
            if (finishDataAfter != null) {
                query.setLong("startDate", finishDataAfter.getTime());
            }
            if (activityName != null && !activityName.equals("")) {
                query.setString("activityName", activityName);
            }
            if (activityId != null && !activityId.equals("")) {
                query.setString("activityId", activityId);
            }
            if (processId != null && !processId.equals("")) {
                query.setString("processId", processId);
            }
            if (caseId != 0) {
                query.setLong("caseId", caseId);
            }
            if (state != 0) {
                query.setInteger("state", state);
            }
            if (caseName != null && !caseName.equals("")) {
                query.setString("caseName", caseName);
            }
            query.setFirstResult(begin);
            query.setMaxResults(length);
            List itemlist = query.list();
            List list = new ArrayList();
            for (int i = 0; i < itemlist.size(); i++) {
                HistoryWorkitemDAO history = (HistoryWorkitemDAO) itemlist.get(i);
                // The data map is touched when it is requested, or whenever the row's actionState
                // is blank.
                if(isNeedItemDataMap
                        || (!isNeedItemDataMap && isBlank(history.getActionState()))){
                    history.getDataMap();   
                }
                list.add(history);
            }
            return list;
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * These three wrappers pass fixed table and column names to the shared JDBC delete.
     */
    public void removeWorkitemByBatchId(long batchId)throws DatabaseException{
        removeWorkitemByXId("workitem_run","batch",batchId);
    }
    public void removeWorkitemByCaseId(long caseId)throws DatabaseException{
        removeWorkitemByXId("workitem_run","caseid",caseId);
    }
    public void removeHistoryWorkitemByCaseId(long caseId)throws DatabaseException{
        removeWorkitemByXId("workitem_history","caseid",caseId);
    }
    /**
     * Deletes every row of the table whose column equals the value, in one transaction. The table
     * and column are joined into the SQL text, and only the value is bound as a parameter.
     */
    private void removeWorkitemByXId(String table, String col, long vId)throws DatabaseException{
        Session session = null;
        try {
            session = BeginSession();
            Connection c = session.connection();
            PreparedStatement p = c.prepareStatement(
                "delete from "+table+" where "+col+"=?");
            p.setLong(1, vId);
            p.executeUpdate();
            p.close();
            endTransaction(true);
        } catch (Exception e) {
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }
    /**
     * Ignores a null session and swallows close errors, so a failed close in a finally block
     * cannot replace the exception already being thrown.
     */
    private void closeSession(Session session){
        if (session != null) {
            try {
                session.close();
            } catch (Exception pe) {
            }
        }
    }
    
    /**
     * True for null or the empty string; whitespace-only strings count as non-blank.
     */
    private static boolean isBlank(String a){
        if(a==null||"".equals(a))
            return true;
        return false;
    }

    /**
     * 查询归档流程的运行中工作项
     */
    public List<WorkitemDAO> getHisWorkItemList(RoleManager roleManager,
            String userId, String name, String processId, String processName,
            long caseId, String caseName, String performer, String owner,
            Date createDateAfter, Date createDateBefor, int state, int level,
            int begin, int length, boolean isNeedItemDataMap)
            throws DatabaseException, BPMException {
        // Each row holds the HQL fragment, its parameter name and its value. findItems drops any
        // row whose value is null, empty or zero, so a caseId, state or level of 0 does not
        // filter. The dates are turned into epoch milliseconds, or stay null so they are dropped.
        Object[][] conditions = {
            {" and dao.name =:name", "name", name},
            {" and dao.processId =:processId", "processId", processId},
            {" and dao.processName =:processName", "processName", processName},
            {" and dao.caseId =:caseId", "caseId", Long.valueOf(caseId)},
            {" and dao.caseName =:caseName", "caseName", caseName},
            {" and dao.owner =:owner", "owner", owner},
            {" and (dao.performer=:performer or dao.entruster=:performer or dao.delegater=:performer)", "performer", performer},
            {" and dao.createDate2 >=:createDateAfter", "createDateAfter", createDateAfter == null ? null : Long.valueOf(createDateAfter.getTime())},
            {" and dao.createDate2 <=:createDateBefor", "createDateBefor", createDateBefor == null ? null : Long.valueOf(createDateBefor.getTime())},
            {" and dao.state =:state", "state", Integer.valueOf(state)},
            {" and dao.level =:level", "level", Integer.valueOf(level)}};
        // The entity with the data map is chosen only when isNeedItemDataMap is true; this method
        // itself never touches the data map.
        List itemlist = findItems(isNeedItemDataMap ? HisWorkitemDAO.className : HisWorkitemInfoDAO.className,
                conditions, begin, length);
        List<WorkitemDAO> list = new ArrayList<WorkitemDAO>(itemlist.size());
        for (int j = 0; j < itemlist.size(); j++) {
            WorkitemInfo dao = (WorkitemInfo) itemlist.get(j);
            // Applies the same canDo rule as the running-item searches: the user must be the
            // performer and the state must be 7 or 4.
            if (dao.isPerformer(performer) && (dao.getState() == 7 || dao.getState() == 4))
                dao.setCanDo(1);
            else
                dao.setCanDo(0);
            if (performer != null && !performer.equals("")) {
                setDaoACL(dao, roleManager, performer);
            }
            // Results are copied into a plain WorkitemDAO built with new, not newDAOInstance, so
            // callers receive the running-item type whatever archived entity was queried.
            WorkitemDAO wdao = new WorkitemDAO();
            dao.clone2(wdao);
            list.add(wdao);
        }
        return list;
    }

    /**
     * 查询归档流程的历史工作项
     */
    public List<HistoryWorkitemDAO> getHisHistoryWorkitemList(RoleManager roleManager,
            String userId, String performer, String finisher, String owner,
            String processId, String processName, long caseId, String caseName,
            String activityName, String activityId, Date finishDataAfter,
            Date finishDateBefor, int state, int begin, int length,boolean isNeedItemDataMap)
            throws DatabaseException {
        // Condition table for archived history items. The date bounds become epoch milliseconds
        // compared against updateDate2, and zero or empty values are dropped by findItems.
        Object[][] conditions = {
            {" and dao.performer =:performer", "performer", performer},
            {" and dao.finisher =:finisher", "finisher", finisher},
            {" and dao.owner =:owner", "owner", owner},
            {" and dao.processName =:processName", "processName", processName},
            {" and dao.processId =:processId", "processId", processId},
            {" and dao.caseName =:caseName", "caseName", caseName},
            {" and dao.caseId =:caseId", "caseId", Long.valueOf(caseId)},
            {" and dao.state =:state", "state", Integer.valueOf(state)},
            {" and dao.name =:activityName", "activityName", activityName},
            {" and dao.activityId =:activityId", "activityId", activityId},
            {" and dao.updateDate2 >=:startDate", "startDate", finishDataAfter == null ? null : Long.valueOf(finishDataAfter.getTime())},
            {" and dao.updateDate2 <=:endDate", "endDate", finishDateBefor == null ? null : Long.valueOf(finishDateBefor.getTime())}};
        List itemlist = findItems(HisHistoryWorkitemDAO.className, conditions, begin, length);
        List<HistoryWorkitemDAO> list = new ArrayList<HistoryWorkitemDAO>(itemlist.size());
        for (int i = 0; i < itemlist.size(); i++) {
            // Each archived row is copied into a new HistoryWorkitemDAO, so callers get the
            // ordinary history type.
            HistoryWorkitemDAO history = new HistoryWorkitemDAO();
            ((WorkitemInfo) itemlist.get(i)).clone2(history);
            list.add(history);
        }
        return list;
    }

    /**
     * 按条件查询工作项, 按排序号排列
     * @param className 工作项类的注册名
     * @param conditions {HQL条件, 参数名, 参数值}, 值为null、空串或0时该条件不用
     */
    private List findItems(String className, Object[][] conditions, int begin, int length)
            throws DatabaseException {
        // Builds and runs one filtered, paged query over the given entity. A negative begin
        // becomes 0, and a length of 0 or less becomes 10000.
        if (begin < 0)
            begin = 0;
        if (length <= 0)
            length = 10000;
        // "where 1=1" lets every condition fragment start with " and", whatever its position.
        StringBuilder sqlstr = new StringBuilder("from " + getDaoClass(className).getName() + " dao where 1=1");
        List<Object[]> used = new ArrayList<Object[]>();
        for (int i = 0; i < conditions.length; i++) {
            Object value = conditions[i][2];
            // A condition is skipped for null, the empty string, or any Number whose long value is
            // 0. For example, Long.valueOf(0) for caseId is dropped, while Integer.valueOf(3) for
            // state adds " and dao.state =:state".
            if (value == null || "".equals(value)
                || (value instanceof Number && ((Number) value).longValue() == 0))
                continue;
            sqlstr.append(conditions[i][0]);
            // Only the appended conditions are kept for binding, so every named parameter in the
            // HQL gets exactly one value.
            used.add(conditions[i]);
        }
        sqlstr.append(" order by dao.sort");
        try {
            Query query = createQuery(sqlstr.toString());
            for (Object[] condition : used) {
                // setParameter takes the value as an Object and lets Hibernate infer the type, so
                // Long dates and Integer states bind without typed setters.
                query.setParameter((String) condition[1], condition[2]);
            }
            query.setFirstResult(begin);
            query.setMaxResults(length);
            return query.list();
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        } finally{
            endQuery();
        }
    }

    /**
     * 历史工作项以给定状态移回运行中的工作项
     */
    public void move2Run(HistoryWorkitemDAO item, int stateReady) throws DatabaseException {
        // Moves a history item back to the running table: the copy takes the given state and the
        // current time as update date. The history row is deleted and the copy saved in one
        // transaction, so a failure restores both.
        WorkitemDAO dao = (WorkitemDAO) newDAOInstance(WorkitemDAO.className);
        item.clone2(dao);
        dao.setState(stateReady);
        dao.setUpdateDate(new Date());
        Session session = null;
        try {
            session = BeginSession();
            item.delete(session);
            dao.save(session, true);
            session.flush();
            endTransaction(true);
        } catch (Exception e) {
            endTransaction(false);
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }

    /**
     * 删除给出的运行中工作项
     */
    public void removeWorkitems(List workitems) throws DatabaseException {
        // Deletes the given running-item objects in one transaction, so one failure rolls back all
        // of them. An empty list only flushes and commits.
        Session session = null;
        try {
            session = BeginSession();
            for (int i = 0; i < workitems.size(); i++) {
                session.delete(workitems.get(i));
            }
            session.flush();
            endTransaction(true);
        } catch (Exception e) {
            endTransaction(false);
            throw new DatabaseException(e);
        } finally{
            closeSession(session);
        }
    }
}
