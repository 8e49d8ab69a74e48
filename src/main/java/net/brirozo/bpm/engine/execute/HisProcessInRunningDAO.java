/*
 * A serializable persistent record of a process definition, kept both as XML text and as a parsed
 * BPMProcess, along with an integer state and a creation date. The two forms are kept in step:
 * setProcessXML parses at once, and setProcessObject converts the object to XML at once.
 * getProcessObject parses lazily, only when no object is held yet. Identity, hashing and toString
 * all use the id alone, and save chooses between a Hibernate insert and an update.
 */
package net.brirozo.bpm.engine.execute;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

import net.brirozo.bpm.definition.BPMProcess;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HisProcessInRunningDAO implements Serializable {

	private static final Log log = LogFactory.getLog(HisProcessInRunningDAO.class);
   public static final long serialVersionUID = 1L;
	public static final String className = "net.brirozo.HisProcessInRunningDAO";

	private String id;
	protected BPMProcess processObject;

	protected String processXML;
	private int state;

	private Date createDate;


	public HisProcessInRunningDAO() {

	}


	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Parses processXML on first use and caches the result. A later setProcessXML call replaces
	 * the cached object.
	 */
	public BPMProcess getProcessObject() {
		if (processObject == null) {
			processObject = BPMProcess.fromXML(this.processXML);
		}
		return processObject;
	}

	/**
	 * Only delegates to getProcessObject; the declared checked exceptions are not raised here.
	 */
	public BPMProcess getProcess() throws SQLException, IOException, ClassNotFoundException {
		return this.getProcessObject();
	}

	/**
	 * p must be non-null, because its XML is produced immediately.
	 */
	public void setProcessObject(BPMProcess p) {
		processObject = p;
		processXML = processObject.toXML();
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * Returns the date as epoch milliseconds. With no date set, each call returns the current
	 * time, so two calls can differ.
	 */
	public long getCreateDate2() {
		if (createDate == null) {
			return new Date().getTime();
		} else {
			return createDate.getTime();
		}
	}

	/**
	 * Builds a new Date from epoch milliseconds, so the date field is replaced rather than changed
	 * in place.
	 */
	public void setCreateDate2(long l) {
		createDate = new Date();
		createDate.setTime(l);
	}

	public String toString() {
		return new ToStringBuilder(this).append("id", getId()).toString();
	}

	/**
	 * Two records with null ids compare equal, since EqualsBuilder treats two nulls as equal. A
	 * subclass instance with the same id also counts as equal.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof HisProcessInRunningDAO))
			return false;
		HisProcessInRunningDAO castOther = (HisProcessInRunningDAO) other;
		return new EqualsBuilder().append(this.getId(), castOther.getId()).isEquals();
	}

	public int hashCode() {
		return new HashCodeBuilder().append(getId()).toHashCode();
	}

	public void save(Session session, boolean isSave) throws HibernateException, SQLException, IOException {
		if (isSave){
			session.save(this);
		}else{
			session.update(this);
		}
	}

	public String getProcessXML() {
		return processXML;
	}

	public void setProcessXML(String xml) {
		log.info("setProcessXML");
		this.processXML = xml;
		this.processObject = BPMProcess.fromXML(processXML);
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
