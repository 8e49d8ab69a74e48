/*
 * Persists a case's data map in a single BLOB column. It reads the map in two ways: setCaseObject2
 * deserializes the blob into the case object as soon as it is set, and fillData rebuilds the map
 * through DataUtil. save writes in steps: it stores the row with a one-byte blob, flushes,
 * re-reads the row under an update lock, then streams the real map into that blob through
 * DataUtil.
 */
package net.brirozo.bpm.engine.execute;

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

public class CaseRunBLOBDAO extends CaseRunDAO {
    private final static Log log = LogFactory
            .getLog( CaseRunBLOBDAO.class );

    public static final long serialVersionUID = 1L;

 
    /**
     * Raw blob column. The map it holds is exposed through the inherited case object.
     */
    private Blob caseObject2;

    public Blob getCaseObject2() {
        return caseObject2;
    }

    public void setCaseObject2(Blob blob) {
        caseObject2 = blob;
        if( blob != null ){
            try {
                InputStream fin = blob.getBinaryStream();
                try {
                    // The blob is expected to hold one Java-serialized Map. Any failure here,
                    // including a value of another class, is logged and swallowed, and the case
                    // object is left unchanged.
                    ObjectInputStream objectinput = new ObjectInputStream( fin );
                    Map map = (Map) objectinput.readObject();
                    this.setCaseObject( map );
                    objectinput.close();
                } finally {
                    fin.close();
                }
            } catch (Throwable e) {
                log.error(e.getMessage(),e);
            }            
        }
    }

     
    public void fillData() throws BPMException {
        if (caseObject2 == null) {
            return;
        }
        Map map = null;
        try {
            // On an I/O or SQL failure the method returns without touching the case object, so
            // callers still see the earlier map.
            map = DataUtil._fillData( caseObject2 );
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        this.setCaseObject(map);
    }

    public void save(Session session, boolean isSave) throws HibernateException,
            SQLException, IOException {
 
        // placeholder blob, replaced by the real content after the row is locked
        byte[] bytes = new byte[1];
        bytes[0] = 1;
        this.caseObject2 = Hibernate.createBlob( bytes );
        if (isSave) {
            session.save(this);
        } else {
            session.update(this);
        }
        session.flush();
        // Must follow flush, because the row has to exist in the database before it can be re-read
        // and locked for the blob write.
        session.refresh(this, LockMode.UPGRADE);
        DataUtil.writeBlob( caseObject2, this.getCaseObject() );
    }

}
