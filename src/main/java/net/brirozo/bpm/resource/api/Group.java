/*
 * Serializable value holder for one group: id, name, type id, parent and owner ids, three free
 * attributes and a sort index, plus parent and owner display names kept beside those ids. Fields
 * are public and also reached through getters and setters. Copies go through the copy constructor,
 * which clone delegates to.
 */
package net.brirozo.bpm.resource.api;

import java.io.Serializable;

public class Group implements Serializable
{
	public static final long serialVersionUID=1L;
	public String parentId;
	public String groupTypeId;
	public String id;
	public String name;
	public String owner;
	public String attr1;
	public String attr2;
	public String attr3;

	/**
	 * These display names are set on their own; nothing here keeps them in step with owner or
	 * parentId.
	 */
	public String ownerName;
	public String parentName;
	public int sortIndex;

	public Group()
	{
		parentId = null;
	}

	/**
	 * Copies every field one by one; the Strings are shared, which is harmless because they are
	 * immutable. A null argument throws NullPointerException.
	 */
	public Group(Group newData)
	{
		this.name = newData.getName();
		this.parentId = newData.getParentId();
		this.groupTypeId = newData.getGroupTypeId();
		this.owner = newData.getOwner();
		this.ownerName = newData.ownerName;
		this.parentName = newData.parentName;
		this.id = newData.getId();
		this.attr1 = newData.attr1;
		this.attr2 = newData.attr2;
		this.attr3 = newData.attr3;
		this.sortIndex = newData.sortIndex;
	}

	public Group(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Builds the copy with the copy constructor instead of super.clone, so no
	 * CloneNotSupportedException arises even though the class does not implement Cloneable.
	 */
	@Override
	public Object clone()
	{
		return new Group(this);
	}

	public String getParentId()
	{
		return parentId;
	}

	public void setParentId(String string)
	{
		parentId = string;
	}


	public String getGroupTypeId()
	{
		return groupTypeId;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setGroupTypeId(String string)
	{
		groupTypeId = string;
	}

	public void setId(String string)
	{
		id = string;
	}

	public void setName(String string)
	{
		name = string;
	}
	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String string)
	{
		owner = string;
	}

	public String getOwnerName()
	{
		return ownerName;
	}

	public String getParentName()
	{
		return parentName;
	}

	public void setOwnerName(String string)
	{
		ownerName = string;
	}

	public void setParentName(String string)
	{
		parentName = string;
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
	public String getAttr3()
	{
		return attr3;
	}

	public void setAttr3(String string)
	{
		attr3 = string;
	}
	public int getSortIndex()
	{
		return sortIndex;
	}
	public void setSortIndex(int i)
	{
		sortIndex = i;
	}

}
