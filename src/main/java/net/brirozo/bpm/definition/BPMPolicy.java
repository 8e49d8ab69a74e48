/*
 * Holds one policy: a block of Java action code bound to an event id, plus an error-output flag
 * and method data cached for running it. fromXML restores the action from the element text, and
 * toXML writes it back as formatted CDATA. A policy with no action is left out of the XML.
 * actionMethod is transient, so it is lost on serialisation and must be set again.
 */
package net.brirozo.bpm.definition;

import java.lang.reflect.Method;
import java.util.Map;

import net.brirozo.bpm.codeformat.JavaCodeFormat;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

/**
 * 策略类.
 */
public class BPMPolicy extends BPMObject{
  /**
   * serialVersionUID.
   */
  static final long serialVersionUID = 1L;
  private int eventId;
  private String action;
  private String actionMethodName;
  private transient Method actionMethod;
  /**
   * Not read or written by fromXML or toXML, so it is kept only in memory.
   */
  private boolean isSynchro; //是否为同步方法
  
  /**
   * New objects start with true, but fromXML sets false when the attribute is missing.
   */
  private boolean isErrorOut=true;

  public BPMPolicy(String id, String name) {
    super(id, name);
  }
  
  public void toXML(StringXMLElement root) {
    //没有action的策略不输出
    if ((action == null) || (action.equals(""))) {
      return;
    }
    StringXMLElement retRoot = root.addElement("action");
    super.toXML(retRoot);
    retRoot.addAttribute("eventId", String.valueOf(this.eventId));
    retRoot.addAttribute("isErrorOut", String.valueOf(this.isErrorOut));
    String formatted = action;
    try{
      // If formatting throws, the untrimmed raw action is printed and written unchanged.
      formatted = JavaCodeFormat.formatMethod(action.trim());
    }catch(BPMException e){
      System.out.println(action);
    }catch(Exception e){
      System.out.println(action);
    }
    retRoot.addCDATA(formatted);
  }

  public void fromXML(Element node) {
    super.fromXML(node);
    Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node);
    // BPMProcess.fromXML(String)把换行等写成了字符引用，CDATA中不会被解析，这里还原
    this.action = node.getText().replace("&#x0A;", "\n").replace("&#x0D;", "\r").replace("&#x09;", "\t");
    // The eventId attribute is required. A missing or non-numeric value makes Integer.parseInt
    // throw NumberFormatException.
    this.eventId = Integer.parseInt(nodeAttributeMap.get("eventId"));
    //isErrorOut缺省或为false时为false
    String errorOutValue = nodeAttributeMap.get("isErrorOut");
    if (errorOutValue != null && !errorOutValue.equals("") && !errorOutValue.equalsIgnoreCase("false")) {
      this.isErrorOut = true;
    } else {
      this.isErrorOut = false;
    }
  }

  public int getBPMObjectType() {
    return ObjectName.BPMPolicy;
  }

  public boolean isSynchro() {
    return isSynchro;
  }

  public void setSynchro(boolean synchro) {
    isSynchro = synchro;
  }

  public String getAction() {
    return action;
  }

  public int getEventId() {
    return eventId;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public void setEventId(int eventId) {
    this.eventId = eventId;
  }

  public boolean isErrorOut() {
    return isErrorOut;
  }

  public void setErrorOut(boolean errorOut) {
    this.isErrorOut = errorOut;
  }

  public Method getActionMethod() {
    return actionMethod;
  }

  public String getActionMethodName() {
    return actionMethodName;
  }

  public void setActionMethod(Method method) {
    actionMethod = method;
  }

  public void setActionMethodName(String actionMethodName) {
    this.actionMethodName = actionMethodName;
  }

}
