/*
 * Stores a work item's combined item data map in a database blob column and restores it from
 * there. save writes the row through Hibernate and then writes the map into the blob.
 * setItemDataMap2 and fillData read a blob back and hand the map to the setItemDataMap inherited
 * through WorkitemDAO.
 */
package net.brirozo.bpm.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Map;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.engine.exception.BPMException;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 以Blob方式存放数据实体
 */
public class WorkitemBLOBDAO extends WorkitemDAO {
    private static final Log          log = LogFactory.getLog(WorkitemBLOBDAO.class);
    private static final long serialVersionUID = 1L;
    
    private Blob itemDataMap2;
    /**
     * 保存方法
     * @param session :Session
     * @param isSave :boolean
     * @throws HibernateException
     * @throws SQLException
     * @throws IOException
     */
    public void save(Session session , boolean isSave) throws HibernateException , 
                                                              SQLException , 
                                                              IOException {
        // The row is first written with a one-byte blob. It is then flushed so the insert or
        // update reaches the database, and refreshed with LockMode.UPGRADE so the row is locked.
        // Only after that does DataUtil.writeBlob fill itemDataMap2 with getItemDataMap().
        byte[] buffer = new byte[1];
        buffer[0] = 1;
        itemDataMap2 = Hibernate.createBlob(buffer);
        if(isSave) 
            session.save(this);
        else 
            session.update(this);
        session.flush();
        session.refresh(this ,LockMode.UPGRADE);
        
        DataUtil.writeBlob(itemDataMap2 , getItemDataMap());
        
    }
    /**
     * 填充数据
     * @throws BPMException
     */
    public void fillData() throws BPMException {
       // With no blob this does nothing. IO or SQL errors are printed and return early, leaving
       // the current maps unchanged.
       if(itemDataMap2 == null)
           return;
       Map map = null;
       try {
       	map = DataUtil._fillData(itemDataMap2);
       } catch (IOException e) {
       	e.printStackTrace();
       	return;
       } catch (SQLException e) {
       	e.printStackTrace();
       	return;
       }
       this.setItemDataMap(map);
    }
    /**
     * 获取itemDataMap2属性
     * @return java.sql.Blob
     */
    public Blob getItemDataMap2() {
        return itemDataMap2;
    }
    /**
     * 设置itemDataMap2属性
     * @param blob
     */
    public void setItemDataMap2(Blob blob) {
        itemDataMap2 = blob;
        // The blob is read as one Java-serialized Map through ObjectInputStream. Any failure,
        // including a wrong object type, is logged and swallowed, while the blob field stays
        // assigned.
        if(itemDataMap2 != null) {
            try {
                InputStream fin = blob.getBinaryStream();
                ObjectInputStream objectinput = new ObjectInputStream(fin);
                
                Map map = (Map)objectinput.readObject();
                 this.setItemDataMap(map);
                fin.close();
                objectinput.close();
            }catch (Throwable e) {
                log.error(e.getMessage() , e);
            }
        }
    }
}
