/*
 * Keeps one process-wide registry of data types keyed by type id, in registration order. The
 * constructor registers fourteen built-in types plus a Custom entry, and updateTypeMeta adds or
 * replaces user-defined types. From a type id the manager creates the matching DataField subclass
 * and instantiates implementation classes. For a custom type it generates Java source for the data
 * class and a Hibernate 2 mapping. Both generators apply the same key rules: a type with no
 * primary key gets a long id in both, and a composite key becomes equals/hashCode in the class and
 * a composite-id in the mapping.
 */
package net.brirozo.bpm.definition.dataobject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据类型管理：登记内置的数据类型和自定义类型，按类型创建数据字段，
 * 并为自定义类型生成Java数据类的源码和Hibernate 2的映射文件.
 */
public class DataTypeManager {
    private static final Log log = LogFactory.getLog(DataTypeManager.class);

    /**
     * Created on first getManager call and then shared by all callers.
     */
    private static DataTypeManager manager;

    /** 类型id -> DataTypeMeta，按登记顺序 */
    private final Map typeMetas = new LinkedHashMap();

    /** 自定义类型的元类型 */
    public static final String METATYPE_CUSTOM = "Custom";

    /**
     * Built-in types are therefore present before any caller can look up a type.
     */
    private DataTypeManager() {
        init();
    }

    /**
     * Static and synchronized, so concurrent first calls still produce a single instance.
     */
    public static synchronized DataTypeManager getManager() {
        if (manager == null)
            manager = new DataTypeManager();
        return manager;
    }

    /**
     * 登记内置的数据类型；已登记的自定义类型保留.
     */
    public synchronized void init() {
        // Running init again puts fresh built-in metas under the same ids. This replaces any
        // changes made to those entries but keeps other entries and their order.
        addBasicType("Text", "文本", "java.lang.String");
        addBasicType("LongText", "多行文本", "java.lang.String");
        addBasicType("Date", "日期", "java.util.Date");
        addBasicType("DateTime", "日期时间", "java.util.Date");
        addBasicType("Number", "数字", "double");
        addBasicType("Int", "整数", "int");
        addBasicType("SingleSelect", "单选", "net.brirozo.bpm.data.api.SelectListData");
        addBasicType("MultiSelect", "多选", "net.brirozo.bpm.data.api.MultiSelectData");
        addBasicType("File", "文件", "net.brirozo.bpm.data.api.FileData");
        addBasicType("Chart", "图表", "net.brirozo.bpm.data.api.ChartData");
        addBasicType("Image", "图片", "net.brirozo.bpm.data.api.FileData");
        addBasicType("URL", "链接", "net.brirozo.bpm.data.api.URLData");
        addBasicType("Email", "电子邮件", "java.lang.String");
        addBasicType("HTML", "HTML文本", "java.lang.String");

        // The Custom entry is the meta type for user-defined types: it is not basic and has no
        // implementation class.
        DataTypeMeta custom = new DataTypeMeta();
        custom.setTypeId(METATYPE_CUSTOM);
        custom.setTypeName("自定义");
        custom.setDesc("自定义");
        custom.setMetaType(METATYPE_CUSTOM);
        custom.setBasicType(false);
        custom.setIsImplClass(false);
        custom.setImplClass(null);
        typeMetas.put(custom.getTypeId(), custom);
    }

    private void addBasicType(String typeId, String typeName, String implClass) {
        DataTypeMeta meta = new DataTypeMeta();
        meta.setTypeId(typeId);
        meta.setTypeName(typeName);
        meta.setDesc(typeName);
        // For built-ins the meta type equals the type id, which is what DataFieldFactory
        // dispatches on.
        meta.setMetaType(typeId);
        meta.setBasicType(true);
        meta.setIsImplClass(true);
        meta.setImplClass(implClass);
        meta.setLength(null);
        // Types implemented by a class from the data.api package cannot be primary keys. For
        // example, Text (java.lang.String) can be a key, but File (FileData) cannot.
        meta.setCanBePK(!implClass.startsWith("net.brirozo.bpm.data.api."));
        typeMetas.put(typeId, meta);
    }

    /**
     * 按类型创建数据字段.
     * 
     * @param typeId
     *            类型id
     * @return 设置了类型的数据字段，类型不存在时为null
     */
    public DataField DataFieldFactory(String typeId) {
        DataTypeMeta meta = getDataTypeMeta(typeId);
        if (meta == null)
            return null;
        String metaType = meta.getMetaType();
        // A user type may leave metaType null. A basic one then dispatches on its own id, and any
        // other on Custom.
        if (metaType == null)
            metaType = meta.isBasicType() ? meta.getTypeId() : METATYPE_CUSTOM;
        DataField field;
        // Chart and URL have no branch of their own; like Custom and any unknown meta type, they
        // fall through to CustomDataField.
        if (metaType.equals("Text") || metaType.equals("LongText") || metaType.equals("Email")
                || metaType.equals("HTML"))
            field = new TextDataField();
        else if (metaType.equals("Date") || metaType.equals("DateTime"))
            field = new DateDataField();
        else if (metaType.equals("Number"))
            field = new NumberDataField();
        else if (metaType.equals("Int"))
            field = new IntDataField();
        else if (metaType.equals("SingleSelect") || metaType.equals("MultiSelect"))
            field = new SelectDataField();
        else if (metaType.equals("File") || metaType.equals("Image"))
            field = new FileDataField();
        else
            field = new CustomDataField();
        // The field receives the registered meta object itself, so later changes to that type
        // through updateTypeMeta replace the registry entry but not this reference.
        field.setMetadata(meta);
        return field;
    }

    public synchronized DataTypeMeta getDataTypeMeta(String typeId) {
        if (typeId == null)
            return null;
        return (DataTypeMeta) typeMetas.get(typeId);
    }

    /**
     * 创建实现类的对象（自定义类型生成的数据类可以在DataClassLoader的路径下）.
     * 
     * @param implClass
     *            类名
     * @return 新对象
     * @throws BPMException
     *             INVALID_CLASS，类不存在或不能创建
     */
    public Object createObject(String implClass) throws BPMException {
        // A null class name yields null instead of an exception.
        if (implClass == null)
            return null;
        try {
            // Class.newInstance needs an accessible no-argument constructor. All three failures
            // are reported alike as INVALID_CLASS with the class name.
            return loadClass(implClass).newInstance();
        } catch (ClassNotFoundException e) {
            throw new BPMException("INVALID_CLASS", implClass);
        } catch (InstantiationException e) {
            throw new BPMException("INVALID_CLASS", implClass);
        } catch (IllegalAccessException e) {
            throw new BPMException("INVALID_CLASS", implClass);
        }
    }

    private Class loadClass(String className) throws ClassNotFoundException {
        try {
            // The context class loader is tried first; if the thread has none, the loader of this
            // class is used.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null)
                loader = DataTypeManager.class.getClassLoader();
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            // A second lookup through a new DataClassLoader is tried only when DataClassLoader has
            // a URL; otherwise the original exception propagates.
            if (DataClassLoader.getUrl() == null)
                throw e;
            return Class.forName(className, true, new DataClassLoader());
        }
    }

    /**
     * 属性名对应的set方法名.
     * 
     * @param attrName
     *            属性名
     * @return set方法名，如 name -> setName
     */
    public static String getSetName(String attrName) {
        return "set" + capitalize(attrName);
    }

    /**
     * 属性名对应的get方法名.
     */
    public static String getGetName(String attrName) {
        return "get" + capitalize(attrName);
    }

    /**
     * Null or empty names give "", so getSetName(null) returns "set". Only the first character
     * changes: orderNo becomes OrderNo.
     */
    private static String capitalize(String name) {
        if (name == null || name.length() == 0)
            return "";
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * 更新（或新增）一个类型：以新的类型替换oldTypeId的类型，并更新其它类型中用到它的属性.
     * 
     * @param oldTypeId
     *            原来的类型id，新增时为null或不存在的id
     * @param meta
     *            更新之后的类型
     */
    public synchronized void updateTypeMeta(String oldTypeId, DataTypeMeta meta) {
        // A null meta, or one without an id, is ignored.
        if (meta == null || meta.getTypeId() == null)
            return;
        // When the id changes, the old entry is removed so the type is not registered twice, and
        // the renamed type moves to the end of the order. An unchanged id is simply replaced in
        // place.
        if (oldTypeId != null && typeMetas.containsKey(oldTypeId) && !oldTypeId.equals(meta.getTypeId())) {
            typeMetas.remove(oldTypeId);
        }
        typeMetas.put(meta.getTypeId(), meta);
        // A brand-new type cannot yet be referenced by other types, so nothing else is updated.
        if (oldTypeId == null)
            return;
        // Every other registered type is given oldTypeId and the new meta so its attributes can
        // follow the change; meta itself is skipped.
        Iterator iter = typeMetas.values().iterator();
        while (iter.hasNext()) {
            DataTypeMeta other = (DataTypeMeta) iter.next();
            if (other != meta)
                other.UpdateAttribMeta(oldTypeId, meta);
        }
    }

    private DataTypeMeta getExistMeta(String typeId) throws BPMException {
        DataTypeMeta meta = getDataTypeMeta(typeId);
        if (meta == null)
            throw new BPMException("DATATYPE_NOT_EXITE", typeId);
        return meta;
    }

    private static String getImplClass(DataTypeMeta meta) {
        String implClass = meta.getImplClass();
        // Without an explicit class, the name is DataTypeMeta.PACKAG_NAME followed by the type id.
        if (implClass == null || implClass.equals(""))
            implClass = DataTypeMeta.PACKAG_NAME + meta.getTypeId();
        return implClass;
    }

    /**
     * 类型的属性列表，去掉已删除（null）的属性.
     */
    private static List getAttributes(DataTypeMeta meta) {
        // Builds a new list, so callers never see null slots and the meta's own list is left
        // unchanged.
        List list = new ArrayList();
        if (meta.getAttributes() == null)
            return list;
        for (int i = 0; i < meta.getAttributes().size(); i++) {
            Object attr = meta.getAttributes().get(i);
            if (attr != null)
                list.add(attr);
        }
        return list;
    }

    /**
     * 主键属性名列表（类型的PK，逗号分隔）.
     */
    private static List getPKList(DataTypeMeta meta) {
        List list = new ArrayList();
        String pk = meta.getPK();
        if (pk == null)
            return list;
        // Splits on commas, trims, and drops blanks: " a, ,b" gives [a, b]. One name means a
        // single key, two or more a composite key.
        String[] names = pk.split(",");
        for (int i = 0; i < names.length; i++) {
            if (!names[i].trim().equals(""))
                list.add(names[i].trim());
        }
        return list;
    }

    /**
     * 属性在Java源码中的类型名.
     */
    private static String getJavaType(DataTypeMeta attr) {
        String implClass = getImplClass(attr);
        // java.lang. is stripped only for classes directly in that package. java.lang.String
        // becomes String, because its last dot is at index 9, the length of "java.lang".
        // java.lang.reflect.Method stays qualified, and primitive names such as int pass through
        // unchanged.
        if (implClass.startsWith("java.lang.") && implClass.lastIndexOf('.') == "java.lang".length())
            return implClass.substring("java.lang.".length());
        return implClass;
    }

    /**
     * 生成自定义类型的Java数据类源码：每个属性一个私有字段及其get、set方法；
     * 没有主键属性时加一个long型的id作为记录标识；复合主键时按主键属性实现equals和hashCode.
     * 
     * @param typeId
     *            类型id
     * @return Java源码
     * @throws BPMException
     *             DATATYPE_NOT_EXITE
     */
    public String createJavaClass(String typeId) throws BPMException {
        DataTypeMeta meta = getExistMeta(typeId);
        String implClass = getImplClass(meta);
        // With no dot, dot is -1, so packageName stays null and the whole name is used as the
        // class name.
        int dot = implClass.lastIndexOf('.');
        String packageName = dot > 0 ? implClass.substring(0, dot) : null;
        String className = implClass.substring(dot + 1);
        List attributes = getAttributes(meta);
        List pkList = getPKList(meta);

        StringBuffer buffer = new StringBuffer();
        if (packageName != null)
            buffer.append("package ").append(packageName).append(";\n\n");
        buffer.append("/**\n * ").append(meta.getTypeName() == null ? meta.getTypeId() : meta.getTypeName());
        if (meta.getDesc() != null && !meta.getDesc().equals(""))
            buffer.append(": ").append(meta.getDesc());
        buffer.append("\n */\n");
        buffer.append("public class ").append(className)
                .append(" implements java.io.Serializable, net.brirozo.bpm.data.api.CutomData {\n");
        buffer.append("    private static final long serialVersionUID = 1L;\n\n");

        // The synthetic id matches the id element that createTableMapping writes for a type
        // without a key.
        if (pkList.isEmpty())
            appendProperty(buffer, "id", "long", "记录标识");
        for (int i = 0; i < attributes.size(); i++) {
            DataTypeMeta attr = (DataTypeMeta) attributes.get(i);
            // The attribute's type name serves as the property name, and its resolved class as the
            // Java type.
            appendProperty(buffer, attr.getTypeName(), getJavaType(attr), attr.getDesc());
        }

        // Equality is generated only for composite keys; a single key or the synthetic id gets no
        // equals or hashCode.
        if (pkList.size() > 1) {
            buffer.append("    public boolean equals(Object object) {\n");
            buffer.append("        if (this == object) return true;\n");
            buffer.append("        if (!(object instanceof ").append(className).append(")) return false;\n");
            buffer.append("        ").append(className).append(" other = (").append(className).append(") object;\n");
            for (int i = 0; i < pkList.size(); i++) {
                String name = (String) pkList.get(i);
                buffer.append("        if (!equal(this.").append(name).append(", other.").append(name)
                        .append(")) return false;\n");
            }
            buffer.append("        return true;\n    }\n\n");
            // The hash starts at 17 and multiplies by 31 per key field. The generated hash and
            // equal helpers treat null fields as 0 and as equal to null.
            buffer.append("    public int hashCode() {\n        int hash = 17;\n");
            for (int i = 0; i < pkList.size(); i++) {
                String name = (String) pkList.get(i);
                buffer.append("        hash = hash * 31 + hash(this.").append(name).append(");\n");
            }
            buffer.append("        return hash;\n    }\n\n");
            buffer.append("    private static boolean equal(Object a, Object b) {\n");
            buffer.append("        return a == null ? b == null : a.equals(b);\n    }\n\n");
            buffer.append("    private static int hash(Object a) {\n");
            buffer.append("        return a == null ? 0 : a.hashCode();\n    }\n");
        }
        buffer.append("}\n");
        return buffer.toString();
    }

    /**
     * Writes an optional Javadoc line, the private field, a getter and a setter. For example, name
     * total with type double gives getTotal() and setTotal(double value).
     */
    private static void appendProperty(StringBuffer buffer, String name, String type, String desc) {
        if (desc != null && !desc.equals(""))
            buffer.append("    /** ").append(desc).append(" */\n");
        buffer.append("    private ").append(type).append(" ").append(name).append(";\n\n");
        buffer.append("    public ").append(type).append(" ").append(getGetName(name)).append("() {\n");
        buffer.append("        return this.").append(name).append(";\n    }\n\n");
        buffer.append("    public void ").append(getSetName(name)).append("(").append(type).append(" value) {\n");
        buffer.append("        this.").append(name).append(" = value;\n    }\n\n");
    }

    /**
     * 属性的Hibernate类型.
     */
    private static String getHibernateType(DataTypeMeta attr) {
        String typeId = attr.getTypeId();
        String implClass = getImplClass(attr);
        // The first match wins. int and double map by class. The Date type id gives date before
        // the java.util.Date check could give timestamp. LongText and HTML give text although
        // their class is String. Other Strings give string, and everything else gives
        // serializable.
        if ("int".equals(implClass))
            return "int";
        if ("double".equals(implClass))
            return "double";
        if ("Date".equals(typeId))
            return "date";
        if ("DateTime".equals(typeId) || "java.util.Date".equals(implClass))
            return "timestamp";
        if ("LongText".equals(typeId) || "HTML".equals(typeId))
            return "text";
        if ("java.lang.String".equals(implClass))
            return "string";
        return "serializable";
    }

    private static String getColumnName(DataTypeMeta attr) {
        String column = attr.getColumnName();
        // The column name defaults to the attribute name.
        if (column == null || column.equals(""))
            column = attr.getTypeName();
        return column;
    }

    /**
     * 生成自定义类型的Hibernate 2映射文件（与createJavaClass生成的类对应）.
     * 
     * @param typeId
     *            类型id
     * @return 映射文件的XML
     * @throws BPMException
     *             DATATYPE_NOT_EXITE；DATATYPE_NOT_DATABASE，类型不保存在数据库中
     */
    public String createTableMapping(String typeId) throws BPMException {
        DataTypeMeta meta = getExistMeta(typeId);
        // Only types flagged as stored in the database get a mapping.
        if (!meta.getIsDatabase())
            throw new BPMException("DATATYPE_NOT_DATABASE", typeId);
        String tableName = meta.getTableName();
        // The table name defaults to the type id.
        if (tableName == null || tableName.equals(""))
            tableName = meta.getTypeId();
        List attributes = getAttributes(meta);
        List pkList = getPKList(meta);

        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buffer.append("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 2.0//EN\"\n");
        buffer.append("    \"http://hibernate.sourceforge.net/hibernate-mapping-2.0.dtd\">\n");
        buffer.append("<hibernate-mapping>\n");
        buffer.append("    <class name=\"").append(xml(getImplClass(meta))).append("\" table=\"")
                .append(xml(tableName)).append("\">\n");
        // Three key layouts: no key gives a synthetic long id, one key gives an id on that
        // attribute, and several keys give a composite-id.
        if (pkList.isEmpty()) {
            buffer.append("        <id name=\"id\" column=\"id\" type=\"long\">\n");
            // The generator class comes from the type; xml turns a null value into an empty
            // attribute value.
            buffer.append("            <generator class=\"").append(xml(meta.getPKGenerator())).append("\"/>\n");
            buffer.append("        </id>\n");
        } else if (pkList.size() == 1) {
            DataTypeMeta attr = getAttrMeta(meta, (String) pkList.get(0));
            buffer.append("        <id name=\"").append(xml(attr.getTypeName())).append("\" column=\"")
                    .append(xml(getColumnName(attr))).append("\" type=\"").append(getHibernateType(attr)).append("\"");
            appendLength(buffer, attr);
            buffer.append(">\n");
            buffer.append("            <generator class=\"").append(xml(meta.getPKGenerator())).append("\"/>\n");
            buffer.append("        </id>\n");
        } else {
            // Composite keys are written as key-property elements and get no generator element.
            buffer.append("        <composite-id>\n");
            for (int i = 0; i < pkList.size(); i++) {
                DataTypeMeta attr = getAttrMeta(meta, (String) pkList.get(i));
                buffer.append("            <key-property name=\"").append(xml(attr.getTypeName()))
                        .append("\" column=\"").append(xml(getColumnName(attr))).append("\" type=\"")
                        .append(getHibernateType(attr)).append("\"");
                appendLength(buffer, attr);
                buffer.append("/>\n");
            }
            buffer.append("        </composite-id>\n");
        }
        for (int i = 0; i < attributes.size(); i++) {
            DataTypeMeta attr = (DataTypeMeta) attributes.get(i);
            // Key attributes already appear in the id element, so they are left out here. Matching
            // compares attribute names with the trimmed PK names.
            if (pkList.contains(attr.getTypeName()))
                continue;
            buffer.append("        <property name=\"").append(xml(attr.getTypeName())).append("\" column=\"")
                    .append(xml(getColumnName(attr))).append("\" type=\"").append(getHibernateType(attr))
                    .append("\"");
            appendLength(buffer, attr);
            buffer.append("/>\n");
        }
        buffer.append("    </class>\n");
        buffer.append("</hibernate-mapping>\n");
        return buffer.toString();
    }

    /**
     * A PK name that matches no attribute fails here with DATA_FORMAT_ERROR, naming the key and
     * the type.
     */
    private static DataTypeMeta getAttrMeta(DataTypeMeta meta, String attrName) throws BPMException {
        DataTypeMeta attr = meta.getAttribute(attrName);
        if (attr == null)
            throw new BPMException("DATA_FORMAT_ERROR", "PK " + attrName + " / " + meta.getTypeId());
        return attr;
    }

    private static void appendLength(StringBuffer buffer, DataTypeMeta attr) {
        String type = getHibernateType(attr);
        String length = attr.getLength();
        // A length is written only for string columns, so text, numeric and date columns never get
        // one.
        if (type.equals("string") && length != null && !length.equals(""))
            buffer.append(" length=\"").append(xml(length)).append("\"");
    }

    /**
     * Escapes the four characters that could break a double-quoted attribute value or the element
     * structure. Null becomes "", and a&b becomes a&amp;b.
     */
    private static String xml(String value) {
        if (value == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '&':
                buffer.append("&amp;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            default:
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }
}
