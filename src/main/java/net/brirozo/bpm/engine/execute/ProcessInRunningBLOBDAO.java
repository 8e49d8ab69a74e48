package net.brirozo.bpm.engine.execute;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 运行中的流程，Oracle数据库以BLOB保存流程
 */
public class ProcessInRunningBLOBDAO extends ProcessInRunningDAO {
    private static final Log log = LogFactory.getLog(ProcessInRunningBLOBDAO.class);
    public static final long serialVersionUID = 1L;

    private Blob processObject2;

    public ProcessInRunningBLOBDAO() {
    }

    public Blob getProcessObject2() {
        return processObject2;
    }

    public void setProcessObject2(Blob b) {
        processObject2 = b;
        // Setting the blob also refreshes processXML from it. A null blob leaves processXML as it
        // was.
        if (processObject2 != null) {
            try {
                InputStream is = processObject2.getBinaryStream();
                try {
                    ObjectInputStream objectinput = new ObjectInputStream(is);
                    // The blob holds one Java-serialized String, which is the process XML.
                    String xml = (String) objectinput.readObject();
                    this.setProcessXML(xml);
                    objectinput.close();
                } finally {
                    is.close();
                }
            } catch (Throwable e) {
                // Any failure while reading is only logged, so processXML keeps its earlier value.
                log.error(e.getMessage(), e);
            }
        }
    }
}
