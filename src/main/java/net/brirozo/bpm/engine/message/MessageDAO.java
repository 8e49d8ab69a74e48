/*
 * Hibernate-mapped form of a Message. The create and deadline accessors ending in 2 turn the Date
 * properties into millisecond longs. save inserts or updates the row depending on its flag.
 * getDataMap runs the fillData hook first, which does nothing here.
 */
package net.brirozo.bpm.engine.message;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.Message;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

public class MessageDAO extends Message implements Serializable {
	
	public static final long serialVersionUID = 1;
	
	public static final String className ="net.brirozo.bpm.engine.message.MessageDAO";
	
	public MessageDAO(Message msg){
		super(msg);
	}
	public MessageDAO(){		
	}
	public void setCreateDate2(long date) {
		setCreateDate(new Date(date));
	}
	public long getCreateDate2() {
		// A null date reads as the current time, so a message without a create date is stored with
		// the moment of the read.
		if(getCreateDate() == null) return new Date().getTime();
		return getCreateDate().getTime();
	}
	public long getDeadlineTime2() {
		// Same rule for the deadline: null becomes the current time in milliseconds.
		if(getDeadlineTime() == null) return new Date().getTime();
		return getDeadlineTime().getTime();
	}
	public void setDeadlineTime2(long date) {
		setDeadlineTime(new Date(date));
	}
	public void save(Session session,boolean isSave) throws HibernateException, SQLException, IOException {
		if(isSave){
			session.save(this);
		}else{
			session.update(this);
		}
		
	}
	
	public void fillData() throws BPMException{
		
	}
	@Override
	public Map getDataMap(){
		// A BPMException from fillData is ignored, so the caller gets whatever map the superclass
		// already holds.
		try{
			fillData();
		}catch(BPMException ex){
		}
		return super.getDataMap();
		
	}
}
