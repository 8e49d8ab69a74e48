/*
 * Date data field whose constructor hands two empty strings to DataField and whose XML methods
 * delegate straight to the parent implementation.
 */
package net.brirozo.bpm.definition.dataobject;

import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class DateDataField extends DataField{
    public DateDataField() {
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
}
