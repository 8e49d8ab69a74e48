/*
 * Stores the item data map in a Blob column and rebuilds the map when loading. save writes the row
 * with a placeholder blob, flushes and re-reads it under a lock, then DataUtil.writeBlob writes
 * the map into the blob. fillData and setItemDataMap2 both read a map back from the blob and pass
 * it to setItemDataMap.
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

public class HistoryWorkitemBLOBDAO extends HistoryWorkitemDAO
{
  private static final Log log = LogFactory
    .getLog(HistoryWorkitemBLOBDAO.class);
  private Blob itemDataMap2;

  @SuppressWarnings("unchecked")
  public void save(Session session, boolean isSave)
    throws HibernateException, SQLException, IOException
  {
    // The row is first written with a one-byte blob, and the real content is written into the blob
    // after the row is locked.
    byte[] buffer = new byte[1];
    buffer[0] = 1;
    this.itemDataMap2 = Hibernate.createBlob(buffer);

    if (isSave)
      session.save(this);
    else {
      session.update(this);
    }
    // The flush sends the insert or update to the database so that refresh can reload the row with
    // an UPGRADE lock before the blob is written.
    session.flush();

    session.refresh(this, LockMode.UPGRADE);
    DataUtil.writeBlob(this.itemDataMap2, getItemDataMap());
  }

  @SuppressWarnings("unchecked")
  public void fillData()
    throws BPMException
  {
    // With no blob, or when reading fails, the current map fields stay unchanged.
    if (this.itemDataMap2 == null)
      return;
    Map map = null;
    try {
      map = DataUtil._fillData(this.itemDataMap2);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    } catch (SQLException e) {
      e.printStackTrace();
      return;
    }
    setItemDataMap(map);
  }

  public Blob getItemDataMap2() {
    return this.itemDataMap2;
  }

  @SuppressWarnings("unchecked")
  public void setItemDataMap2(Blob blob)
  {
    this.itemDataMap2 = blob;
    // The blob is deserialized into a Map as soon as it is set, and any error is logged rather
    // than thrown.
    if (this.itemDataMap2 != null)
      try {
        InputStream fin = blob.getBinaryStream();
        ObjectInputStream objectinput = new ObjectInputStream(fin);

        Map map = (Map)objectinput.readObject();
        setItemDataMap(map);
        fin.close();
        objectinput.close();
      } catch (Throwable e) { log.error(e.getMessage(), e); }
  }
}
