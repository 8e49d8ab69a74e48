/*
 * Keeps a persistent queue of messages and of the consumers waiting for them, both stored through
 * DataUtil in the database named by MessageMetaManager. One shared instance is created by
 * getMessageManager or init. Its constructor starts the timer job, registers the DAO classes and
 * purges messages already past their deadline. addMessage saves a message and then fires matching
 * consumers domain by domain, counting firings against the message's consumerNum and deleting the
 * message once that quota is met. addConsumer only stores a consumer, leaving matching to
 * MessageWorker's periodic sweep, which locks the same instance monitor that the synchronized
 * methods use.
 */
package net.brirozo.bpm.engine.message;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseChangedListner;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.database.TableKey;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.timer.TimerManager;
import net.brirozo.bpm.engine.wapi.Message;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.MessageUtil;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.Type;

/**
 * 
 * <p>
 * Title: JWBPM
 * </p>
 * 
 * <p>
 * Description: 消息队列管理器
 * </p>
 * 
 */
public class MessageQueueManager implements DatabaseChangedListner
{
    /**
     * Shared instance; init replaces it and shutdown clears it, so a later getMessageManager call
     * builds a new one.
     */
    private static MessageQueueManager manager;

    /**
     * Database name captured when an instance is constructed; every DataUtil opened in this class
     * uses it. Because it is static, the most recently constructed instance's value applies
     * everywhere.
     */
    private static String database;

    private TableKey tableKey;
    /**
     * 获取唯一的消息队列管理器
     * @return
     * @throws BPMException 
     */
    public synchronized static MessageQueueManager getMessageManager()
            throws BPMException
    {
        // Lazy creation under the class lock; the first call runs the constructor, which needs a
        // configured database and may throw.
        if (manager == null)
        {
            manager = new MessageQueueManager();
        }
        return manager;

    }
    /**
     * 初始化消息队列管理器
     * @throws BPMException
     */
    public static void init() throws BPMException
    {
        // Builds a fresh instance unconditionally, which repeats the constructor's timer start and
        // its purge of expired messages.
        manager = new MessageQueueManager();
    }
    /**
     * 关闭消息队列管理器
     * @throws BPMException
     */
    public static void shutdown() throws BPMException
    {
        // Dropping the reference means the next getMessageManager call reconstructs the manager
        // and starts the message job again.
        manager = null;
        TimerManager.getTimerManager().shutdown();
    }

    private MessageQueueManager() throws BPMException
    {
        // The name is read from MessageMetaManager at construction time; a later setDatabase does
        // not change this field until a new instance is built.
        database = MessageMetaManager.getManager().getDatabase();
        // A null or empty name aborts construction before the timer job is started.
        if (database == null || database.equals(""))
        {
            throw new BPMException(
                    "MESSAGE_ERROR",
                    new Object[]
                    { MessageUtil.getString("Message.NeedDataConnection") });
        }
        // The job is started before the DAO registration below, so a database failure there still
        // leaves the job started.
        TimerManager.getTimerManager().startMessageJob();
        initDataBase();
    }

    private void initDataBase() throws BPMException
    {
        tableKey = new TableKey(database);
        try
        {
            // DAO classes are registered under string keys, and every later getDaoClass and
            // newDAOInstance call in this class looks them up by exactly these strings, so the
            // keys here and in the lookups must stay identical.
            DataUtil.addDaoClass(database,
            "net.brirozo.bpm.engine.message.MessageDAO", MessageDAO.class,
                    MessageBLOBDAO.class);
            DataUtil.addDaoClass(database,
                    "net.brirozo.bmp.engine.message.MessageConsumer",
                    MessageConsumer.class, MessageConsumer.class);
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
        DataUtil data = new DataUtil(database);

        try
        {
            // Resolves the registered message class so the HQL names the mapped entity rather than
            // a fixed class.
            String daoname = data.getDaoClass(
                    "net.brirozo.bpm.engine.message.MessageDAO").getName();
            // Deletes every stored message whose deadlineTime2 is at or before now, compared as
            // epoch milliseconds; for example, with now at 5000 a message whose deadline is 5000
            // or 4000 is removed and one at 6000 is kept.
            String sqlstr = "from " + daoname + " as msg "
                    + "where msg.deadlineTime2<=?";
            data.delete(sqlstr, new Object[]
                    { new Long(new Date().getTime()) }, new Type[]
                    { Hibernate.LONG });
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
    }
    /**
     * 添加一个消息对象
     * @param messageId - 消息编号
     * @param consumerNum - 消息可以触发的事件个数
     * @param validateTime - 消息的有效期
     * @param messageData - 消息对象中存储的数据
     * @return
     * @throws BPMException
     */
    public synchronized boolean addMessage(String messageId, int consumerNum,
            Date validateTime, Map messageData) throws BPMException
    {
        // Packs the arguments into a MessageDAO and leaves all validation to addMessage(Message).
        MessageDAO msg = new MessageDAO();
        msg.setMessageId(messageId);
        msg.setConsumerNum(consumerNum);
        msg.setDeadlineTime(validateTime);
        msg.setDataMap(messageData);
        return addMessage(msg);
    }
    /**
     * @see MessageQueueManager#addMessage(String, int, Date, Map)
     * 
     * @param msg
     * @return
     * @throws BPMException
     */
    public synchronized boolean addMessage(Message msg) throws BPMException
    {
        // A message whose deadline has already passed is refused and never stored.
        if (msg.getDeadlineTime().before(new Date()))
        {//消息的过期时间已经过期了，不产生消息对象。
            return false;
        }
        // consumerNum 0 means unlimited firings (see the quota check below), so only negative
        // counts are refused; a null or empty messageId is also refused, and in every refused case
        // nothing is stored.
        if (msg.getConsumerNum() < 0 || msg.getMessageId() == null
                || msg.getMessageId().equals(""))
        {
            return false;
        }
        // The message is persisted before any consumer runs, so it stays queued for MessageWorker
        // even when no domain is configured or no consumer fires.
        MessageDAO dao = saveMessage(msg);
        List domainlist = EngineConfig.getDomainList();
        if (domainlist == null || domainlist.size() == 0)
        {//没有引擎域，消息留在队列中
        }
        else
        {//逐个引擎域触发等待该消息的订阅者，触发次数达到限制后删除消息。
            // Consumers are loaded once for all domains; each consumer is fired only during the
            // pass for the domain equal to its own.
            List consumers = getConsumerByMessageId(dao.getMessageId());
            // Setting dao to null after deletion ends both loops, so no consumer fires against a
            // removed message.
            for (int d = 0; d < domainlist.size() && dao != null; d++)
            {
                String domain = ((DomainConfig) domainlist.get(d)).getId();
                for (int i = 0; i < consumers.size() && dao != null; i++)
                {
                    MessageConsumer consumer = (MessageConsumer) consumers.get(i);
                    if (!domain.equals(consumer.getDomain()))
                    {
                        continue;
                    }
                    int firedNum;
                    try
                    {
                        // A consumer that throws is logged and skipped, and its firings are not
                        // counted.
                        firedNum = fireConsumer(consumer, dao);
                    }
                    catch (Exception e)
                    {//一个订阅者出错不影响其他订阅者
                        e.printStackTrace();
                        continue;
                    }
                    // Worked example: with consumerNum 3 and firedNum 0, a TYPE_PROCESS consumer
                    // returns 3; firedNum becomes 3, the check 3 < 3 fails, so the message is
                    // deleted and dao is nulled. With consumerNum 0 the update branch is always
                    // taken and the message is never deleted here.
                    if (firedNum > 0)
                    {
                        dao.setFiredNum(dao.getFiredNum() + firedNum);
                        if (dao.getConsumerNum() == 0
                                || dao.getFiredNum() < dao.getConsumerNum())
                        {
                            updateMessage(dao);
                        }
                        else
                        {
                            removeMessage(dao);
                            dao = null;
                        }
                    }
                }
            }
        }
        // True means the message was accepted and stored, not that any consumer fired.
        return true;
    }

    /**
     * 保存消息订阅者对象
     * @param consumer 消息订阅者
     * @return 是否保存成功
     * @throws BPMException
     */
    public synchronized boolean addConsumer(MessageConsumer consumer)
            throws BPMException
    {
        // A null deadline means the consumer never expires; a consumer whose deadline has passed
        // is refused without being saved.
        if (consumer.getDeadlineTime() != null
                && consumer.getDeadlineTime().before(new Date()))
        {
            return false;
        }
        if (consumer.getMessageId() == null
                || consumer.getMessageId().equals(""))
        {
            return false;
        }
        // Only stores the consumer; it is matched against queued messages on MessageWorker's next
        // sweep, not here.
        saveConsumer(consumer);
        return true;
    }

    private void saveConsumer(MessageConsumer consumer) throws BPMException
    {
        DataUtil data = new DataUtil(database);

        try
        {
            // Assigns a new key from the message_consumer key sequence and stamps the creation
            // time before the insert; a DatabaseException from any of these steps becomes
            // DATABASE_ERROR.
            consumer.setId(TableKey.getKey("message_consumer"));
            consumer.setCreateDate(new Date());
            data.add(consumer);
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    private boolean consumeMessage(MessageConsumer consumer)
            throws BPMException
    {
        List list = getMessageById(consumer.getMessageId());
        for (int i = 0; i < list.size(); i++)
        {
            MessageDAO msg = (MessageDAO) list.get(i);
            if (consumer.checkCondition(msg) == true)
            {//符合消息订阅者的激活条件
                consumer.run(msg);
                msg.setFiredNum(msg.getFiredNum() + 1);
                if (msg.getConsumerNum() == 0
                        || msg.getConsumerNum() - msg.getFiredNum() > 0)
                {
                    updateMessage(msg);
                }
                else
                {
                    removeMessage(msg);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * 更新消息状态
     * @param msg
     * @throws BPMException 
     */
    public synchronized void updateMessage(MessageDAO msg) throws BPMException
    {
        // Writes the changed state of an already stored message, such as its firedNum, in its own
        // transaction.
        DataUtil data = new DataUtil(database);
        try
        {
            Session session = data.BeginSession();
            // Passes false here, whereas saveMessage passes true when writing a freshly keyed row.
            msg.save(session, false);
            session.flush();
            // The commit happens before the session closes, and on success the method returns
            // here, skipping the rollback below.
            data.endTransaction(true);

            session.close();
            return;
        }
        catch (DatabaseException e)
        {}
        catch (HibernateException e)
        {
            e.printStackTrace();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Any failure above falls through to a rollback, and the method then ends in
            // DATABASE_ERROR even if the rollback itself failed.
            data.endTransaction(false);

        }
        catch (DatabaseException e1)
        {
            e1.printStackTrace();
        }
        throw new BPMException("DATABASE_ERROR");
    }

    private void removeMessage(MessageDAO msg) throws BPMException
    {
        // Null is a no-op, so cancelMessage(long) can pass whatever getMessage returned.
        if (msg == null)
        {
            return;
        }
        DataUtil data = new DataUtil(database);
        try
        {
            data.delete(msg);
        }
        catch (DatabaseException e)
        {
        }

    }

    private List getMessageById(String msgId) throws BPMException
    {
        DataUtil data = new DataUtil(database);
        try
        {

            Query query = data.createQuery("from "
                    + data.getDaoClass(
                            "net.brirozo.bpm.engine.message.MessageDAO")
                            .getName() + " where messageId = ?");
            query.setString(0, msgId);
            List list = query.list();
            data.endQuery();
            return list;
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
        }
        throw new BPMException("DATABASE_ERROR");
    }

    private MessageDAO saveMessage(Message msg) throws BPMException
    {
        DataUtil data = new DataUtil(database);
        // An instance of the registered message DAO class, filled from the incoming Message by
        // copy.
        MessageDAO dao = (MessageDAO) data
                .newDAOInstance("net.brirozo.bpm.engine.message.MessageDAO");
        dao.copy(msg);
        try
        {
            // A key from the message sequence is assigned first; if it cannot be obtained, the
            // method throws before any session is opened.
            dao.setId(TableKey.getKey("message"));
        }
        catch (DatabaseException e2)
        {
            e2.printStackTrace();
            throw new BPMException("DATABASE_ERROR");
        }

        try
        {
            dao.setCreateDate(new Date());
            Session session = data.BeginSession();
            // True here marks the first save of this newly keyed row. The returned DAO carries the
            // id and create date that later updateMessage calls rely on.
            dao.save(session, true);
            session.flush();
            data.endTransaction(true);
            session.close();
            return dao;
        }
        catch (DatabaseException e)
        {}
        catch (HibernateException e)
        {
            e.printStackTrace();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            // The failure path mirrors updateMessage: roll back, then throw DATABASE_ERROR.
            data.endTransaction(false);

        }
        catch (DatabaseException e1)
        {
            e1.printStackTrace();
        }
        throw new BPMException("DATABASE_ERROR");
    }
    /**
     * 激活消息订阅者，使其执行。执行成功后销毁。
     * @param consumer
     * @param msg
     * @return
     * @throws BPMException
     */
    public synchronized int fireConsumer(MessageConsumer consumer, Message msg)
            throws BPMException
    {
        // Returns how many times the consumer ran, and callers add this to the message's firedNum;
        // a failed condition or an unrecognised type yields 0.
        if (consumer.checkCondition(msg))
        {//符合消息订阅者的激活条件
            // A case-level consumer runs once and its row is then deleted, so it cannot fire
            // again.
            if (consumer.getType() == MessageConsumer.TYPE_CASE)
            {//只执行一次的消息订阅者
                consumer.run(msg);
                removeConsumer(consumer);
                return 1;
            }
            else if (consumer.getType() == MessageConsumer.TYPE_PROCESS)
            {
                int firedNum = 0;
                // A process-level consumer stays stored and runs once for each remaining firing;
                // for example, consumerNum 5 with firedNum 2 gives 3 runs and returns 3.
                int canFiredNum = msg.getConsumerNum() - msg.getFiredNum();
                while (canFiredNum > firedNum)
                {
                    consumer.run(msg);
                    firedNum++;
                }
                return firedNum;
            }
            return 0;
        }
        return 0;
    }

    private void removeConsumer(MessageConsumer consumer) throws BPMException
    {
        // Null is a no-op.
        if (consumer == null)
        {
            return;
        }
        DataUtil data = new DataUtil(database);
        try
        {
            data.delete(consumer);
        }
        catch (DatabaseException e)
        {
        }
    }
    /**
     * 取消消息订阅者对象
     * @param consumerId 消息订阅者对象ID
     * @throws BPMException
     */
    public synchronized void cancelConsumer(long consumerId)
            throws BPMException
    {
        // The consumer is loaded by primary key; its row is deleted first, and cancel() is then
        // invoked on the loaded object.
        MessageConsumer consumer = getConsumer(consumerId);
        removeConsumer(consumer);
        consumer.cancel();
    }
    /**
     * @see MessageQueueManager#cancelConsumer(int)
     * @param consumer
     * @throws BPMException
     */
    public synchronized void cancelConsumer(MessageConsumer consumer)
            throws BPMException
    {
        removeConsumer(consumer);
        consumer.cancel();
    }

    /**
     * 取消消息对象
     * @param id 消息对象ID
     * @throws BPMException
     */
    public synchronized void cancelMessage(long id) throws BPMException
    {
        // Loads by primary key, not by messageId.
        MessageDAO message = getMessage(id);
        removeMessage(message);
    }
    /**
     * @see MessageQueueManager#cancelMessage(int)
     * 
     * @param message
     * @throws BPMException
     */
    public synchronized void cancelMessage(MessageDAO message)
            throws BPMException
    {
        removeMessage(message);
    }

    private MessageDAO getMessage(long id) throws BPMException
    {
        DataUtil data = new DataUtil(database);
        Class daoClass = data
                .getDaoClass("net.brirozo.bpm.engine.message.MessageDAO");
        try
        {
            // Loads by primary key through the registered message class; a DatabaseException
            // becomes DATABASE_ERROR.
            return (MessageDAO) data.load(new Long(id), daoClass);
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    private MessageConsumer getConsumer(long consumerId) throws BPMException
    {
        DataUtil data = new DataUtil(database);
        try
        {
            return (MessageConsumer) data.load(new Long(consumerId), data
                    .getDaoClass("net.brirozo.bmp.engine.message.MessageConsumer"));
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    private List getConsumerByMessageId(String msgId) throws BPMException
    {
        DataUtil data = new DataUtil(database);
        try
        {
            // Selects every consumer whose messageId equals the given one, with no filter on
            // domain, type or deadline.
            Query query = data.createQuery("from "
                    + data.getDaoClass(
                            "net.brirozo.bmp.engine.message.MessageConsumer")
                            .getName() + " where messageId = ?");
            query.setString(0, msgId);

            // The list is returned after the finally block has ended the query; a
            // HibernateException is logged and falls through to DATABASE_ERROR once endQuery has
            // run.
            return query.list();
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                data.endQuery();
            }
            catch (DatabaseException e)
            {
                throw new BPMException("DATABASE_ERROR");
            }
        }
        throw new BPMException("DATABASE_ERROR");
    }

    /**
     * 获取消息对象列表
     * @param messageId 消息编号
     * @param createDateAfter 创建日期下限
     * @param createDateBefor 创建日期上限
     * @param begin 分页起始记录
     * @param length 分页大小
     * @return
     * @throws BPMException
     */
    public synchronized List getMessageList(String messageId,
            Date createDateAfter, Date createDateBefor, int begin, int length)
            throws BPMException
    {
        DataUtil data = new DataUtil(database);

        // A negative start is clamped to 0 and a non-positive length becomes 1000, so callers that
        // pass 0 to mean all rows get at most 1000.
        if (begin < 0)
        {
            begin = 0;
        }
        if (length <= 0)
        {
            length = 1000;
        }
        try
        {
            // andStr starts as the WHERE keyword and becomes AND after the first clause; for
            // example, messageId plus createDateAfter yields where message.messageId =:messageId
            // and message.createDate2 >=:createDateAfter.
            String whereStr = "";
            String andStr = " where ";
            if (messageId != null && !messageId.equals(""))
            {
                whereStr += andStr + " message.messageId =:messageId";
                andStr = " and";
            }
            if (createDateAfter != null)
            {
                whereStr += andStr + " message.createDate2 >=:createDateAfter";
                andStr = " and";
            }
            if (createDateBefor != null)
            {
                whereStr += andStr + " message.createDate2 <=:createDateBefor";
                andStr = " and";
            }
            Class daoClasee = data
                    .getDaoClass("net.brirozo.bpm.engine.message.MessageDAO");
            // An unregistered message class yields null instead of an exception.
            if (daoClasee == null)
            {
                return null;
            }
            Query query = data.createQuery("from " + daoClasee.getName()
                    + " as message " + whereStr
                    + " order by message.createDate2");
            // Each parameter is bound under the same condition that added its clause, so every
            // named parameter in the query is bound exactly once.
            if (messageId != null && !messageId.equals(""))
            {
                query.setString("messageId", messageId);
            }
            if (createDateAfter != null)
            {
                // Dates are compared as epoch milliseconds against createDate2.
                query.setLong("createDateAfter", createDateAfter.getTime());
            }
            if (createDateBefor != null)
            {
                query.setLong("createDateBefor", createDateBefor.getTime());
            }

            query.setFirstResult(begin);
            query.setMaxResults(length);

            query.setCacheable(false);
            List list = query.list();
            data.endQuery();

            return list;
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
        }

        throw new BPMException("DATABASE_ERROR");

    }
    /**
     * 获取消息订阅者列表
     * @param messageId 消息编号
     * @param type 消息订阅者类型，0-不限定，1-流程，2-节点
     * @param caseId 限定流程实例
     * @param processId 限定流程定义
     * @param createDateAfter 创建日期下限
     * @param createDateBefor 创建日期上限
     * @param begin 分页起始记录
     * @param length 分页大小
     * @return
     * @throws BPMException
     */
    public synchronized List getConsumerList(String messageId, int type,
            String caseId, String processId, Date createDateAfter,
            Date createDateBefor, int begin, int length) throws BPMException
    {
        DataUtil data = new DataUtil(database);
        List list = null;
        // Uses the same paging defaults as getMessageList.
        if (begin < 0)
        {
            begin = 0;
        }
        if (length <= 0)
        {
            length = 1000;
        }
        try
        {
            String whereStr = "";
            // Clauses use the alias message even though the entity is the consumer class; a type
            // of 0 adds no type clause.
            String andStr = " where";
            if (messageId != null && !messageId.equals(""))
            {
                whereStr += andStr + " message.messageId =:messageId";
                andStr = " and";
            }
            if (caseId != null && !caseId.equals(""))
            {

                whereStr += andStr + " message.caseId =:caseId";
                andStr = " and";
            }
            if (processId != null && !processId.equals(""))
            {
                whereStr += andStr + " message.processId =:processId";
                andStr = " and";
            }

            if (type != 0)
            {
                whereStr += andStr + " message.type =:type";
                andStr = " and";
            }
            if (createDateAfter != null)
            {
                whereStr += andStr + " message.createDate2 >=:createDateAfter";
                andStr = " and";
            }
            if (createDateBefor != null)
            {
                whereStr += andStr + " message.createDate2 <=:createDateBefor";
                andStr = " and";
            }
            Query query = data.createQuery("from "
                    + data.getDaoClass(
                            "net.brirozo.bmp.engine.message.MessageConsumer")
                            .getName() + " as message " + whereStr
                    + " order by message.createDate2");
            if (messageId != null && !messageId.equals(""))
            {
                query.setString("messageId", messageId);
            }
            if (caseId != null && !caseId.equals(""))
            {
                query.setString("caseId", caseId);
            }
            if (processId != null && !processId.equals(""))
            {
                query.setString("processId", processId);
            }
            if (createDateAfter != null)
            {
                query.setLong("createDateAfter", createDateAfter.getTime());
            }
            if (type != 0)
            {
                query.setInteger("type", type);
            }
            if (createDateBefor != null)
            {
                query.setLong("createDateBefor", createDateBefor.getTime());
            }

            query.setFirstResult(begin);
            query.setMaxResults(length);

            query.setCacheable(false);
            list = query.list();
        }
        catch (DatabaseException e)
        {
            throw new BPMException("DATABASE_ERROR");
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
            throw new BPMException("DATABASE_ERROR");
        }
        finally
        {
            // endQuery runs in the finally block on both success and failure, and its own failure
            // replaces any earlier exception with DATABASE_ERROR.
            try
            {
                data.endQuery();
            }
            catch (DatabaseException e)
            {
                throw new BPMException("DATABASE_ERROR");
            }
        }
        return list;

    }
    /**
     * 获取消息管理引擎所使用的数据库名
     * @return
     */
    public static String getDatabase()
    {
        // Reads the current setting from MessageMetaManager, which can differ from the static
        // field captured at construction once setDatabase has been called.
        return MessageMetaManager.getManager().getDatabase();
    }
    /**
     *  
     * @see net.brirozo.bpm.database.DatabaseChangedListner#changedNotify()
     */
    @Override
    public void changedNotify()
    {
    }
    /**
     * 获取消息处理的时间间隔设置
     * @return
     */
    public static String getMinutes()
    {
        return MessageMetaManager.getManager().getMinutes();
    }
    /**
     * @see MessageQueueManager#getDatabase() 
     * 
     * @param database
     * @throws BPMException
     */
    public static void setDatabase(String database) throws BPMException
    {
        // Changes only the stored setting; the running manager keeps its database until a new
        // instance is built by init or after shutdown.
        MessageMetaManager.getManager().setDatabase(database);
    }
    /**
     * 设置消息处理的时间间隔
     * @param minutes
     * @throws BPMException
     */
    public static void setMinutes(String minutes) throws BPMException
    {
        MessageMetaManager.getManager().setMinutes(minutes);

    }
    /**
     * 根据流程实例和节点编号，取消相应的消息订阅者对象
     * @param caseId - 流程实例
     * @param nodeId - 节点编号
     * @throws BPMException
     */
    public synchronized void cancelConsumerByCase(String caseId, String nodeId)
            throws BPMException
    {
        // The type is fixed to TYPE_CASE and the length is 0, so at most 1000 consumers are
        // examined; a null nodeId removes every one of them for the case.
        List list = getConsumerList(null, MessageConsumer.TYPE_CASE, caseId, null, null, null, 0, 0);
        for (int i = 0; i < list.size(); i++)
        {
            MessageConsumer consumer = (MessageConsumer) list.get(i);
            if (nodeId == null || consumer.getNodeId().equals(nodeId))
            {
                removeConsumer(consumer);
            }
        }
    }
    /**
     * 根据流程定义编号取消相应的流程级订阅者
     * @param processId - 流程定义编号
     * @throws BPMException
     */
    public synchronized void cancelConsumerByProcess(String processId)
            throws BPMException
    {
        // Removes up to 1000 TYPE_PROCESS consumers belonging to the process definition, since the
        // length of 0 is paged to 1000.
        List list = getConsumerList(null, MessageConsumer.TYPE_PROCESS, null, processId, null, null, 0, 0);
        for (int i = 0; i < list.size(); i++)
        {
            MessageConsumer consumer = (MessageConsumer) list.get(i);
            removeConsumer(consumer);
        }
    }
}
