/*
 * Persists the object through a Hibernate session and splits a combined item map into separate
 * inherited fields. setItemDataMap stores the whole map, then copies the "dataMap", "saveDataMap",
 * "logList" and "note" entries into their own fields. The getters return what setItemDataMap last
 * stored.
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

public class HisWorkitemDAO extends WorkitemInfo
{
  private static final Log log = LogFactory.getLog(HisWorkitemDAO.class);
  private static final long serialVersionUID = -817555726059262469L;
  public static final String className = "net.brirozo.HisWorkitemDAO";

  public void save(Session session, boolean isSave)
    throws HibernateException, SQLException, IOException
  {
    // When isSave is true the object is inserted with save; when it is false the row already
    // loaded in the session is updated.
    if (isSave)
      session.save(this);
    else
      session.update(this);
  }

  public Map getItemDataMap()
  {
    return this.itemDataMap;
  }

  @SuppressWarnings("unchecked")
  public void setItemDataMap(Map itemDataMap)
  {
    // A null map changes nothing, and a key whose value is null leaves that field at its earlier
    // value.
    if (itemDataMap != null) {
      this.itemDataMap = itemDataMap;
      if (itemDataMap.get("dataMap") != null)
        this.dataMap = ((Map)itemDataMap.get("dataMap"));
      if (itemDataMap.get("saveDataMap") != null)
        this.saveDataMap = ((Map)itemDataMap.get("saveDataMap"));
      if (itemDataMap.get("logList") != null)
        this.logList = ((List)itemDataMap.get("logList"));
      if (itemDataMap.get("note") != null)
        this.note = ((String)itemDataMap.get("note"));
    }
  }

  public Map getDataMap() {
    return this.dataMap;
  }

  public Map getSaveDataMap() {
    return this.saveDataMap;
  }
}
