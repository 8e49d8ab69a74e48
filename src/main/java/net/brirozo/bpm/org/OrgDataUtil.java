/*
 * Reads and writes organisation data (users, group types, groups and user-to-group membership
 * rows) through Hibernate sessions taken from the inherited DataUtil. Each public method opens its
 * own session and closes it before returning. Reads use OpenSession. Writes use BeginSession,
 * flush, then endTransaction(true) to commit, or endTransaction(false) when a HibernateException
 * occurs. Hibernate failures reach callers as DatabaseException carrying the original message.
 * Membership rows are matched on string ids (userid, groupid, grouptypeid), and deleting a user,
 * group type or group also removes the dependent membership rows in the same transaction.
 */
package net.brirozo.bpm.org;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.database.DatabaseException;
import net.brirozo.bpm.engine.exception.BPMException;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.Type;

public class OrgDataUtil extends DataUtil{
	public OrgDataUtil(String dataSource) throws BPMException {
		super(dataSource);
	}

	public List getAllUser() throws DatabaseException {
		try{
			Session session = this.OpenSession();
			// Returns every OrgUser row with no filter or ordering; find fetches the whole list
			// before the session is closed.
			List list = session.find("from OrgUser");
			session.close();
			return list;
		} catch(HibernateException e){
			e.printStackTrace();
			throw new DatabaseException(e.getMessage());
		}
	}
	
	public List getAllGroupType() throws DatabaseException {
		try{
			Session session = this.OpenSession();
			List list = session.find("from OrgGroupTypeDAO");
			session.close();
			return list;
		} catch(HibernateException e){
			e.printStackTrace();
			throw new DatabaseException(e.getMessage());
		}
	}

	public List getAllGroupByType(String groupTypeId) throws DatabaseException {
		try{
			Session session = this.OpenSession();
			// The group type id is bound as a string positional parameter, and the groups come
			// back ordered by sortIndex.
			List list = session.find("from OrgGroupDAO where groupTypeId=? order by sortIndex",groupTypeId,Hibernate.STRING);
			session.close();
			return list;
		} catch(HibernateException e){
			e.printStackTrace();
			throw new DatabaseException(e.getMessage());
		}
	}

	public List getUserByGroup(String groupTypeId,String groupId)
			throws DatabaseException {
		try{
			Session session = this.OpenSession();
			// The parameter array order (type, then group) matches the placeholder order in the
			// query.
			List list = session.find("from OrgGroupUserDAO where grouptypeid=? and groupid=? order by sortIndex",new Object[]{groupTypeId,groupId},new Type[]{Hibernate.STRING,Hibernate.STRING});
			session.close();
			return list;
		} catch(HibernateException e){
			e.printStackTrace();
			throw new DatabaseException(e.getMessage());
		}
	}

	public OrgUser getUser(String userID) throws DatabaseException {
		try {
			// A null or empty id returns null without opening a session.
			if (userID == null || userID.equals(""))
				return null;
			Session session = this.OpenSession();
			Query q = session.createQuery("from OrgUser where id=:id");
			q.setString("id", userID);
			List list = q.list();
			session.close();
			// No match gives null rather than an exception; if several rows matched, only the
			// first is returned.
			if (list == null || list.size() == 0)
				return null;
			return (OrgUser) list.get(0);
		} catch (HibernateException e) {
			throw new DatabaseException(e.getMessage());
		}

	}
	
	@Override
	public void add(Object newData) throws DatabaseException {
		Session session = null;
		try {
			// BeginSession opens a session inside a transaction that endTransaction later commits
			// or rolls back; the flush sends the insert before the commit.
			session = this.BeginSession();
			session.save(newData);
			session.flush();
			this.endTransaction(true);
			session.close(); 
		}catch(HibernateException e){
			e.printStackTrace();
			// The transaction is rolled back before the close, and a failure to close is swallowed
			// so that the caller sees the original exception's message.
			this.endTransaction(false);
			try{
				session.close(); 
			}catch(HibernateException e1){				
			}
			throw new DatabaseException(e.getMessage());
		}
	}
	
	public void addGroup(OrgGroupDAO dao) throws DatabaseException{
		Session session = null;
		try {
			session = this.BeginSession();
			// The group type is looked up in the same transactional session before the save. A
			// missing type raises DatabaseException, which propagates as is because the catch
			// below only handles HibernateException.
			OrgGroupTypeDAO check = checkGroupTypeId(session,dao.getGroupTypeId());
			if(check==null){
				String errSrt = "GroupTypeId["+dao.getGroupTypeId()+"] can not finded!";
				System.err.println(errSrt);
				throw new DatabaseException(errSrt);
			}
			session.save(dao);
			session.flush();
			this.endTransaction(true);
			session.close(); 
		}catch(HibernateException e){
			e.printStackTrace();
			this.endTransaction(false);
			try{
				session.close(); 
			}catch(HibernateException e1){				
			}
			throw new DatabaseException(e.getMessage());
		}
	}
	
	/**
	 * Looks the group type up by primary key through session.load in the caller's session.
	 */
	private OrgGroupTypeDAO checkGroupTypeId(Session session,String id) throws HibernateException{
		return (OrgGroupTypeDAO) session.load(OrgGroupTypeDAO.class,id);
	}
	
	public void addUserToGroup(OrgGroupUserDAO dao) throws DatabaseException {
		Session session = null;
		try {
			session = this.OpenSession();
			// Duplicate guard: only when no row with the same user, group and group type exists is
			// the row saved; otherwise the call does nothing. For example, adding (u1, g1, t1)
			// twice stores one row.
			if(!this.checkUserInGroup(session,dao)){
				// The read-only session is closed and the variable is reassigned to a
				// transactional one, so the close after the if closes whichever session is
				// current.
				session.close();
				session = this.BeginSession();
				session.save(dao);
				session.flush();
				this.endTransaction(true);
			}
			session.close();
		} catch (HibernateException e) {
			this.endTransaction(false);
			e.printStackTrace();
			try{
				session.close(); 
			}catch(HibernateException e1){				
			}
			throw new DatabaseException(e.getMessage());
		}
	}
	
	
	public void addUserToGroup2(OrgGroupUserDAO dao) throws DatabaseException {
		Session session = null;
		try {
			session = this.OpenSession();
			// Checks the group type, then the group, then the user, each by primary key; the first
			// missing one ends the call with a message naming its id. After that it applies the
			// same duplicate guard as addUserToGroup.
			OrgGroupTypeDAO groupType = checkGroupTypeId(session,dao.getGrouptypeid());
			if(groupType==null){
				String errSrt = "GroupTypeId["+dao.getGrouptypeid()+"] can not finded!";
				System.err.println(errSrt);
				throw new DatabaseException(errSrt);
			}
			OrgGroupDAO group = this.checkGroupId(session,dao.getGroupid());
			if(group==null){
				String errSrt = "GroupId["+dao.getGroupid()+"] can not finded!";
				System.err.println(errSrt);
				throw new DatabaseException(errSrt);
			}
			OrgUser user = this.checkUserId(session,dao.getUserid());
			if(user==null){
				String errSrt = "UserId["+dao.getUserid()+"] can not finded!";
				System.err.println(errSrt);
				throw new DatabaseException(errSrt);
			}
			if(!this.checkUserInGroup(session,dao)){
				session.close();
				session = this.BeginSession();
				session.save(dao);
				session.flush();
				this.endTransaction(true);
			}
			session.close();
		} catch (HibernateException e) {
			this.endTransaction(false);
			e.printStackTrace();
			try{
				session.close(); 
			}catch(HibernateException e1){				
			}
			throw new DatabaseException(e.getMessage());
		}
	}
	private OrgUser checkUserId(Session session,String id) throws HibernateException {
		return (OrgUser) session.load(OrgUser.class, id);
	}
	
	private boolean checkUserInGroup(Session session,OrgGroupUserDAO dao) throws HibernateException{
		// The array order (userid, groupid, grouptypeid) matches the placeholders; one or more
		// matching rows counts as already present.
		List list = session.find("from OrgGroupUserDAO where userid=? and groupid=? and grouptypeid=?",new String[]{dao.getUserid(),dao.getGroupid(),dao.getGrouptypeid()}
		,new Type[]{Hibernate.STRING,Hibernate.STRING,Hibernate.STRING});
		if(list!=null&&list.size()>=1) return true;
		else return false;
	}
	
	private OrgGroupDAO checkGroupId(Session session,String id) throws HibernateException {
		return (OrgGroupDAO) session.load(OrgGroupDAO.class, id);
	}
	public int getUserNumber() throws DatabaseException {
		try{
			Session session = this.OpenSession();
			// The HQL count yields a single aggregate row, which is read as an Integer.
			Iterator results =session.iterate("select count(user) from  OrgUser user ");
		    if(results.hasNext()){
		    	Integer count = (Integer)(results.next());
		    	session.close();
		    	return count.intValue();
		    }
		    session.close();
		    // An empty iterator is reported as zero users.
		    return 0;
		}catch (HibernateException e) {
			e.printStackTrace();
			throw new DatabaseException(e.getMessage());
		}
	}

	public List getAllUser(String userId, String userName, int beginIndex,
			int maxRecord) throws DatabaseException {
		// Paged search: userId is matched with like, so a caller can pass wildcards such as "ad%",
		// while userName must match exactly. Empty or null filters are ignored.
		List list = new ArrayList();
		// A negative start index is clamped to 0; maxRecord is passed on unchanged.
		if(beginIndex<0) beginIndex=0;
		try {
			Session session = this.OpenSession();
			
			String whereStr = null;
			if(userId!=null && !userId.equals("")){
				whereStr = " where dao.id like :userId ";
			}
			if(userName!=null && !userName.equals("")){
				// With both filters the clause becomes " where dao.id like :userId  and dao.name
				// =:userName ".
				if(whereStr!=null) whereStr += " and dao.name =:userName ";
				else whereStr = "where dao.name =:userName ";
			}
			Query q = null;
			if(whereStr!=null)
				q = session.createQuery("from OrgUser as dao "+whereStr+" order by dao.id ");
			else
				q = session.createQuery("from OrgUser as dao order by dao.id ");
				
			// Each parameter is bound only when its clause was added, so every named parameter in
			// the query has a value.
			if(userId!=null && !userId.equals("")){
				q.setString("userId", userId);
			}
			if(userName!=null && !userName.equals("")){
				q.setString("userName", userName);
			}
			// Results are ordered by id, so beginIndex 20 with maxRecord 10 returns the 21st to
			// 30th users.
			q.setFirstResult(beginIndex);
			q.setMaxResults(maxRecord);
			List itemlist = q.list();
			for ( int j=0; j<itemlist.size(); j++ ) {
				OrgUser dao = (OrgUser) itemlist.get(j);
				// The returned list holds the values of createUser(), not the OrgUser rows
				// themselves.
				list.add(dao.createUser());
			}
			session.close();
			return list;
		} catch (HibernateException e) {
			e.printStackTrace();
			throw new DatabaseException(e.getMessage());
		}

	}
	
	public void Delete(OrgUser user) throws DatabaseException {
		try{
			Session session = this.BeginSession();
			session.delete(user);
			// The user's membership rows are removed in the same transaction as the user, so one
			// commit covers both deletes.
			session.delete("from OrgGroupUserDAO dao where dao.userid=?",user.getId(),Hibernate.STRING);
			session.flush();
			this.endTransaction(true);
			session.close();
		} catch(HibernateException e){
			e.printStackTrace();
			this.endTransaction(false);
			throw new DatabaseException(e.getMessage());
		}
	}

	public OrgGroupTypeDAO getGroupType(String groupTypeId)
			throws DatabaseException {
		try{
			Session session = this.OpenSession();
			// Returns the first group type with that id, or null when none exists.
			List list = session.find("from OrgGroupTypeDAO where id=?",groupTypeId,Hibernate.STRING);
			if(list==null||list.size()==0){
				session.close();
				return null;
			}
			OrgGroupTypeDAO group = (OrgGroupTypeDAO) list.get(0);
			session.close();
			return group;
		} catch(HibernateException e){
			throw new DatabaseException(e.getMessage());
		}
	}

	public OrgGroupDAO getGroup(String groupTypeId, String groupId)
			throws DatabaseException {
		try{
			Session session = this.OpenSession();
			// The arguments are passed groupId first to match the query's "id=? and
			// groupTypeId=?", which is the reverse of the method's parameter order.
			List list = session.find("from OrgGroupDAO where id=? and groupTypeId=?",new Object[]{groupId,groupTypeId},new Type[]{Hibernate.STRING,Hibernate.STRING});
			if(list==null||list.size()==0){
				session.close();
				return null;
			}
			OrgGroupDAO group = (OrgGroupDAO) list.get(0);
			session.close();
			return group;
		} catch(HibernateException e){
			throw new DatabaseException(e.getMessage());
		}
	}

	@Override
	public void update(Object dao)throws DatabaseException {
		try{
			Session session = this.BeginSession();
			session.update(dao);
			session.flush();
			this.endTransaction(true);
			session.close();
		} catch(HibernateException e){
			e.printStackTrace();
			this.endTransaction(false);
			throw new DatabaseException(e.getMessage());
		}
	}

	public void Delete(OrgGroupTypeDAO dao) throws DatabaseException {
		try{
			Session session = this.BeginSession();
			// Removes the type, every group of that type and every membership row of that type,
			// all in one transaction.
			session.delete("from OrgGroupTypeDAO dao where dao.id=?",dao.getId(),Hibernate.STRING);
			session.delete("from OrgGroupDAO dao where dao.groupTypeId=?", dao.getId(), Hibernate.STRING);
			session.delete("from OrgGroupUserDAO dao where dao.grouptypeid=?",dao.getId(),Hibernate.STRING);
			session.flush();
			this.endTransaction(true);
			session.close();
		} catch(HibernateException e){
			e.printStackTrace();
			this.endTransaction(false);
			throw new DatabaseException(e.getMessage());
		}
	}

	public void Delete(OrgGroupDAO dao) throws DatabaseException {
		try{
			Session session = this.BeginSession();
			session.delete("from OrgGroupDAO dao where dao.id=?",dao.getId(),Hibernate.STRING);
			// Besides the group itself, this removes its direct children (rows whose parentId is
			// this id) and the membership rows of this group only.
			session.delete("from OrgGroupDAO dao where dao.parentId=?", dao.getId(), Hibernate.STRING);
			session.delete("from OrgGroupUserDAO dao where dao.groupid=?",dao.getId(),Hibernate.STRING);
			session.flush();
			this.endTransaction(true);
			session.close();
		} catch(HibernateException e){
			e.printStackTrace();
			this.endTransaction(false);
			throw new DatabaseException(e.getMessage());
		}
	}

	public void Delete(OrgGroupUserDAO dao) throws DatabaseException {
		try{
			Session session = this.BeginSession();
			session.delete(dao);
			session.flush();
			this.endTransaction(true);
			session.close();
		} catch(HibernateException e){
			e.printStackTrace();
			this.endTransaction(false);
			throw new DatabaseException(e.getMessage());
		}
	}

	public String getUserGroup(String userId, String groupTypeId)
			throws DatabaseException {
		try{
			Session session = this.OpenSession();
			// If the user has several memberships in the type, the first row from this unordered
			// query decides the returned group id; no membership gives null.
			List list = session.find("from OrgGroupUserDAO where userid=? and grouptypeid=?",new Object[]{userId,groupTypeId},new Type[]{Hibernate.STRING,Hibernate.STRING});
			if(list==null||list.size()==0){
				session.close();
				return null;
			}
			OrgGroupUserDAO group = (OrgGroupUserDAO) list.get(0);
			session.close();
			return group.getGroupid();
		} catch(HibernateException e){
			throw new DatabaseException(e.getMessage());
		}
	}
}
