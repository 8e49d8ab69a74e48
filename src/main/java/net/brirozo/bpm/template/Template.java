/*
 * Holds one page template: its id, page path, image, label and a list of position ids. fromXML
 * fills it from a dom4j element's attributes and its position children. toXML writes the same
 * shape back, so a template that is read and then written keeps its attributes and its positions
 * in order.
 */
package net.brirozo.bpm.template;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.util.Utils;

import org.dom4j.Element;

public class Template {
	private String id;
	private String path;
	private String image;
	private String label;
	private List positionList;
	public Template() {
		positionList  = new ArrayList(); 	
	}
	/**
	 * @return id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @return positionList
	 */
	public List getPositionList() {
		return positionList;
	}
	/**
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * An attribute missing from the element leaves the matching field null. Position ids are
	 * appended to the existing list rather than replacing it.
	 */
	public void fromXML(Element element) {
		Map<String,String> nodeAttributeMap =Utils.getNodeAttributes(element);
		this.id = nodeAttributeMap.get("id");
		this.path=nodeAttributeMap.get("path");
		this.image =nodeAttributeMap.get("image");
		this.label=nodeAttributeMap.get("label");
		List nodeList = element.selectNodes("position");
		
		if(nodeList==null)
			return;
		Iterator iter =nodeList.iterator();
		Element node =null;
		while(iter.hasNext()){
			node = (Element)iter.next();
			Map<String,String> positionAttributeMap =Utils.getNodeAttributes(node);
			// Each position child adds its id attribute, so two children with ids a and b give the
			// list [a, b] in document order.
			positionList.add(positionAttributeMap.get("id"));
		}
	}
	public void toXML(Element element) {
		element.addAttribute("id", this.id);
		element.addAttribute("path", this.path);
		element.addAttribute("image", this.image);
		element.addAttribute("label", this.label);
        // One position child is written for each list entry. Entries are cast to String, so the
        // list must hold only strings.
        Iterator iter =positionList.iterator();
        while(iter.hasNext()){
        	String position =(String) iter.next();
        	element.addElement("position").addAttribute("id", position);
        }
	}
	/**
	 * @return path
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return image
	 */
	public String getImage() {
		return image;
	}
	/**
	 * @param image
	 */
	public void setImage(String image) {
		this.image = image;
	}
	/**
	 * @return label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

}
