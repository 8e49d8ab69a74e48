/*
 * Describes one message data field by id, name, type name and an array flag; isArray and
 * getIsArray both return that flag.
 */
package net.brirozo.bpm.engine.message;

public class MessageDataMeta {
	String id;
	String name;
	String type;
	boolean isArray;
	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public void setId(String value) {
		id = value;
	}
	public void setType(String value) {
		type = value;
	}
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}
	public boolean isArray() {
		return isArray;
	}
	public boolean getIsArray() {
		return isArray;
	}
	public void setArray(boolean value) {
		isArray = value;
	}	
}
