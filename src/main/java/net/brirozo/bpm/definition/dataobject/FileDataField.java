/*
 * File data field: the constructor passes two empty strings to DataField, and XML reading and
 * writing stay with the parent class.
 */
package net.brirozo.bpm.definition.dataobject;

import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class FileDataField extends DataField {

    public FileDataField() {
        super("" , "");
    }

    
    public Object clone() {
        return null;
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

}
