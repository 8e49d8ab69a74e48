/*
 * Persists a history work item through a Hibernate session. It also splits a combined item data
 * map into separate fields: the data map, the save-data map, the log list and the note.
 */
package net.brirozo.bpm.task;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 历史工作项对象
 * @see net.brirozo.bpm.engine.wapi.WorkItem
 */
public class HistoryWorkitemDAO extends WorkitemInfo {

    private static final Log log = LogFactory.getLog(HistoryWorkitemDAO.class);
    
    public static final String className = "net.brirozo.HistoryWorkitemDAO";
    
    /**
     * 保存
     * @param session
     * @param isSave
     * @throws HibernateException
     * @throws SQLException
     * @throws IOException
     */
    public void save(Session session , boolean isSave) throws HibernateException , SQLException , IOException {
        // isSave picks the Hibernate call: true inserts a new row with save, and false updates a
        // row that is already persistent.
        if(isSave) {
            session.save(this);
        }else {
            session.update(this);
        }
    }
    
    /**
     * 删除
     * @param session
     * @throws HibernateException
     * @throws SQLException
     * @throws IOException
     */
    public void delete(Session session) throws HibernateException , SQLException , IOException {
    	session.delete(this);
    }
    
    /**
     * 获取itemDataMap
     * @return
     */
    public Map getItemDataMap() {
        return itemDataMap;
    }
    /**
     * 设置itemDataMap
     * @param itemDataMap
     */
    public void setItemDataMap(Map itemDataMap) {
        // A null map is ignored and the current fields are kept. A key whose value is null also
        // leaves its field unchanged, so a partial map overwrites only the entries it carries.
        // Each value must have the type it is cast to (Map, List or String), or a
        // ClassCastException is thrown.
        if(itemDataMap != null) {
            this.itemDataMap = itemDataMap;
            
            if(itemDataMap.get("dataMap")!= null) {
                dataMap = (Map)itemDataMap.get("dataMap");
            }
            if(itemDataMap.get("saveDataMap")!=null) {
                saveDataMap = (Map)itemDataMap.get("saveDataMap");
            }
            if(itemDataMap.get("logList")!=null) {
                logList = (List)itemDataMap.get("logList");
            }
            if(itemDataMap.get("note")!=null) {
                note = (String)itemDataMap.get("note");
            }
        }
        
    }
    /**
     * 获取dataMap属性
     * @return
     */
    public Map getDataMap() {
        return dataMap;
    }
    /**
     * 获取saveDataMap属性
     * @return
     */
    public Map getSaveDataMap(){
        return saveDataMap;
    }
}
