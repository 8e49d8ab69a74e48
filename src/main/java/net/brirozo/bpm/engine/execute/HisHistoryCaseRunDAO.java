/*
 * Persists a BPMCase through Hibernate: save inserts or updates this object in the caller's
 * session, and setCaseObject splits a case map, keyed status, datamap, subdatamap, activity,
 * subCase and caseLog, into inherited fields.
 */
package net.brirozo.bpm.engine.execute;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HisHistoryCaseRunDAO extends BPMCase implements Serializable {

	private static final Log log = LogFactory.getLog(HisHistoryCaseRunDAO.class);
	public static final long serialVersionUID = 1L;
	public static final String className = "net.brirozo.HisHistoryCaseRunDAO";



	public HisHistoryCaseRunDAO() {
	}


	public void save(Session session, boolean isSave) throws HibernateException, SQLException, IOException {
		// When isSave is true, session.save inserts a new row; when false, session.update expects
		// an object that already holds a persistent identifier.
		if (isSave){
			session.save(this);
		} else {
			session.update(this);
		}
	}
	
	public Map getCaseObject() {
		return caseObject;
	}

	public void setCaseObject(Map caseObject) {
		// Null input is ignored and the prior state is kept; each missing key sets its field to
		// null.
		if (caseObject != null) {
			this.caseObject = caseObject;
			this.readyStatusList = (List) caseObject.get("status");
			this.dataMap = (Map) caseObject.get("datamap");
			this.nodeDataMap = (Map) caseObject.get("subdatamap");
			this.readyActivityList = (List) caseObject.get("activity");
			this.subCaseList = (List) caseObject.get("subCase");
			this.caseLogList = (List) caseObject.get("caseLog");
		}
	}

	public void fillData() throws BPMException{

	}

}
