/*
 * Holds one parameter definition that points at a data field, or at one extended attribute of it,
 * and reads it from or writes it to the attributes of an XML element. fromXML splits the "id"
 * attribute into dataFieldId and attrId, and toXML and createObjectId join them again, so the id
 * round-trips. createObject uses attrId to choose between building the field's own object and
 * building the attribute's object from its type metadata. clone copies the same fourteen fields
 * that fromXML sets.
 */
package net.brirozo.bpm.definition;

import java.io.Serializable;
import java.util.Map;

import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.definition.dataobject.DataTypeMeta;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.Parameter;
import net.brirozo.bpm.util.StringUtil;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class BPMParam extends Parameter implements Cloneable ,Serializable{
  /**
   * serialVersionUID.
   */
  static final long serialVersionUID = 1L;
  
  //name用于标识引用数据字段的名称，包括数据字段的name和扩充属性的name
  private String name; 
  //参数是否显示
  private boolean visible;
  private String itemList;
  private String size;
  private String align;
  
  private String maxSize;
  
  private String selectIndexType;
  private String selectIndexData;
  /**
   * 从XML节点读取参数.
   * @param node
   *        Element
   */
  public void fromXML(Element node) {
    Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node);
    //id 形如 dataFieldId 或 dataFieldId.attrId
    String[] strs = StringUtil.split(nodeAttributeMap.get("id"), ".");
    // Only the first two segments are used: "order.amount" gives dataFieldId "order" and attrId
    // "amount", while "order" alone leaves attrId null.
    this.dataFieldId = strs[0];
    if (strs.length > 1) {
      this.attrId = strs[1];
    } else {
      this.attrId = null;
    }
    this.paramType = nodeAttributeMap.get("type");
    this.dataType = nodeAttributeMap.get("dataType");
    // A missing or empty dataType falls back to "data".
    if (dataType == null || dataType.equals("")) {
      this.dataType = "data";
    }
    this.name = nodeAttributeMap.get("name");
    this.positionId = nodeAttributeMap.get("positionId");
     
    //canBeNull为非必填输入参数
    String value = nodeAttributeMap.get("canBeNull");
    // Any non-empty value other than "false" (case-insensitive) counts as true, so "yes" gives
    // true and a missing attribute gives false.
    if (value != null && !value.equals("") && !value.equalsIgnoreCase("false")) {
      this.canBeNull = true;
    } else {
      this.canBeNull = false;
    }
    //visible为非必填输入参数
    value = nodeAttributeMap.get("visible");
    // Visible defaults to true. Only a non-empty value other than "true" hides the parameter, so
    // "no" gives false.
    if (value != null && !value.equals("") && !value.equalsIgnoreCase("true")) {
      this.visible = false;
    } else {
      this.visible = true;
    }
    size=nodeAttributeMap.get("size");
    align=nodeAttributeMap.get("align");
    maxSize=nodeAttributeMap.get("maxSize");
    itemList = nodeAttributeMap.get("itemList"); 
    
    selectIndexType=nodeAttributeMap.get("selectIndexType"); 
    selectIndexData=nodeAttributeMap.get("selectIndexData");
  }

  public void setAttrId(String attrId) {
    this.attrId = attrId;
  }

  /**
   * The "id" attribute is written in the combined field.attr form and "dataId" holds only the
   * field part. Booleans are written as "true"/"false", so fromXML reads them back unchanged.
   */
  public void toXML(StringXMLElement retRoot) {
    retRoot.addAttribute("positionId", this.positionId);
    retRoot.addAttribute("dataId", this.dataFieldId);
    retRoot.addAttribute("id", createObjectId());
    retRoot.addAttribute("type", this.paramType);
    retRoot.addAttribute("dataType", this.dataType);
    retRoot.addAttribute("name", this.name);
    retRoot.addAttribute("canBeNull", Boolean.valueOf(this.canBeNull).toString());
    retRoot.addAttribute("visible", Boolean.valueOf(this.visible).toString());
    retRoot.addAttribute("size",this.size);
    retRoot.addAttribute("align",this.align);
    retRoot.addAttribute("maxSize",this.maxSize);
    retRoot.addAttribute("itemList",this.itemList);
    
    retRoot.addAttribute("selectIndexType",this.selectIndexType);
    retRoot.addAttribute("selectIndexData",this.selectIndexData);
  }

  @Override
  public Object clone() {
    BPMParam param = new BPMParam();
    param.dataFieldId = this.dataFieldId;
    param.paramType = this.paramType;
    param.canBeNull = this.canBeNull;
    param.visible = this.visible;
    param.attrId = this.attrId;  
    param.name = this.name;
    param.maxSize=this.maxSize;
    param.size=this.size;
    param.align=this.align;
    param.itemList = this.itemList;
    param.dataType = this.dataType;
    param.positionId = this.positionId;
    param.selectIndexType = this.selectIndexType;
    param.selectIndexData = this.selectIndexData;
    return param;
  }
  
  /**
   * 未指定attrId时创建数据字段对象，否则创建其扩展属性的对象.
   * @return Object
   */
  public Object createObject(DataField datafield) throws BPMException {
    // With no attrId the data field builds its own object. Otherwise the metadata of the named
    // extended attribute builds it.
    if(this.attrId == null) {
      return datafield.createObject();
    }
    else {
      DataTypeMeta meta = datafield.getAttrMetaData(this.attrId);
      return meta.createObject();
    }
    
  }
  
  /**
   * 如果指定了attrId则会返回一个<code>dataFieldId.attrId</code>的形式
   * @return
   *        String
   */
  public String createObjectId() {
    String attrSuffix = "";
    if(this.attrId != null) {
      attrSuffix = new StringBuilder(".").append(this.attrId).toString();
    }
    // String.valueOf turns a null dataFieldId into "null". For example, dataFieldId "order" with
    // attrId "amount" gives "order.amount", and with no attrId gives "order".
    return new StringBuilder(String.valueOf(this.dataFieldId)).append(attrSuffix).toString();
  }

  public boolean isVisible() {
    return this.visible;
  }
  public String getAlign() {
    return align;
  }

  public String getMaxSize() {
    return maxSize;
  }

  public String getSize() {
    return size;
  }

  public String getItemList() {
    return itemList;
  }

  public String getSelectIndexData() {
    return selectIndexData;
  }

  public String getSelectIndexType() {
    return selectIndexType;
  }

}
