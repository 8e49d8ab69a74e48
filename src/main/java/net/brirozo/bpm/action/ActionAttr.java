/*
 * Holds one attribute of an action: its name, description, expression template, type code, type
 * label and an initial-value expression; ActionManager reads the type and initial value when it
 * builds imports for static attributes.
 */
package net.brirozo.bpm.action;

public class ActionAttr {

    //字段名
    String name;

    //解释
    String desc;

    //作为表达式模板。
    String template;

    /**
     * One of ActionManager's ATTR_TYPE codes, such as method.
     */
    String type;

    String typeName;

    //作为静态方法和属性时，初始化该属性值所使用的创建方法表达式.
    String intiValue;

    public String getDesc() {
	return desc;
    }

    public String getIntiValue() {
	return intiValue;
    }

    public String getName() {
	return name;
    }

    public String getTemplate() {
	return template;
    }

    public String getType() {
	return type;
    }

    public void setDesc(String value) {
	desc = value;
    }

    public void setIntiValue(String value) {
	intiValue = value;
    }

    public void setName(String value) {
	name = value;
    }

    public void setTemplate(String value) {
	template = value;
    }

    public void setType(String value) {
	type = value;
    }

    public String getTypeName() {
	return typeName;
    }

    public void setTypeName(String value) {
	typeName = value;
    }
}
