/*
 * Base for definition objects that carry an id, a name and a description. Subclasses report their
 * kind through getBPMObjectType. fromXML and toXML read and write the three values as XML
 * attributes, with toXML also writing the kind as type. check hands this object, or each object of
 * a collection, to a Checker. Property change support for the designer is created on first use.
 */
package net.brirozo.bpm.definition;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

/**
 * 流程定义对象的基类：节点、连线、参与者、策略等都有id、名称和描述.
 */
public abstract class BPMObject implements Serializable {
	static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * Starts as ""; fromXML restores "" when the attribute is missing.
	 */
	private String desc = "";

	/**
	 * 设计器的属性变化通知，不序列化.
	 */
	private transient PropertyChangeSupport listeners;

	public BPMObject(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * 返回对象类型，取值见 {@link ObjectName}.
	 * 
	 * @return int
	 */
	public abstract int getBPMObjectType();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 从xml读取id、name、desc.
	 * 
	 * @param node
	 *            org.dom4j.Element
	 */
	public void fromXML(Element node) {
		Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node);
		// Missing attributes overwrite id and name with null; only desc gets a default.
		id = nodeAttributeMap.get("id");
		name = nodeAttributeMap.get("name");
		desc = nodeAttributeMap.get("desc");
		if (desc == null)
			desc = "";
	}

	/**
	 * 写出id、name、desc以及类型type（流程按type区分节点和连线）.
	 * 
	 * @param retRoot
	 *            将要加入属性的xml节点
	 */
	public void toXML(StringXMLElement retRoot) {
		retRoot.addAttribute("id", id);
		retRoot.addAttribute("name", name);
		retRoot.addAttribute("desc", desc);
		// The type value is written so a reader can tell nodes from transitions; fromXML does not
		// read it back.
		retRoot.addAttribute("type", getBPMObjectType());
	}

	/**
	 * 用检查器检查本对象.
	 * 
	 * @param checker
	 *            Checker
	 */
	public void check(Checker checker) {
		if (checker != null)
			checker.check(this);
	}

	/**
	 * 用检查器检查集合中的每个对象.
	 * 
	 * @param objects
	 *            Collection，可以为null
	 * @param checker
	 *            Checker
	 */
	public void check(Collection objects, Checker checker) {
		// Only the elements are checked, not this object, and elements that are not BPMObjects are
		// skipped.
		if (objects == null || checker == null)
			return;
		Iterator iter = objects.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof BPMObject)
				((BPMObject) object).check(checker);
		}
	}

	/**
	 * 通知设计器属性已变化.
	 */
	protected void firePropertyChange(String prop, Object old, Object newValue) {
		// The field is transient, so it is null both after construction and after deserialization;
		// creating it here lets firing work in either case.
		if (listeners == null)
			listeners = new PropertyChangeSupport(this);
		listeners.firePropertyChange(prop, old, newValue);
	}
}
