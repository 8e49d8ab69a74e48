/*
 * Persistent bean recording one link between a parent case and a child case: both case ids, both
 * engine domains, the activity that started the child and the creation time. It only holds values
 * through getters and setters; the string id is assigned by the caller and is not derived from the
 * other fields here.
 */
package net.brirozo.bpm.engine.execute;

import java.util.Date;

import net.brirozo.bpm.database.PersistenceObject;
import net.brirozo.bpm.engine.exception.BPMException;

/**
 * 子case与父case的对应关系，主键为 子case的域%_&子case的id
 */
public class SubProcessDAO extends PersistenceObject {

    public static final String className = "net.brirozo.SubProcessDAO";

    private String id;
    /**
     * Both case ids are primitive longs, so an unset link reads as 0 rather than null.
     */
    private long childcase;
    private long parentcase;
    private String childdomain;
    private String parentdomain;
    private String activityId;
    private Date createdate;

    public SubProcessDAO() {
    }

    /**
     * Passes the database name to PersistenceObject; the no-argument constructor leaves that to
     * the superclass's own no-argument constructor.
     */
    public SubProcessDAO(String database) throws BPMException {
        super(database);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getChildcase() {
        return childcase;
    }

    public void setChildcase(long childcase) {
        this.childcase = childcase;
    }

    public long getParentcase() {
        return parentcase;
    }

    public void setParentcase(long parentcase) {
        this.parentcase = parentcase;
    }

    public String getChilddomain() {
        return childdomain;
    }

    public void setChilddomain(String childdomain) {
        this.childdomain = childdomain;
    }

    public String getParentdomain() {
        return parentdomain;
    }

    public void setParentdomain(String parentdomain) {
        this.parentdomain = parentdomain;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }
}
