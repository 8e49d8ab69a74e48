/*
 * Describes one parameter binding: a position, a data field with an optional attribute, a
 * direction, a nullability flag and a data type. getDataId joins the field and attribute into one
 * dotted path.
 */
package net.brirozo.bpm.engine.wapi;

public class Parameter {

   protected String positionId;
   protected String dataFieldId;
   protected String attrId;
   protected String paramType;
   protected boolean canBeNull;
   protected String dataType;



  public final static String DATATYPE_DATA = "data";
  public final static String DATATYPE_BUTTON = "button";


   /**
    * Direction values for paramType; the setter does not check them.
    */
   public final static String PARAM_TYPE_INPUT = "in";
   public final static String PARAM_TYPE_OUTPUT = "out";
   public final static String PARAM_TYPE_INOUT = "inout";
   public final static String PARAM_TYPE_RETURN = "return";

  public Parameter() {
  }



   /**
    * isCanBeNull and getCanBeNull return the same flag.
    */
   public boolean isCanBeNull() {
     return canBeNull;
   }
  public boolean getCanBeNull(){
        return canBeNull;
  }
  public String getDataFieldId() {
    return dataFieldId;
  }
  public String getParamType() {
    return paramType;
  }

  public void setCanBeNull(boolean canBeNull) {
    this.canBeNull = canBeNull;
  }
    public void setDataFieldId(String dataFieldId) {
      this.dataFieldId = dataFieldId;
    }
    public void setParamType(String paramType) {
      this.paramType = paramType;
    }
  public String getAttrId() {
      return attrId;
  }
  /**
   * A null or empty attrId returns dataFieldId unchanged, which may be null. Otherwise field
   * "order" with attr "total" gives "order.total", and a null field gives "null.total" through
   * String.valueOf.
   */
  public String getDataId() {
      if (attrId==null || attrId.equals(""))
         return dataFieldId;
     else
         return new StringBuilder(String.valueOf(dataFieldId)).append(".").append(attrId).toString();

  }
  public String getPositionId() {
      return positionId;
  }

  public String getDataType() {
      return dataType;
  }




}
