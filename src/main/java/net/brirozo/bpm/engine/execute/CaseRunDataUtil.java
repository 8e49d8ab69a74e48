/*
 * Database access for running and finished cases, built on the session and transaction helpers of
 * DataUtil. Writes open a transaction with BeginSession and end it with endTransaction(true) on
 * success or endTransaction(false) on failure, then close the session. Reads use OpenSession or
 * createQuery with endQuery. Finished or cancelled cases move between the running and history
 * tables: the row is deleted and a copy is saved as a new row in one transaction. Entity classes
 * are resolved by name through getDaoClass and newDAOInstance, so the concrete mapped class is
 * chosen at run time.
 */
package net.brirozo.bpm.engine.execute;

import java.util.Date;
import java.util.List;

import net.brirozo.bpm.dao.caserun.ICaseRunDao;
import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.CaseInfo;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.ObjectNotFoundException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 建立一个连接到数据库的包装类.
 */

public class CaseRunDataUtil extends DataUtil implements ICaseRunDao {
	private final static Log log = LogFactory
			.getLog(CaseRunDataUtil.class);

	public CaseRunDataUtil(String dbname) throws BPMException {
		super(dbname);
	}

	/**
	 * Inserts a new case and returns the id assigned by the save. Any failure rolls back and is
	 * rethrown as BPMException, and the session is closed in every case.
	 */
	public long addCase(CaseRunDAO bpmCase) throws BPMException {
		Session session = null;
		try {
			session = BeginSession();
			Date now = new Date(System.currentTimeMillis());
			// true selects session.save, so the row is inserted rather than updated.
			bpmCase.save(session, true);
			endTransaction(true);
			return bpmCase.getId();
		} catch (Exception e) {
			log.error(
					"save case faile! id = " + bpmCase.getId(), e);
			try {
				endTransaction(false);
			} catch (Exception ex) {
			}
			throw new BPMException(e);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 获得运行中的流程
	 * @param caseId
	 */
	public CaseRunDAO getCasebyId(long caseId) throws BPMException {
		Session session = null;
		try {
			session = OpenSession();
			// get returns null for a missing id, so an unknown caseId yields null rather than an
			// exception.
			CaseRunDAO bpmcase = (CaseRunDAO) session.get(getDaoClass(CaseRunDAO.className),
					new Long(caseId));
			if (bpmcase == null) {
				return null;
			}
			// Turns the stored blob into the case's map before the case is handed out.
			bpmcase.fillData();
			return bpmcase;

		} catch (Exception e) {
			log.error( "", e);
			throw new BPMException("DATABASE_ERROR");
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
				}
			}
		}

	}
	
	/**
	 * 获得结束的流程
	 * @param caseId
	 */
	public BPMCase getHistoryCasebyId(long caseId) throws DatabaseException {
		Session session = null;
		try {
			session = OpenSession();
			// A missing id surfaces as ObjectNotFoundException, which the handler below turns into
			// null.
			HistoryCaseRunDAO bpmcase = (HistoryCaseRunDAO) session.load(
					getDaoClass("net.brirozo.HistoryCaseRunDAO"), new Long(caseId));
			session.close();
			bpmcase.fillData();
			return bpmcase;
		} catch (ObjectNotFoundException e) {
			try {
				session.close();
			} catch (HibernateException e2) {
			}
			return null;
		} catch (HibernateException e) {
			throw new DatabaseException(e);
		}
            catch (BPMException e) {
                throw new DatabaseException(e);
            }
		
	}

	/**
	 * 保存运行中的case
	 */
	public void save(BPMCase bpmCase) throws BPMException {
		Session session = null;
		try {
			CaseRunDAO caseDAO = (CaseRunDAO) bpmCase;
			session = BeginSession();
			// states 4 and 3: the case is moved to the history table
			if ( ( caseDAO.getState() == CaseInfo.STATE_CANCEL) ||
					( caseDAO.getState() == CaseInfo.STATE_FINISHED) ) {
				session.delete( caseDAO );
				HistoryCaseRunDAO hisCase = (HistoryCaseRunDAO) newDAOInstance("net.brirozo.HistoryCaseRunDAO");
				hisCase.copy( caseDAO );
				hisCase.setUpdateDate( new Date(System.currentTimeMillis()));
				hisCase.save(session, true);
			} else {
				// Any other state updates the existing run row in place, since isSave is false.
				caseDAO.save(session, false);
			}
			endTransaction(true);
			session.close();
		} catch (Exception e) {
			try {
				endTransaction(false);
				if (session != null) {
					session.close();
				}
			} catch (DatabaseException redb) {
			} catch (HibernateException ex) {
			}
			throw new BPMException( e );

		}
	}

	/**
	 * 将已结束的HistoryCaseRun移回CaseRun中
	 */
	public void saveHistoryToRun(BPMCase bpmCase) throws BPMException {
		Session session = null;
		try {
			HistoryCaseRunDAO historyDAO = (HistoryCaseRunDAO) bpmCase;
			bpmCase.setUpdateDate( new Date( System.currentTimeMillis()) );
			session = BeginSession();
			// Only cancelled or finished cases are moved. For any other state the transaction
			// commits without this method saving anything.
			if ( historyDAO.getState() == CaseInfo.STATE_CANCEL
					|| historyDAO.getState() == CaseInfo.STATE_FINISHED) {
				session.delete(historyDAO);
				CaseRunDAO caseRunDAO = (CaseRunDAO)newDAOInstance( CaseRunDAO.className);
				caseRunDAO.copy( historyDAO );
				// The copy is inserted as a new row in the running table.
				caseRunDAO.save(session, true);
			}
			endTransaction(true);
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				endTransaction(false);
				if (session != null) {
					session.close();
				}
			} catch (DatabaseException redb) {
			} catch (HibernateException ex) {
			}
			throw new BPMException("DATABASE_ERROR");

		}

	}

	/**
	 * Deletes the case row and flushes before the commit, so delete errors surface inside the try.
	 * Failures roll back and become BPMException("DATABASE_ERROR").
	 */
	public void remove(BPMCase bpmCase) throws BPMException {
		try {
                    bpmCase.setUpdateDate( new Date(System.currentTimeMillis()));
			Session session = BeginSession();
			session.delete(bpmCase);
			session.flush();
			endTransaction(true);
			session.close();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				endTransaction(false);
			} catch (DatabaseException e1) {
				e1.printStackTrace();
			}
			throw new BPMException("DATABASE_ERROR");
		}
	}

	public List getCaseListByProcessId(String processId)
			throws BPMException {
		try {
			// The entity name comes from getDaoClass, and processId is bound as a positional
			// parameter rather than concatenated into the query.
			Query query = createQuery("from "
					+ getDaoClass(CaseRunDAO.className).getName()
					+ " where processid = ?");
			query.setString(0, processId);
			List ret = query.list();
			endQuery();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BPMException("DATABASE_ERROR");
		}
	}

	public List getCaseListByProcessIndex(String processIndex)
			throws BPMException {
		try {
			Query query = createQuery("from "+getDaoClass(CaseRunDAO.className).getName()+" where processindex = ?");
			query.setString(0, processIndex);
			return query.list();

		} catch (Exception e) {
			e.printStackTrace();
			throw new BPMException("DATABASE_ERROR");
		} finally {
			// endQuery runs on both paths. If it fails, its BPMException replaces the returned
			// list or the earlier exception.
			try {
				endQuery();
			} catch (DatabaseException e1) {
				throw new BPMException("DATABASE_ERROR");
			}
		}
	}

    /**
     * Does nothing. History cases are written by save instead.
     */
    public void saveHisCase( BPMCase bpmCase ) throws BPMException {

    }

    /**
     * Both history lookups below always return null. getHistoryCasebyId is the method that reads
     * the history table.
     */
    public CaseRunDAO getHisCasebyId( long caseId ) throws BPMException {
        return null;
    }

    public BPMCase getHisHistoryCasebyId( long caseId ) throws DatabaseException {
        return null;
    }

}
