/*
 * Describes one form field: its id, name, data type, layout hints, select options and display
 * mode, exposed only through getters. The type string, compared against the DATATYPE constants,
 * decides how fromString turns submitted text into a Date, Integer, Double or the text itself. The
 * fields are protected and the class has no setters, so values are assigned from outside this
 * code.
 */
package net.brirozo.bpm.engine.wapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;



public class FormData {

    protected String positionId;
    protected boolean visible = true;
    protected String id;
    protected String name;
    protected String type;
    protected String length;
    protected String size;
    protected String itemList;
    protected String align;
    protected String desc;
    protected String selectIndexType;
    protected String selectIndexData;

    public final static String DATATYPE_STRING = "Text";
    public final static String DATATYPE_LONGSTRING = "LongText";
    public final static String DATATYPE_DATE = "Date";
    public final static String DATATYPE_DATETIME = "DateTime";

    public final static String DATATYPE_NUMBER = "Number";
    public final static String DATATYPE_INT = "Int";
    public final static String DATATYPE_SINGLE_SELECT = "SingleSelect";
    public final static String DATATYPE_MULTI_SELECT = "MultiSelect";

    public final static String DATATYPE_FILE = "File";
    public final static String DATATYPE_CHART = "Chart";
    public final static String DATATYPE_IMAGE = "Image";

    public final static String DATATYPE_URL = "URL";
    public final static String DATATYPE_EMAIL = "Email";
    public final static String DATATYPE_HTML = "HTML";
    public final static String DATATYPE_CUSTOM = "Custom";

    /**
     * Holds one of the DISPLAY_TYPE values; if it is never assigned it stays 0, which is
     * DISPLAY_TYPE_REQUIRED.
     */
    protected int displayType;
    public final static int DISPLAY_TYPE_REQUIRED = 0;
    public final static int DISPLAY_TYPE_EDITABLE = 1;
    public final static int DISPLAY_TYPE_READONLY = 2;


protected List attrDataList;
protected boolean isArray;

/**
 * Public and not final, so reassigning it changes the pattern used by every later fromString call
 * that passes a null format.
 */
public static String DEFAULT_DATETIME_FORMAT="yyyy-MM-dd HH:mm";
public static String DEFAULT_DATE_FORMAT="yyyy-MM-dd";

    public FormData() {
    }






    /**
     * Always returns null here, because the class itself holds no value field.
     */
    public Object getDataValue(){

        return null;}

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }


    public List getAttrDataList() {
        return attrDataList;
    }

    public int getDisplayType() {
        return displayType;
    }

    /**
     * Picks a conversion by type. DateTime and Date parse with the given pattern or the matching
     * default, Int yields an Integer, Number yields a Double, and any other type returns the
     * string unchanged. Null or empty input returns null for every type, and a null type throws
     * NullPointerException. For example, Int with "42" gives 42, Number with "3.5" gives 3.5, and
     * Int with "4.2" throws NumberFormatException.
     */
    public Object fromString(String stringValue,String DateFormat)
     throws ParseException{
         if(type.equals(FormData.DATATYPE_DATETIME)){
             if(stringValue == null || stringValue.equals(""))
                 return null;
             if(DateFormat==null)
                 DateFormat=DEFAULT_DATETIME_FORMAT;
             // SimpleDateFormat keeps parse state, so a new formatter is built for each call
             // instead of being shared across threads.
             SimpleDateFormat myFormatter = new SimpleDateFormat(DateFormat);
             return myFormatter.parse(stringValue);
	 }
	 else if(type.equals(FormData.DATATYPE_DATE)){
             if(stringValue == null || stringValue.equals(""))
                 return null;
             if(DateFormat==null)
                 DateFormat=DEFAULT_DATE_FORMAT;
             SimpleDateFormat myFormatter = new SimpleDateFormat(DateFormat);
             return myFormatter.parse(stringValue);
	 }
	 else if(type.equals(FormData.DATATYPE_INT)){
	     if(stringValue == null || stringValue.equals("")){
	         return null;
	     }else{
	         return new Integer(stringValue);
	     }
	 }
         else if (type.equals(FormData.DATATYPE_NUMBER)) {
             if(stringValue == null || stringValue.equals("")){
                  return null;
             }else{
                  return new Double(stringValue);
             }
         }
	 else{
	     if(stringValue == null || stringValue.equals("")){
	         return null;
	     }else{
                return stringValue;
	     }
	 }
    }


    public String getLength() {
	  return length;
    }
    public String getSize() {
	  return size;
    }
    public String getPositionId() {
	  return positionId;
    }
    public boolean isVisible() {
	  return visible;
    }
	public boolean isArray() {
		return isArray;
	}

	/**
	 * Returns the same field as isArray(); the two accessor names read the one value.
	 */
	public boolean getIsArray() {
		return isArray;
	}
    public String getAlign() {
		return align;
	}
	public String getItemList() {
		// Null is mapped to an empty string, so callers can use the item text without a null
		// check.
		if(itemList==null)
			return "";
		return itemList;
	}
	public String getSelectIndexData() {
		return selectIndexData;
	}
	public String getSelectIndexType() {
		return selectIndexType;
	}

}
