/*
 * One object category with type, name and parent strings and a list of its objects.
 */
package net.brirozo.bpm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个对象分类类型
 */
public class ObjectType {
  String type;
  String name;
  String parent;
  /**
   * Transient, so a deserialized instance has null here.
   */
  private transient List objectList = new ArrayList();

  public List getObjectList() {
    // Replaces null, from deserialization or setObjectList(null), with an empty list, so this
    // getter never returns null.
    if (objectList == null) {
      objectList = new ArrayList();
    }
    return objectList;
  }

  public String getType() {
    return type;
  }

  public void setObjectList(List objectList) {
    this.objectList = objectList;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getParent() {
    return parent;
  }

  public void setParent(String parent) {
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
