/*
 * Stores a workflow case through Hibernate: setCaseObject unpacks a case map into the list and map
 * fields inherited from BPMCase, and save inserts or updates this object in a session the caller
 * supplies.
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

public class HisCaseRunDAO extends BPMCase implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String className = "net.brirozo.HisCaseRunDAO";


	public HisCaseRunDAO() {
	}

	public Map getCaseObject() {
		return caseObject;
	}

	@SuppressWarnings("unchecked")
	public void setCaseObject(Map caseObject) {
		// A null map changes nothing; an absent key leaves its field null, and a value of the
		// wrong type throws ClassCastException.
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

	public void fillData() throws BPMException {

	}

	public void save(Session session, boolean isSave) throws HibernateException, SQLException, IOException {
		// True inserts a new row; false updates a row that is already persisted.
		if (isSave){
			session.save(this);
		}else{
			session.update(this);			
		}
	}
}
