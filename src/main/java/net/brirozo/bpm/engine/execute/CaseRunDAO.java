/*
 * Holds a case as a keyed map, unpacks that map into the inherited status, data, activity,
 * sub-case and log fields, and writes itself through a Hibernate session as an insert or an
 * update.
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

public class CaseRunDAO extends BPMCase implements Serializable {
	private final static Log log = LogFactory.getLog( CaseRunDAO.class );
	private static final long serialVersionUID = 1L;

	public static final String className = "net.brirozo.CaseRunDAO";

	public  CaseRunDAO(){
	}
 
	public Map getCaseObject() {
		return this.caseObject;
	}

	/**
	 * A null argument leaves every field unchanged; a missing key sets its field to null, and a
	 * value of the wrong type throws ClassCastException.
	 */
	public void setCaseObject(Map caseObject) {
		if ( caseObject != null ) {
			this.caseObject = caseObject;
			readyStatusList = (List) caseObject.get( "status" );
			dataMap = (Map) caseObject.get( "datamap" );
			nodeDataMap = (Map) caseObject.get( "subdatamap" );
			readyActivityList = (List) caseObject.get( "activity" );
			subCaseList = (List) caseObject.get( "subCase" );
			caseLogList = (List) caseObject.get( "caseLog" );
		}
	}

	/**
	 * isNew picks save for a new row and update for an existing one; the session is neither
	 * flushed nor closed here.
	 */
	public void save(Session session, boolean isNew) throws HibernateException,
	        SQLException, IOException {
		if (isNew) {
			session.save(this);
		} else {
			session.update(this);
		}
	}

	public void fillData() throws BPMException {

	}
}
