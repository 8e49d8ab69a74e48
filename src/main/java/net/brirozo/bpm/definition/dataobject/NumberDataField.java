/*
 * Numeric data field that keeps the parent's XML handling and adds createObject to build a fresh
 * value.
 */
package net.brirozo.bpm.definition.dataobject;

import java.util.ArrayList;

import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class NumberDataField extends DataField {
    public NumberDataField() {
        super("" , "");
    }
    
    /**
     * 和XML有关的函数
     */
    public void toXML(StringXMLElement element){
        super.toXML(element);
    }
    
    public void fromXML(Element node){
        super.fromXML(node);
    }
    
    public Object clone(){
        return null;
    }
    /**
     * Uses the inherited array flag to pick the value: an empty list for array fields, otherwise a
     * Double starting at zero.
     */
    public Object createObject(){
        if(array)
            return new ArrayList();
        else
        	return new Double(0.0);
    }
}
