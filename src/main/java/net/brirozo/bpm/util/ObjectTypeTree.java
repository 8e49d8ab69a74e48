/*
 * Holds ObjectType entries in a flat list and forms a tree through each entry's parent id, using
 * getType() as the key, which addType keeps unique. List order matters: moveType shifts an entry
 * by one place, and getChildList returns children in list order.
 */
package net.brirozo.bpm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来表示对象分类类型
 */
public class ObjectTypeTree {

  List typeList = new ArrayList();

  public List getTypeList() {
    // Recreates the list if deserialization left it null; the other methods read the field
    // directly.
    if (typeList == null) {
      typeList = new ArrayList();
    }
    return typeList;
  }

  /**
   * 增加一个对象类型
   */
  public boolean addType(ObjectType newType) {
    // Rejects a null key and any key already present, so each key appears at most once.
    if (newType.getType() == null) {
      return false;
    }
    for (int i = 0; i < typeList.size(); i++) {
      ObjectType type = (ObjectType) typeList.get(i);
      if (type.getType().equals(newType.getType())) {
        return false;
      }
    }
    typeList.add(newType);
    return true;
  }

  /**
   * Moving up swaps the entry with its predecessor: for [A,B,C], moving C removes B, giving [A,C],
   * then inserts B at index 2, giving [A,C,B]. Moving past either end or an unknown id returns
   * false.
   */
  public boolean moveType(String typeId, boolean up) {
    if (typeId == null || typeId.equals("")) {
      return false;
    }
    for (int i = 0; i < typeList.size(); i++) {
      ObjectType type = (ObjectType) typeList.get(i);
      if (type.getType().equals(typeId)) {
        if (up) {
          if (i > 0) {
            Object object = typeList.remove(i - 1);
            typeList.add(i, object);
            return true;
          }
        }
        else {
          if (i < typeList.size() - 1) {
            typeList.remove(i);
            typeList.add(i + 1, type);
            return true;
          }
        }
        return false;
      }
    }
    return false;
  }

  /**
   * 由于对象之间有关联关系,在删除的时候需要判断关系
   */
  public boolean deleteType(String deletetype) {
    if (deletetype == null) {
      return false;
    }
    for (int i = 0; i < typeList.size(); i++) {
      ObjectType type = (ObjectType) typeList.get(i);
      if (type.getType().equals(deletetype)) {
        if (type.getObjectList().size() == 0) {
          List childlist = getChildList(type.getType());
          if (childlist.size() == 0) {
            typeList.remove(i);
            return true;
          }
          else {
            return false;
          }
        }
        else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * 获得某个分类的下一级分类
   */
  public List getChildList(String parentId) {
    List childList = new ArrayList();
    if (typeList == null) {
      return childList;
    }
    for (int i = 0; i < typeList.size(); i++) {
      ObjectType type = (ObjectType) typeList.get(i);
      // A null or empty parentId selects root entries, those with a null parent.
      if (type.getParent() == null && (parentId == null || parentId.equals(""))) {
        childList.add(type);
      }
      else if (type.getParent() != null && type.getParent().equals(parentId)) {
        childList.add(type);
      }
    }
    return childList;
  }

  public ObjectType getType(String typeId) {
    if (typeId == null) {
      return null;
    }
    for (int i = 0; i < typeList.size(); i++) {
      ObjectType type = (ObjectType) typeList.get(i);
      if (type.getType().equals(typeId)) {
        return type;
      }
    }
    return null;
  }

}
