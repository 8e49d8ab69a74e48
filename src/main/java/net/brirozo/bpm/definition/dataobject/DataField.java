/*
 * Abstract base for a typed data field of a definition: an id, name and description, string-valued
 * length and size, an array flag and a DataTypeMeta describing its type. fromXML restores the
 * identity, size, length and array flag from attributes but not the type, so setMetadata has to
 * supply it. toXML, getTypeClass, getTypeId, isBasicType, getAttrMetaData and non-array
 * createObject all read metadata and need it set. Subclasses provide clone and may replace
 * setValue.
 */
package net.brirozo.bpm.definition.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public abstract class DataField implements Serializable {
    protected String id;

    protected String name;

    protected String desc;

    protected String length;

    protected String size;

    protected DataTypeMeta metadata;

    protected boolean array;

    public DataField(String id, String name) {
        this.id = id;
        this.name = name;
        desc = "";
    }

    /**
     * Copies only id, name and desc; metadata, length, size and the array flag keep their defaults
     * of null and false.
     */
    public DataField(DataField field) {
        this.id = field.id;
        this.name = field.name;
        this.desc = field.desc;
    }

    public abstract Object clone();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Delegates to metadata, which must be set.
     */
    public String getTypeClass() {
        return metadata.getImplClass();
    }

    public String getTypeId() {
        return metadata.getTypeId();
    }

    public boolean isBasicType() {
        return metadata.isBasicType();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The type attribute written by toXML is not read here; metadata is set separately.
     */
    public void fromXML(Element node) {
        Map nodeAttributeMap = Utils.getNodeAttributes(node);

        id = (String) nodeAttributeMap.get("id");
        name = (String) nodeAttributeMap.get("name");
        desc = (String) nodeAttributeMap.get("desc");
        length = (String) nodeAttributeMap.get("length");
        size = (String) nodeAttributeMap.get("size");
        String arrayValue = (String) nodeAttributeMap.get("array");
        // Only null, empty or "false" in any letter case give false; any other text, such as "no"
        // or "0", gives true.
        if (arrayValue == null || arrayValue.equals("")
                || arrayValue.equalsIgnoreCase("false")) {
            array = false;
        } else {
            array = true;
        }
    }

    /**
     * Writes the type id and basicType from metadata, so metadata must be set; absent length or
     * size are passed on as they are.
     */
    public void toXML(StringXMLElement retRoot) {
        retRoot.addAttribute("id", id);
        retRoot.addAttribute("name", name);
        retRoot.addAttribute("type", this.getTypeId());
        retRoot.addAttribute("desc", desc);
        retRoot.addAttribute("size", size);
        retRoot.addAttribute("length", length);
        retRoot.addAttribute("array", Boolean.toString(array));
        if (metadata.isBasicType())
            retRoot.addAttribute("basicType", "true");
        else
            retRoot.addAttribute("basicType", "false");
    }

    /**
     * An array field yields an empty ArrayList whatever the element type; otherwise metadata
     * builds the object and may throw BPMException.
     */
    public Object createObject() throws BPMException {

        if (array)
            return new ArrayList();
        else
            return metadata.createObject();
    }

    public DataTypeMeta getMetadata() {
        return metadata;
    }

    public void setMetadata(DataTypeMeta meta) {
        this.metadata = meta;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public DataTypeMeta getAttrMetaData(String attrId) {
        return metadata.getAttribute(attrId);
    }

    /**
     * Default ignores oldObject and returns the new input unchanged.
     */
    public Object setValue(Object oldObject, Object inputObject)
    {
        return inputObject;
    }

    public String getLength()
    {
        return length;
    }

    public String getSize()
    {
        return size;
    }

    public void setLength(String length)
    {
        this.length = length;
    }

    public void setSize(String size)
    {
        this.size = size;
    }
}
