/*
 * Defines a text field that adds a default value and a maximum length to DataField, writing both
 * as XML attributes in toXML and reading them back in fromXML.
 */
package net.brirozo.bpm.definition.dataobject;

import java.util.Map;

import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class TextDataField extends DataField {
    
    // 字段的默认值
    private String initValue = "";
    // 多行的文本框包括：HTML格式文本、多行的无格式文本和电子邮件信件格式文本，本字段为该文本框能显示的最大有效字符长度
    private int maxLength = 128;

    public TextDataField() {
        super("" , "");
    }
    
    public void toXML(StringXMLElement element){
        super.toXML(element);
        element.addAttribute("initValue", initValue);
        element.addAttribute("maxLength", maxLength);
    }
    
    public void fromXML(Element node){
        super.fromXML(node);
        // A missing initValue keeps the current value, which is "" unless setInitValue changed it.
        // A missing or empty maxLength keeps the current value, 128 unless setMaxLength changed
        // it. A non-numeric maxLength makes Integer.parseInt throw NumberFormatException.
        Map nodeAttributeMap = Utils.getNodeAttributes(node);
        if (nodeAttributeMap.get("initValue") != null)
            initValue = (String) nodeAttributeMap.get("initValue");
        String value = (String) nodeAttributeMap.get("maxLength");
        if (value != null && !value.equals(""))
            maxLength = Integer.parseInt(value);
    }
    
    public Object clone(){
        return null;
    }    
    
	public String getInitValue() {
		return initValue;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

}
