/* Stand-in for the V3X platform class com.rentedex.v3x.common.dao.BaseHibernateDao: only the members the engine calls. */
package com.rentedex.v3x.common.dao;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.engine.SessionFactoryImplementor;
import net.sf.hibernate.persister.ClassPersister;
import net.sf.hibernate.persister.Joinable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the platform's DAOs, on Hibernate 2.
 * <p>
 * The host wiring hands in the {@link SessionFactory} with {@link #setSessionFactory(SessionFactory)},
 * as the platform's Spring context does. Every call works in a session of its own: it opens a
 * session, begins a transaction, does its work, commits and closes the session. So what a call
 * writes is in the database when it returns, and objects a call returns are detached.
 * {@link HibernateException}s come out wrapped in a {@link RuntimeException}.
 *
 * @param <T> the entity class the DAO is for (used by {@link #findUniqueBy(String, Object)})
 */
public abstract class BaseHibernateDao<T> {

    private static final Log log = LogFactory.getLog(BaseHibernateDao.class);

    private SessionFactory sessionFactory;

    private final HibernateTemplate hibernateTemplate = new HibernateTemplate();

    private final SessionHandle session = new SessionHandle();

    protected BaseHibernateDao() {
    }

    /** Sets the Hibernate 2 session factory the DAO works with (host wiring). */
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    // ------------------------------------------------------------------ writing

    /** Inserts a new persistent object. */
    public void save(final Object entity) {
        execute("save", new Work() {
            public Object run(Session s) throws HibernateException {
                s.save(entity);
                return null;
            }
        });
    }

    /** Writes the state of an existing persistent object. */
    public void update(final Object entity) {
        execute("update", new Work() {
            public Object run(Session s) throws HibernateException {
                s.update(entity);
                return null;
            }
        });
    }

    /** Deletes a persistent object. */
    public void delete(final Object entity) {
        execute("delete", new Work() {
            public Object run(Session s) throws HibernateException {
                s.delete(entity);
                return null;
            }
        });
    }

    /**
     * Deletes the objects of a mapped class whose properties have the given values.
     *
     * @param entityClass the mapped class (HQL: {@code from <class> where p1 = v1 and ...})
     * @param propertyValues pairs {@code {propertyName, value}}; a null value matches null
     */
    public void delete(final Class<?> entityClass, final Object[][] propertyValues) {
        execute("delete " + entityClass.getName(), new Work() {
            public Object run(Session s) throws HibernateException {
                StringBuilder hql = new StringBuilder("from ").append(entityClass.getName()).append(" e");
                Map<String, Object> named = new HashMap<String, Object>();
                if (propertyValues != null) {
                    for (int i = 0; i < propertyValues.length; i++) {
                        String property = String.valueOf(propertyValues[i][0]);
                        Object value = propertyValues[i][1];
                        hql.append(i == 0 ? " where " : " and ").append("e.").append(property);
                        if (value == null) {
                            hql.append(" is null");
                        } else {
                            hql.append(" = :p").append(i);
                            named.put("p" + i, value);
                        }
                    }
                }
                List<?> found = query(s, hql.toString(), named, null).list();
                // Two mapped classes may share a table (a class and a mapped subclass): delete each row once.
                Set<String> deleted = new HashSet<String>();
                SessionFactoryImplementor factory = (SessionFactoryImplementor) sessionFactory;
                for (Object o : found) {
                    ClassPersister persister = factory.getPersister(Hibernate.getClass(o));
                    Object table = persister instanceof Joinable ? ((Joinable) persister).getTableName()
                            : persister.getIdentifierSpace();
                    if (deleted.add(table + "#" + persister.getIdentifier(o))) {
                        s.delete(o);
                    }
                }
                return null;
            }
        });
    }

    // ------------------------------------------------------------------ reading

    /**
     * Runs an HQL query.
     *
     * @param hql the query, with named ({@code :name}) and/or positional ({@code ?}) parameters
     * @param firstResult index of the first row to return, or -1 for the first
     * @param maxResults how many rows to return at most, or -1 (or 0) for all
     * @param namedParameters values of the named parameters (a Collection or an array sets a
     *        parameter list, for {@code in (:name)}); may be null
     * @param values values of the positional parameters, in order
     * @return the rows
     */
    @SuppressWarnings("rawtypes")
    public List find(final String hql, final int firstResult, final int maxResults,
            final Map<String, ?> namedParameters, final Object... values) {
        return (List) execute("find", new Work() {
            public Object run(Session s) throws HibernateException {
                Query q = query(s, hql, namedParameters, values);
                if (firstResult >= 0) {
                    q.setFirstResult(firstResult);
                }
                if (maxResults > 0) {
                    q.setMaxResults(maxResults);
                }
                return q.list();
            }
        });
    }

    /** Runs an HQL query without paging; see {@link #find(String, int, int, Map, Object...)}. */
    @SuppressWarnings("rawtypes")
    public List find(String hql, Map<String, ?> namedParameters, Object... values) {
        return find(hql, -1, -1, namedParameters, values);
    }

    /**
     * Runs an HQL query that finds at most one row.
     *
     * @return the row, or null when there is none
     * @throws RuntimeException (wrapping Hibernate's exception) when there is more than one
     */
    public Object findUnique(final String hql, final Map<String, ?> namedParameters, final Object... values) {
        return execute("findUnique", new Work() {
            public Object run(Session s) throws HibernateException {
                return query(s, hql, namedParameters, values).uniqueResult();
            }
        });
    }

    /**
     * The object of this DAO's entity class T whose property has the value. The HQL query on T is
     * polymorphic: when it also finds objects of mapped subclasses of T, the objects of exactly T win.
     *
     * @return the object, or null when there is none
     * @throws RuntimeException when more than one object matches
     */
    @SuppressWarnings("unchecked")
    public T findUniqueBy(String propertyName, Object value) {
        final Class<?> entityClass = getEntityClass();
        StringBuilder hql = new StringBuilder("from ").append(entityClass.getName()).append(" e where e.")
                .append(propertyName);
        Map<String, Object> named = new HashMap<String, Object>();
        if (value == null) {
            hql.append(" is null");
        } else {
            hql.append(" = :value");
            named.put("value", value);
        }
        List<Object> found = new ArrayList<Object>(find(hql.toString(), named));
        if (found.size() > 1) {
            List<Object> exact = new ArrayList<Object>();
            for (Object o : found) {
                if (Hibernate.getClass(o) == entityClass) {
                    exact.add(o);
                }
            }
            if (!exact.isEmpty()) {
                found = exact;
            }
        }
        if (found.size() > 1) {
            throw new RuntimeException(getClass().getSimpleName() + ".findUniqueBy(" + propertyName + ", " + value
                    + "): " + found.size() + " objects of " + entityClass.getName() + " match");
        }
        return found.isEmpty() ? null : (T) found.get(0);
    }

    // ------------------------------------------------------------------ template and session

    /** @return the DAO's template for single operations */
    public HibernateTemplate getHibernateTemplate() {
        return hibernateTemplate;
    }

    /** @return the DAO's view of its session */
    public SessionHandle getSession() {
        return session;
    }

    /** Single operations, each committed on its own. */
    public class HibernateTemplate {

        HibernateTemplate() {
        }

        /** Inserts a new persistent object, as {@link BaseHibernateDao#save(Object)}. */
        public void save(Object entity) {
            BaseHibernateDao.this.save(entity);
        }

        /**
         * Removes an object from the session cache. The DAO closes its session after each call, so
         * no session holds an object the DAO returned: there is nothing to remove.
         */
        public void evict(Object entity) {
            if (log.isDebugEnabled()) {
                log.debug("evict: " + entity + " is detached already");
            }
        }

        /** Deletes the persistent objects, in one transaction. */
        public void deleteAll(final Collection<?> entities) {
            if (entities == null || entities.isEmpty()) {
                return;
            }
            execute("deleteAll", new Work() {
                public Object run(Session s) throws HibernateException {
                    for (Iterator<?> it = entities.iterator(); it.hasNext();) {
                        s.delete(it.next());
                    }
                    return null;
                }
            });
        }
    }

    /**
     * The DAO's view of its session. Each call of the DAO commits and closes its own session, so
     * there are never pending changes to flush nor cached objects to clear.
     */
    public class SessionHandle {

        SessionHandle() {
        }

        /** Writes pending changes: every DAO call has written its own already. */
        public void flush() {
        }

        /** Empties the session cache: no session outlives a DAO call. */
        public void clear() {
        }
    }

    // ------------------------------------------------------------------ internals

    /** Work done in a session and transaction. */
    private interface Work {
        Object run(Session session) throws HibernateException;
    }

    private Object execute(String what, Work work) {
        if (sessionFactory == null) {
            throw new IllegalStateException(getClass().getName() + ": no SessionFactory set");
        }
        Session s = null;
        Transaction tx = null;
        try {
            s = sessionFactory.openSession();
            tx = s.beginTransaction();
            Object result = work.run(s);
            tx.commit();
            tx = null;
            return result;
        } catch (HibernateException e) {
            throw new RuntimeException(getClass().getSimpleName() + "." + what + " failed: " + e.getMessage(), e);
        } finally {
            if (tx != null) {
                try {
                    tx.rollback();
                } catch (HibernateException e) {
                    log.warn("rollback failed", e);
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (HibernateException e) {
                    log.warn("closing the session failed", e);
                }
            }
        }
    }

    private static Query query(Session s, String hql, Map<String, ?> namedParameters, Object[] values)
            throws HibernateException {
        Query q = s.createQuery(hql);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    q.setParameter(i, null, Hibernate.SERIALIZABLE);
                } else {
                    q.setParameter(i, values[i]);
                }
            }
        }
        if (namedParameters != null) {
            for (Map.Entry<String, ?> p : namedParameters.entrySet()) {
                Object value = p.getValue();
                if (value instanceof Collection) {
                    q.setParameterList(p.getKey(), (Collection<?>) value);
                } else if (value instanceof Object[]) {
                    q.setParameterList(p.getKey(), (Object[]) value);
                } else if (value == null) {
                    q.setParameter(p.getKey(), null, Hibernate.SERIALIZABLE);
                } else {
                    q.setParameter(p.getKey(), value);
                }
            }
        }
        return q;
    }

    /** The class bound to T by the concrete DAO's class hierarchy. */
    private Class<?> getEntityClass() {
        Map<TypeVariable<?>, Type> bound = new HashMap<TypeVariable<?>, Type>();
        for (Class<?> c = getClass(); c != null && c != BaseHibernateDao.class; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) sup;
                TypeVariable<?>[] vars = ((Class<?>) pt.getRawType()).getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                for (int i = 0; i < vars.length; i++) {
                    Type arg = args[i];
                    while (arg instanceof TypeVariable && bound.containsKey(arg)) {
                        arg = bound.get(arg);
                    }
                    bound.put(vars[i], arg);
                }
            }
        }
        Type t = bound.get(BaseHibernateDao.class.getTypeParameters()[0]);
        if (t instanceof ParameterizedType) {
            t = ((ParameterizedType) t).getRawType();
        }
        if (!(t instanceof Class)) {
            throw new IllegalStateException(getClass().getName() + " does not bind the entity class of BaseHibernateDao");
        }
        return (Class<?>) t;
    }
}
