/*
 * Describes one configurable action: a name, description, type, adapter class name and an ordered
 * list of ActionAttr entries looked up by name. Setting the class name also tries to load that
 * class, and createAttr appends a new attribute under a generated name that no existing entry
 * uses.
 */
package net.brirozo.bpm.action;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.util.MessageUtil;

public class ActionComponent {

    //动作名称，如 页面bean名称
    String name;

    String desc;

    //adapter class, loaded from implClass.
    Class theClass;

    //动作类型，如 普通动作, 待定节点，ui bean。
    String type;

    //adapter classname.
    String implClass;

    List attributs=new ArrayList();

    public String getDesc() {
	return desc;
    }

    public void setDesc(String value) {
	desc = value;
    }

    public String getImplClass() {
	return implClass;
    }

    public String getName() {
	return name;
    }

    public String getType() {
	return type;
    }

    /**
     * Resolves the class eagerly; if the name is null or the class cannot be found, theClass is
     * left null and no error is raised.
     */
    public void setImplClass(String value) {
	implClass = value;
	theClass = null;
	try {
	    if (implClass != null) {
		theClass = Class.forName(implClass);
	    }
	} catch (ClassNotFoundException ex) {
	}
    }

    public void setName(String value) {
	name = value;
    }

    public void setType(String value) {
	type = value;
    }

    public List getAttributs() {
	return attributs;
    }

    public void setAttributs(List attributs) {
	this.attributs = attributs;
    }

    public Class getTheClass() {
	return theClass;
    }

    public ActionAttr getAttribute(String attrName) {
	for (int i = 0; i < attributs.size(); i++) {
	    ActionAttr attr = (ActionAttr) attributs.get(i);
	    if (attr.getName().equals(attrName)) {
		return attr;
	    }
	}
	return null;
    }

    /**
     * Removes only the first attribute with that name; an unknown name changes nothing.
     */
    public void removeAttr(String attrName) {
	for (int i = 0; i < attributs.size(); i++) {
	    ActionAttr attr = (ActionAttr) attributs.get(i);
	    if (attr.getName().equals(attrName)) {
		attributs.remove(i);
		return;
	    }
	}
    }

    /**
     * Tries attr_0, attr_1 and so on until a name is free; with attr_0 and attr_1 present it
     * returns attr_2, and the new attribute defaults to the method type.
     */
    public String createAttr() {
	String preStr = "attr_";
	int num = 0;
	String attrName;
	boolean finded = false;
	do {
			attrName = preStr + num;
	    finded = false;
	    for (int i = 0; i < attributs.size(); i++) {
				ActionAttr attr = (ActionAttr) attributs.get(i);
				if (attr.getName().equals(attrName)) {
				    finded = true;
				    break;
				}
	    }
	    num++;
		} while (finded);
		ActionAttr newAttr = new ActionAttr();
		attributs.add(newAttr);
		newAttr.setName(attrName);
		newAttr.setType(ActionManager.ATTR_TYPE_METHOD);
		newAttr.setTypeName(MessageUtil.getString("ActionAttrType.Method"));
		return attrName;
    }

}
