/*
 * Holds one process participant: an id and name, plus an optional type, extra text, parent id,
 * account id and an include-child flag. Every constructor sets id and name and leaves parentId
 * null. All other fields are set through the matching constructor or setter.
 */
package net.brirozo.bpm.definition;

import java.io.Serializable;

/**
 * 参与者类.
 */
public class BPMParticipant implements Cloneable,Serializable{
  /**
   * serialVersionUID.
   */
  static final long serialVersionUID = 1L;
    private String id;
    private String name;
    
    /**
     * Stays null after construction because no constructor takes a type; callers must call
     * setType.
     */
    private BPMParticipantType type;
    private String addition;
    
    private String parentId;
    
    private String accountId;
    
    /**
     * Starts false and no constructor changes it, so only setIncludeChild can turn it on.
     */
    private boolean includeChild = false;
    
    public boolean isIncludeChild() {
		return includeChild;
	}

	public void setIncludeChild(boolean includeChild) {
		this.includeChild = includeChild;
	}
	
    public BPMParticipant(String id, String name)
    {
        this.id = id;
        this.name = name;
        this.parentId = null;
    }

    public BPMParticipant(String id, String name, String addition)
    {
        this.id = id;
        this.name = name;
        // Only this constructor and setAddition fill addition; the other constructors leave it
        // null.
        this.addition = addition;
        this.parentId = null;
    }
    
    //accountShortName 不保存
    public BPMParticipant(String id,String name,String accountId,String accountShortName)
    {
        this.id=id;
        this.name=name;
        // accountId is filled only here or by setAccountId.
        this.accountId=accountId;
        parentId=null;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
    
    public void setId(String id)
    {
        this.id=id;
    }
    
    public void setName(String name)
    {
        this.name=name;
    }
    
    public BPMParticipantType getType()
    {
        return type;
    }
    
    public void setType(BPMParticipantType type)
    {
        this.type=type;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAddition() {
        return addition;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }

	public String getAccountId()
    {
      return accountId;
    }

	public void setAccountId(String accountId)
    {
      this.accountId=accountId;
    }

}
