/*
 * Defines a selection field whose XML handling is inherited from DataField; setValue merges an
 * input into an existing single- or multi-select data object, or creates one.
 */
package net.brirozo.bpm.definition.dataobject;

import net.brirozo.bpm.data.api.MultiSelectData;
import net.brirozo.bpm.data.api.SelectListData;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class SelectDataField extends DataField{

    public SelectDataField()
    {
        super("" , "");
    }
    
    public Object clone()
    {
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
    
	/**
	 * 根据输入值设置选中项，返回单选（SelectListData）或多选（MultiSelectData）的数据对象。
	 * @param oldObject
	 * @param inputObject
	 */
    public Object setValue(Object oldObject , Object inputObject){
        // A null input clears a multi-selection and returns the old object unchanged. A String or
        // SelectListData input selects one value by its toString, reusing oldObject or creating a
        // SelectListData. Any other input is treated as multi-select: values are copied from a
        // MultiSelectData, or taken from a String[] after clearing. oldObject must be of the
        // matching class, or the cast throws ClassCastException. Example: input "a" with a null
        // oldObject gives a new SelectListData with "a" selected.
        if(inputObject == null) {
            if(oldObject != null && oldObject instanceof MultiSelectData )
                ((MultiSelectData)oldObject).clearSelected();
            return oldObject;
        }
        else if(inputObject instanceof String || inputObject instanceof SelectListData){
            SelectListData listData = null;
            if(oldObject == null){
                listData = new SelectListData();
            }
            else
                listData = (SelectListData)oldObject;
            listData.setSelectedValue(inputObject.toString());
            return listData;
        }
        else{
            MultiSelectData listData = null;
            if(oldObject == null)
                listData = new MultiSelectData();
            else
                listData = (MultiSelectData)oldObject;
            if(inputObject instanceof MultiSelectData)
                listData.setSelectedValues(((MultiSelectData)inputObject).getSelectedValues());
            else{
                listData.clearSelected();
                listData.addSelectedValues((String[])inputObject);
            }
            return listData;
        }
    }
}
