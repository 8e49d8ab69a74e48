/*
 * Wraps a participant type's identifier in one public, mutable field set at construction.
 */
package net.brirozo.bpm.definition;

import java.io.Serializable;

/**
 * 参与者类型.
 */
public class BPMParticipantType implements Cloneable,Serializable{
  /**
   * serialVersionUID.
   */
  static final long serialVersionUID = 1L;
  public String id;
  
  public BPMParticipantType(String id)
  {
      this.id=id;
  }

}
