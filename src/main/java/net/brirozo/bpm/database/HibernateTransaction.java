/*
 * Adapts a Hibernate session to the engine's Transaction interface: the constructor begins a
 * transaction on the given session, and commit or rollback finishes it and then closes that
 * session. Each instance therefore serves exactly one commit or rollback, and the session must not
 * be used after either call succeeds.
 */
package net.brirozo.bpm.database;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.Transaction;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

public class HibernateTransaction implements Transaction {
    private net.sf.hibernate.Transaction tran;
    private Session session;

    public HibernateTransaction(Session session) throws DatabaseException {
        this.session = session;
        try {
            tran = session.beginTransaction();
        } catch (HibernateException e) {
            throw new DatabaseException(e);
        }
    }

    public void commit() throws BPMException {
        try {
            tran.commit();
            session.close();
        } catch (HibernateException e) {
            throw new BPMException("DATABASE_ERROR");
        }
    }

    public void rollback() throws BPMException {
        try {
            tran.rollback();
            session.close();
        } catch (HibernateException e) {
            e.printStackTrace();
            throw new BPMException("DATABASE_ERROR");
        }
    }

}
