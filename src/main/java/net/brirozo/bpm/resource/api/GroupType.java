/*
 * Serializable holder of a group type id with two free attribute strings; the only constructor
 * takes the id, so there is no no-argument constructor.
 */
package net.brirozo.bpm.resource.api;

import java.io.Serializable;

public class GroupType implements Serializable{
	public static final long serialVersionUID = 1L;

	public String attr1;
	public String attr2;
	public String id;

	public GroupType(String id){
		this.id = id;
	}
	public String getId()
	{
		return id;
	}

	public void setId(String string)
	{
		id = string;
	}

	public String getAttr1()
	{
		return attr1;
	}

	public String getAttr2()
	{
		return attr2;
	}

	public void setAttr1(String string)
	{
		attr1 = string;
	}

	public void setAttr2(String string)
	{
		attr2 = string;
	}

}
