/*
 * Declares a process definition that writes itself to XML, reads itself back from XML, and reports
 * its flow type.
 */
package net.brirozo.bpm.engine.wapi;

import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public interface ProcessObject {
	public static final String VERSION = "2.3.1";
	//流程
	public static final String FLOWTYPE_WORKFLOW = "workflow";
	//会话
	public static final String FLOWTYPE_SESSIONFLOW = "sessionflow";

	/**
	 * Pairs with fromXML, which reads the same data back from a dom4j element.
	 */
	public void toXML(StringXMLElement xMLElement);

	public void fromXML(Element processEle);

	/**
	 * 返回processObject的flowtype属性
	 * @return
	 */
	public String getFlowType();
}
