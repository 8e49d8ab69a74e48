/*
 * Holds one message binding of a definition: a message id, a condition string and a handler string
 * named handly. fromXML and toXML read and write these three strings as same-named attributes. The
 * condition and handler Method objects and their names are set separately and never go to XML. The
 * Method fields are transient, so after Java deserialization they are null and have to be set
 * again from the kept names.
 */
package net.brirozo.bpm.definition;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class MessageNode implements Serializable {
    public static final long serialVersionUID = 1L;
    private String     messageId;

    private String     condition;

    private String     handly;

    /**
     * Transient: dropped by serialization, unlike conditionMethodName.
     */
    private transient Method conditionMethod;

    private String     conditionMethodName;

    private transient Method handlyMethod;

    private String     handlyMethodName;

    /**
     * Reads only the three string attributes, leaving the method fields as they were.
     */
    public void fromXML(Element node) {
        Map nodeAttributeMap = Utils.getNodeAttributes(node);

        messageId = (String) nodeAttributeMap.get("messageId");
        condition = (String) nodeAttributeMap.get("condition");
        handly = (String) nodeAttributeMap.get("handly");
    }

    /**
     * Writes the same three attributes fromXML reads, so a node survives a round trip.
     */
    public void toXML(StringXMLElement retRoot) {
        retRoot.addAttribute("messageId", messageId);
        retRoot.addAttribute("condition", condition);
        retRoot.addAttribute("handly", handly);
    }
    
    public String getCondition() {
        return condition;
    }
    
    public String getHandly() {
        return handly;
    }
    
    public String getMessageId() {
        return messageId;
    }
    
    public void setCondition(String condition) {
        this.condition = condition;
    }
    
    public void setHandly(String handly) {
        this.handly = handly;
    }
    
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
    public Method getConditionMethod() {
        return conditionMethod;
    }
    
    public String getConditionMethodName() {
        return conditionMethodName;
    }
    
    public Method getHandlyMethod() {
        return handlyMethod;
    }
    
    public String getHandlyMethodName() {
        return handlyMethodName;
    }
    
    public void setConditionMethod(Method method) {
        this.conditionMethod = method;
    }
    
    public void setConditionMethodName(String conditionMethodName) {
        this.conditionMethodName = conditionMethodName;
    }
    
    public void setHandlyMethod(Method method) {
        this.handlyMethod = method;
    }
    
    public void setHandlyMethodName(String handlyMethodName) {
        this.handlyMethodName = handlyMethodName;
    }
}
