package net.brirozo.message.api;

import java.util.Date;

public class NotifyMessage {

	private int id;

	private String userId;

	private String message;

	private String attr1;

	private String attr2;

	private Date createDate;

	public NotifyMessage() {
	}

	public NotifyMessage(String userId, String message, String attr1,
			String attr2) {
		this.userId = userId;

		this.message = message;

		this.attr1 = attr1;

		this.attr2 = attr2;

		createDate = new Date();
	}

	/**
	 * @return Returns the attr1.
	 */
	public String getAttr1() {
		return attr1;
	}

	/**
	 * @return Returns the attr2.
	 */
	public String getAttr2() {
		return attr2;
	}

	/**
	 * @return Returns the createDate.
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @return Returns the id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return Returns the userId.
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param string
	 *            The attr1 to set.
	 */
	public void setAttr1(String string) {
		attr1 = string;
	}

	/**
	 * @param string
	 *            The attr2 to set.
	 */
	public void setAttr2(String string) {
		attr2 = string;
	}

	/**
	 * @param date
	 *            The createDate to set.
	 */
	public void setCreateDate(Date date) {
		createDate = date;
	}

	/**
	 * @param i
	 *            The id to set.
	 */
	public void setId(int i) {
		id = i;
	}

	/**
	 * @param string
	 *            The message to set.
	 */
	public void setMessage(String string) {
		message = string;
	}

	/**
	 * @param string
	 *            The userId to set.
	 */
	public void setUserId(String string) {
		userId = string;
	}

}
