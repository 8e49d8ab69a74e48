/*
 * Models a time-triggered activity. getStartMode returns STARTMODE_TIME. The timer is described by
 * a type (relative, absolute or variable), a day/hour/minute amount and a variable name, all read
 * from and written to XML attributes. Missing or empty attributes fall back to relative type, 0
 * days, 0 hours and 1 minute. A reflective Method and its name can be stored for variable timers;
 * the Method field is transient.
 */
package net.brirozo.bpm.definition;

import java.lang.reflect.Method;
import java.util.Map;

import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class BPMTimeActivity extends BPMActivity {
  /**
   * These initial values match the fallbacks fromXML applies, so a fresh node and one read from
   * attribute-less XML hold the same timer.
   */
  private int timetype = TIMETYPE_RELAT;
  private long day = 0;
  private int hour = 0;
  private int minute = 1;
  private String time_var;
  /**
   * Transient, so it is not serialized; timerVarMethodName holds its name.
   */
  private transient Method timerVarMethod;
  private String timerVarMethodName;

  static final long serialVersionUID = 1L;

  public static final int TIMETYPE_RELAT = 1;
  public static final int TIMETYPE_ABSOL = 2;
  public static final int TIMETYPE_VAR = 3;
  public BPMTimeActivity(String id,String name){
	super(id,name);
  }
  public int getBPMObjectType(){
	return ObjectName.BPMTimeActivity;
  }

  public int getStartMode(){
	return STARTMODE_TIME;
  }
  public void fromXML(Element node){
	super.fromXML(node);
	Map<String,String> nodeAttributeMap=Utils.getNodeAttributes(node);
	time_var=nodeAttributeMap.get("time_var");
	String attrValue=nodeAttributeMap.get("timetype");
	// Non-numeric values in timetype, day, hour or minute make valueOf throw
	// NumberFormatException.
	if((attrValue!=null)&&(!attrValue.equals("")))
		timetype=Integer.valueOf(attrValue).intValue();
	else
		timetype = TIMETYPE_RELAT;
	attrValue=nodeAttributeMap.get("day");
	if((attrValue!=null)&&(!attrValue.equals("")))
		day=Long.valueOf(attrValue).longValue();
	else
	  day = 0;

	attrValue=nodeAttributeMap.get("hour");
	if((attrValue!=null)&&(!attrValue.equals("")))
		hour=Integer.valueOf(attrValue).intValue();
	else
	  hour=0;

	attrValue=nodeAttributeMap.get("minute");
	// An empty minute gives 1, so the default amount is 0 days, 0 hours and 1 minute.
	if((attrValue!=null)&&(!attrValue.equals("")))
		minute=Integer.valueOf(attrValue).intValue();
	else
	  minute = 1;
  }

  public void toXML(StringXMLElement retRoot){
	super.toXML(retRoot);
	retRoot.addAttribute("time_var",time_var);
	retRoot.addAttribute("timetype",Integer.toString(timetype));
	retRoot.addAttribute("hour",Integer.toString(hour));
	retRoot.addAttribute("day",Long.toString(day));
	retRoot.addAttribute("minute",Integer.toString(minute));
  }
  public long getDay(){
	return day;
  }
  public int getHour(){
	return hour;
  }
  public int getMinute(){
	return minute;
  }
  public int getTimeType(){
	return timetype;
  }
  /**
   * Takes an int, which is widened into the long day field.
   */
  public void setDay(int value){
	this.day=value;
  }
  public void setHour(int value){
	this.hour=value;
  }
  public void setMinute(int value){
	this.minute=value;
  }
  public void setTimeType(int value){
	this.timetype=value;
  }
  public String getTime_var(){
	  return this.time_var;
  }
  public Method getTimerVarMethod(){
	  return this.timerVarMethod;
  }
  public void setTimerVarMethod(Method method){
	  this.timerVarMethod = method;
  }
  public String getTimerVarMethodName(){
	  return this.timerVarMethodName;
  }
  public void setTimerVarMethodName(String name){
	  this.timerVarMethodName = name;
  }
}
