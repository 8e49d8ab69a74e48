/*
 * Builds an XML element as text, appending each attribute straight into a buffer that holds the
 * open start tag. Child elements are kept as separate objects and rendered recursively. toString
 * closes the element, using a self-closing tag when there is neither text nor child. Because the
 * buffer holds only the start tag, attributes, text and children may be added in any order before
 * rendering.
 */
package net.brirozo.bpm.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StringXMLElement implements Serializable{

	private static final long serialVersionUID = -555224058333547878L;

	/**
	 * Holds "<node" plus attributes; toString copies it, so rendering can be repeated and further
	 * attributes can still be added.
	 */
	private StringBuilder sb = new StringBuilder();

	private List<StringXMLElement> otherElements = null;

	private  String node;
	
	private String text;
	
	
	public StringXMLElement(String node) {
		sb.append("<").append(node);
		this.node = node;
	}

	public StringXMLElement addAttribute(String name, String value) {
		return addAttribute(name, value, true);
	}

	public StringXMLElement addAttribute(String name, int value) {
		return addAttribute(name, value, false);
	}

	public StringXMLElement addAttribute(String name, long value) {
		return addAttribute(name, value, false);

	}

	/**
	 * A null name or value drops the attribute. Numeric overloads skip escaping, since their
	 * digits and minus sign need none.
	 */
	private StringXMLElement addAttribute(String name, Object value, boolean escape) {
		if (name == null || value == null)  {
			return this;
		}
		sb.append(" ").append(name).append("=\"");
		if(escape){
			String str = String.valueOf(value);
			int sz = str.length();
			for (int i = 0; i < sz; ++i) {
				char ch = str.charAt(i);
				switch (ch) {
					case '<':
						sb.append("&lt;");
						break;
					case '>':
						sb.append("&gt;");
						break;
					case '&':
						sb.append("&amp;");
						break;
					// The quote is escaped because values sit inside double quotes; a<"b becomes
					// a&lt;&quot;b.
					case '"':
						sb.append("&quot;");
						break;
					default:
						sb.append(ch);
				}
			}			
		}
		else{
			sb.append(value);	
		}
		
		sb.append("\"");
		return this;
	}
	
	public void addCDATA(String text){
		// A later call replaces the text; an empty string counts as no text.
		this.text = text;
	}
		
	
	public StringXMLElement addElement(String node){
		if(otherElements == null){
			otherElements = new ArrayList();
		}
		StringXMLElement newElement = new StringXMLElement(node);
		otherElements.add(newElement);
		return newElement;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(this.sb);
		// An element "a" with attribute x=1 and nothing else renders as <a x="1"/>.
		if(isBlank(text)&&otherElements==null){
			sb.append("/>");
		}else{
			sb.append(">");	
			if(!isBlank(text)){
				sb.append("<![CDATA[").append(text).append("]]>");
			}
			
			if(otherElements!=null&&!otherElements.isEmpty()){
				for(StringXMLElement e:otherElements){
					sb.append(e.toString());
				}
			}
			sb.append("</").append(node).append(">");		
		}
		return sb.toString();
	}

	private static boolean isBlank(String str) {
		return (str == null || str.length() == 0);
	}

}
