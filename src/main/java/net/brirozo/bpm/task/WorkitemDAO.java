/*
 * Persistence entry for an active work item. save inserts or updates it through a Hibernate
 * session. setItemDataMap splits a combined item data map into the data map, the save-data map,
 * the log list and the note.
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
 *  工作项的DAO类
 */
public class WorkitemDAO extends WorkitemInfo {
    private static final Log log = LogFactory.getLog(WorkitemDAO.class);
    public static final String className = "net.brirozo.WorkitemDAO";
    
   
    /**
     * 保存
     * @param session :Session
     * @param isSave :boolean
     * @throws HibernateException
     * @throws SQLException
     * @throws IOException
     */
    public void save(Session session , boolean isSave) throws HibernateException , SQLException , IOException {
        // true inserts a new row with session.save, and false updates an already persistent
        // instance with session.update.
        if(isSave) {
            session.save(this);
        }else {
            session.update(this);
        }
    }
    
    /**
     * 获取itemDataMap
     * @return itemDataMap
     */
    public Map getItemDataMap() {
        return itemDataMap;
    }
	/**
	 * 设置itemDataMap
	 * @param itemDataMap itemDataMap
	 */
	public void setItemDataMap(Map itemDataMap) {
        // Null input is ignored. Each key is applied only when it is present with a non-null
        // value, and that value must have the type it is cast to.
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
	 * @return Map 
	 */
    public Map getDataMap() {
        return dataMap;
    }
    /**
     * 获取saveDataMap属性
     * @return Map
     */
    public Map getSaveDataMap(){
        return saveDataMap;
    }
}
