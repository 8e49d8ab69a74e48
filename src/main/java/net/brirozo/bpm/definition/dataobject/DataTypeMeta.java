/*
 * Describes a data type as a tree of metas. Each node holds its own settings, such as the
 * implementation class, table and column, length and key flags, and a list of child metas that act
 * as its named attributes. createObject walks this tree: it builds an instance for the node, then
 * fills each attribute by calling a reflective setter with an object built recursively from the
 * child. clone copies the whole tree. UpdateAttribMeta and RemoveAttribMeta push a type change or
 * deletion down through every nested level, matching children by typeId. RemoveAttrib,
 * getAttribute and createAttr work only on direct children, matching by typeName.
 */
package net.brirozo.bpm.definition.dataobject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.database.DataUtil;
import net.brirozo.bpm.engine.exception.BPMException;

public class DataTypeMeta implements Serializable {
    String typeId;
    String typeName;
    String desc;
    String implClass;
    boolean isImplClass;
    /**
     * Being transient, this field is not written during serialization, so a deserialized meta has
     * a null daoClass until setDaoClass runs; setImplClass also clears it.
     */
    transient private Class daoClass; //DAO对象的类
    String wrapClass; //由当前类型创建Item对象时，使用的包装类
    boolean isBasicType;
    String metaType; //元类型，对应DataTypeMeta相应的子类。
    /**
     * Entries may be null where RemoveAttribMeta cleared them, so every loop in this class skips
     * null children.
     */
    List attributes = new ArrayList(); //属性列表，实际是位DataTypeMeta类型的List。
    public static final String PACKAG_NAME = "net.brirozo.bpm.data.dataobject.";
    //is stored in the database ;
    boolean isDatabase;
    String database;
    String PK; //复合的PK属性，用“，”隔开
    boolean canBePK; //能否被选为主键
    String tableName;
    int tableCount; //物理表的记录数
    String columnName;
    String PKGenerator;
    String length;
    String size; //界面大小，标签大小。
    
    /**
     * Deep copy: fields are copied, the daoClass reference is shared, and each child is cloned
     * recursively with null entries kept at their positions. If this.attributes is null, the copy
     * keeps the empty list from its field initializer instead of null.
     */
    public Object clone(){
        DataTypeMeta meta = new DataTypeMeta();
        meta.typeId = typeId;
        meta.typeName = typeName;
        meta.desc = desc;
        meta.implClass = implClass;
        meta.isImplClass = isImplClass;
        meta.metaType = metaType;
        meta.wrapClass = wrapClass;
        meta.isBasicType = isBasicType;
        meta.isDatabase = isDatabase;
        meta.PK = PK;
        meta.canBePK = canBePK;
        meta.tableName = tableName;
        meta.columnName = columnName;
        meta.PKGenerator = PKGenerator;
        meta.length = length;
        meta.size = size;
        meta.daoClass = daoClass;
        meta.database = database;
        if(this.attributes != null){
            meta.attributes = new ArrayList();
            for(int i=0; i < this.getAttributes().size(); i++){
                DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                meta.attributes.add(childMeta == null ? null : childMeta.clone());
            }
        }
        return meta;
    }
    public DataTypeMeta(){
    }
    public String getDesc() {
        return desc;
    }
    public String getImplClass() {
        return implClass;
    }
    public boolean isBasicType() {
        return isBasicType;
    }
    public String getTypeId() {
        return typeId;
    }
    
    public String getTypeName() {
        return typeName;
    }
    public void setDesc(String value) {
        desc = value;
    }
    
    /**
     * A null value builds the class name from the package prefix plus typeId, so typeId "Order"
     * gives "net.brirozo.bpm.data.dataobject.Order"; typeId must therefore be set first. Any
     * change clears daoClass so it is not left paired with a different class name.
     */
    public void setImplClass(String value) {
        if(value == null)
            implClass = PACKAG_NAME + getTypeId();
        else
        implClass = value;
        daoClass = null;
    }
    public void setBasicType(boolean value) {
        isBasicType = value;
    }
    public void setTypeId(String value) {
        typeId = value;
    }
    public void setTypeName(String value) {
        typeName = value;
    }
    /**
     * @return 属性列表，实际是位DataTypeMeta类型的List。
     */
    public List getAttributes() {
        return attributes;
    }
    /**
     * @return 由当前类型创建Item对象时，使用的包装类
     */
    public String getWrapClass() {
        return wrapClass;
    }
    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }
    public void setWrapClass(String value) {
        wrapClass = value;
    }
    
    public void setAttrValue(DataTypeMeta meta , Object object,Object value) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        // The setter's parameter type comes from the attribute's implClass: "int" and "double" map
        // to primitive classes because Class.forName cannot load them, and any other name is
        // loaded as a class. The setter name comes from DataTypeManager.getSetName on the
        // attribute's typeName and is looked up as a public method of the object's runtime class.
        // Method.invoke unboxes an Integer or Double for a primitive parameter, and reflection
        // failures propagate to the caller.
        String attrName = meta.getTypeName();
        Class attrTypeClass = null;
        if(meta.implClass.equals("int"))
            attrTypeClass = int.class;
        else
            if(meta.implClass.equals("double"))
                attrTypeClass = double.class;
        else
            attrTypeClass = Class.forName(meta.implClass);
        String newName = DataTypeManager.getSetName(attrName);
        Method setMethod = object.getClass().getMethod(newName , attrTypeClass);
        setMethod.invoke(object, value);
        
    }    
	/**
	 * 创建一个DataItem或者是基本的数据对象：基本类型的封装类，或者 DAO对象。
	 */
    public Object createObject() throws BPMException{
        try {
            Object object = null;
            // Branch order matters: a null implClass gives null, "double" and "int" give zero
            // wrappers, a type that is neither basic nor has its own implementation class is built
            // by DataTypeManager, and anything else goes through the public no-arg constructor.
            if(this.getImplClass() == null)
                return null;
            else if(this.getImplClass().equals("double"))
                object = new Double(0);
            else if(this.getImplClass().equals("int"))
                object = new Integer(0);
            else if(!isBasicType && !isImplClass)
                object = DataTypeManager.getManager().createObject(getImplClass());               
            else
                object = Class.forName(this.getImplClass()).newInstance();
            // Each non-null child is built recursively and passed to its setter. A failed lookup
            // or invocation is printed and skipped, so the remaining attributes are still set.
            // ClassNotFoundException or IllegalAccessException from setAttrValue are not caught
            // here; they reach the outer catch, and the whole call returns null.
            if(object != null && this.getAttributes() != null){
                for(int i=0; i < this.getAttributes().size(); i++){
                    DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                    if(childMeta!=null){
                        Object child = childMeta.createObject();
                        try {
                            this.setAttrValue(childMeta ,
                                    object , child );
                        } catch (SecurityException e1) {
                        	e1.printStackTrace();
                        } catch (IllegalArgumentException e1) {
                        	e1.printStackTrace();
                        } catch (NoSuchMethodException e1) {
                        	e1.printStackTrace();
                        } catch (InvocationTargetException e1) {
                        	e1.printStackTrace();
                        }
                    }
                }
            }
            return object;
        } catch (InstantiationException e) {
        	e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
        }
        // Reached only after one of the exceptions above was caught.
        return null;
    }
    /**
     * 更新所有用到的类型。
     * @param oldTypeId:原来的类型的ID
     * @param updateTypemeta:更新之后的类型。
     */
    public void UpdateAttribMeta(String oldTypeId , DataTypeMeta updateTypemeta){
        // Matches by typeId at every nesting level. Each match is replaced by a fresh clone of
        // updateTypemeta that keeps the old attribute's desc and typeName, so the attribute's name
        // and label survive the type change. Recursion then continues into the child that was read
        // before the replacement.
        if(this.getAttributes() != null){
            for(int i=0; i < this.getAttributes().size(); i++){
                DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                if(childMeta!=null){
                    if(childMeta.getTypeId().equals(oldTypeId)){
                        DataTypeMeta meta = (DataTypeMeta)updateTypemeta.clone();
                        meta.desc = childMeta.desc;
                        meta.typeName = childMeta.typeName;
                        this.getAttributes().set(i, meta);
                    }
                    childMeta.UpdateAttribMeta(oldTypeId , updateTypemeta);
                }
            }
        }
    }
    /**
     * 清除所有用到该类型的属性（置为null）。
     * @param removeTypeId:要删除的类型的ID
     */
    public void RemoveAttribMeta(String removeTypeId){
        // Matching slots are set to null instead of being removed, so indices stay valid during
        // the loop and other attributes keep their positions; recursion reaches nested levels.
        if(this.getAttributes() != null){
            for(int i=0; i < this.getAttributes().size(); i++){
                DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                if(childMeta!=null){
                    if(childMeta.getTypeId().equals(removeTypeId)){
                        this.getAttributes().set(i, null);
                    }
                    childMeta.RemoveAttribMeta(removeTypeId);
                }
            }
        }
    }
    
    /**
     * Removes only the first direct attribute whose typeName matches, and does not search nested
     * levels. The break is needed because remove shifts later entries down. Unlike
     * RemoveAttribMeta, this shrinks the list.
     */
    public void RemoveAttrib(String removeAttrName){
        if(this.getAttributes() != null){
            for(int i=0; i < this.getAttributes().size(); i++){
                DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                if(childMeta!=null){
                   if(childMeta.getTypeName().equals(removeAttrName)){
                       this.getAttributes().remove(i);
                       break;
                   }
                }
            }
        }

    }
    /**
     * @return 对应数据库中的记录，还是模板中的记录。
     */
    public boolean getIsDatabase() {
        return isDatabase;
    }
    /**
     * @return 复合主键列表，逗号分隔。
     */
    public String getPK() {
        return PK;
    }
    public void setIsDatabase(boolean value) {
        isDatabase = value;
    }
    public void setPK(String value) {
        PK = value;
    }

    public String getLength() {
        return length;
    }
    public void setLength(String value) {
        // A null or empty value picks a default by typeId: "HTML" and "LongText" get "2560", "Int"
        // and "Number" get "24", and Email, File, Image, Text and URL get "64". Any other typeId
        // leaves length unchanged. typeId must be non-null on this path.
        if(value != null && !value.equals(""))
            length = value;
        else
            //根据类型，直接赋值。
            if(this.getTypeId().equals("Email"))
                length = "64";
        else if(this.getTypeId().equals("File"))
            length = "64";
        else if(this.getTypeId().equals("HTML"))
            length = "2560";
        else if(this.getTypeId().equals("Image"))
            length = "64";
        else if(this.getTypeId().equals("Int"))
            length = "24";
        else if(this.getTypeId().equals("LongText"))
            length = "2560";
        else if(this.getTypeId().equals("Number"))
            length = "24";
        else if(this.getTypeId().equals("Text"))
            length = "64";
        else if(this.getTypeId().equals("URL"))
            length = "64";
    }
    /**
     * @return 在数据中对应的字段名
     */
    public String getColumnName() {
        return columnName;
    }
    /**
     * @return 主键生成策略。
     */
    public String getPKGenerator() {
        return "assigned";
    }
    /**
     * @return 表名
     */
    public String getTableName() {
        return tableName;
    }
    public void setColumnName(String value) {
        columnName = value;
    }
    public void setPKGenerator(String value) {
        PKGenerator = value;        
    }
    public void setTableName(String value) {
        tableName = value;
    }
    public Class getDaoClass() {
        return daoClass;
    }
    /**
     * 具体类型
     */
    public String getMetaType() {
        return metaType;
    }
    public void setMetaType(String value) {
        metaType = value;
    }
    /**
     * @return 是否提供了具体的实现类。
     */
    public boolean getIsImplClass() {
        return isImplClass;
    }
    /**
     * 输入值，标识是否提供了具体的实现类。
     */
    public void setIsImplClass(boolean value) {
        isImplClass = value;
    }
    /**
     * @return database
     */
    public String getDatabase() {
        return database;
    }
    public void setDatabase(String value) {
        database = value;
    }
    /**
     * Returns the typeNames of direct non-null attributes flagged canBePK, in list order, or an
     * empty list when there are none.
     */
    public List getCanBePKColomnList(){
        List list = new ArrayList();
        if(this.getAttributes() != null){
            for(int i=0; i < this.getAttributes().size(); i++){
                DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                if(childMeta!=null && childMeta.isCanBePK()){
                    list.add(childMeta.getTypeName());
                }
            }
        }
        return list;
    }
    /**
     * @return 能否被选为主键
     */
    public boolean isCanBePK() {
        return canBePK;
    }
    public void setCanBePK(boolean value){
        canBePK = value;
    }
    /**
     * 根据属性名，返回属性对象。
     * @param attrName
     */
    public DataTypeMeta getAttribute(String attrName){
        // Returns the first direct non-null attribute with this typeName, or null; nested levels
        // are not searched.
        if(this.getAttributes() != null){
            for(int i=0; i < this.getAttributes().size(); i++){
                DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                if(childMeta!=null && childMeta.getTypeName().equals(attrName)){
                    return childMeta;
                }
            }
        }
        return null;
    }
    /**
     * 增加一个Text类型的新属性。
     * @return 新属性的名字
     */
    public String createAttr() throws BPMException{
        String attrName;
        boolean finded;
        int num=0;
        String preStr="attr_";
        if(this.getAttributes() == null)
            attributes = new ArrayList();
        //找出一个未被占用的属性名。
        do{
            // Tries attr_0, attr_1 and so on against the direct attributes' typeNames until one is
            // unused: with attr_0 and attr_1 present, attr_2 is chosen. num is incremented after
            // the check, so attrName holds the free name when the loop ends.
            attrName=preStr + num;
            finded = false;
            for(int i=0; i<this.getAttributes().size(); i++){
                DataTypeMeta childMeta = (DataTypeMeta)this.getAttributes().get(i);
                if(childMeta!=null && childMeta.getTypeName().equals(attrName)){
                    finded = true;
                    break;
                }
            }
            num++;
        }while(finded);
        
        DataTypeManager manger = DataTypeManager.getManager();
        // Cloning the manager's "Text" meta leaves the shared definition untouched. The new name
        // then serves as typeName, columnName and tableName.
        DataTypeMeta attr = (DataTypeMeta)manger.getDataTypeMeta("Text").clone();
        this.attributes.add(attr);
        attr.setTypeName(attrName);
        attr.setColumnName(attrName);
        attr.setTableName(attrName);
        attr.setDesc("");
        return attrName;
    }
	/**
	 * 检查数据库中是否存在对应的DAO或者表，并得到记录数。
	 */
    public void checkTable(){
        // Stores DataUtil's result on success. Known exception codes map to -2 through -5,
        // ClassNotFoundException maps to -6, and any other failure leaves the preset -1.
        tableCount = -1;
        try {
            tableCount = DataUtil.checkTable(this.database, implClass);
        }catch(BPMException e){
            if(e.getExceptionCode().equals("DATABASE_ERROR")){
                tableCount = -2;
            }
            else if(e.getExceptionCode().equals("DATABASE_MAP_ERROR")){
                tableCount = -3;
            }
            else if(e.getExceptionCode().equals("DATABASE_NOT_EXSIT")){
                tableCount = -4;
            }
            else if(e.getExceptionCode().equals("TABLE_NOT_EXSIT")){
                tableCount = -5;
            }
            else{
                e.printStackTrace();
                tableCount = -1;
            }
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            tableCount = -6;
        }        
        catch (Exception e) {
                e.printStackTrace();
                tableCount = -1;
        }
    }

    public int getTableCount() {
        return tableCount;
    }
    public void setDaoClass(Class daoClass) {
       this.daoClass = daoClass;
    }

	public String getSize() {
		// A null size is replaced by "" and stored, so later reads also see "".
		if(size == null)
			size = "";
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
}
