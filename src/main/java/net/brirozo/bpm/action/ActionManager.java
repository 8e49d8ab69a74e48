/*
 * Keeps one shared registry of action components, keyed by adapter class name, together with an
 * object type tree, and persists both as XML in action.config under the engine home. Loading
 * parses the file with XStream, drops actions whose type is missing from the tree, then rebuilds
 * the import string and static attribute values. save, addAction and removeAction run the same
 * pruning, rewrite the file and rebuild the imports. The instance is created when the class loads,
 * so the first use of ActionManager reads the file.
 */
package net.brirozo.bpm.action;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.util.ObjectMethod;
import net.brirozo.bpm.util.ObjectType;
import net.brirozo.bpm.util.ObjectTypeTree;

public class ActionManager {

    /**
     * Actions keyed by implClass; adding one with an existing class name replaces the old entry.
     */
    private HashMap actionMap = new HashMap();

    /**
     * Concatenated import statements for every action whose class loads, rebuilt after each load
     * and save.
     */
    private String importStr = "";

    //存放的原始XML字符串。
    private String XMLString;

    private ObjectTypeTree typeTree;

    private static ActionManager manager = new ActionManager();

    private ActionManager() {
	init();
    }

    public static ActionManager getActionManager() {
	return manager;
    }

    public ActionComponent findAction(String actionId) {
		return (ActionComponent) actionMap.get(actionId);
    }

    public Collection getActions() {
	return actionMap.values();
    }

    public String getActionImportStr() {
	return importStr;
    }

    public void init() {
	String xmlstring = "";
	try {
	    String brirozo_home = EngineConfig.getEngineHome();
	    // Without an engine home nothing is loaded and the registry stays empty.
	    if (brirozo_home == null) {
		return;
	    }
	    File homeFile = new File(brirozo_home + "/" + getConfigName());
	    // A missing config file is created empty, which then takes the early return below.
	    if (!homeFile.exists()) {
		homeFile.createNewFile();
	    } 

	    FileInputStream fis = new FileInputStream(brirozo_home + "/" +
						      getConfigName());
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
	    String line = reader.readLine();
	    while (line != null) {
		// Lines are joined without separators, so any line break inside text content is lost.
		xmlstring += line;
		line = reader.readLine();
	    }
	    fis.close();
	    if (xmlstring.trim().equals("")) {
		return;
	    }
	    init(xmlstring);
		// Set only after a non-empty file parses; otherwise getXMLString returns null.
		XMLString = xmlstring;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public String getConfigName() {
	return "action.config";
    }

    public void init(String xmlstring) {

	if (xmlstring == null) {
	    return;
	}

	XStream xstream = initXStream();


	// The root is expected to be a list holding action entries plus the type tree; any other
	// element fails the cast below, and if several trees appear the last one wins.
	ArrayList actionList = (ArrayList) xstream.fromXML(xmlstring);
	actionMap.clear();
	for (int i = 0; i < actionList.size(); i++) {
	    if (actionList.get(i) instanceof ObjectTypeTree) {
		typeTree = (ObjectTypeTree) actionList.get(i);
	    } else {
		ActionComponent action = (ActionComponent) actionList.get(i);
		actionMap.put(action.getImplClass(), action);
	    }
	}

	// Pruning runs before buildImportStr so removed actions contribute no imports.
	clearTypeDeleted();

	buildImportStr();

    }

    /**
     * For each action whose class loads, appends "import <class>;" with no separator, e.g. "import
     * a.B;import c.D;", and passes every static_attr attribute with a non-empty initial value to
     * ObjectMethod.setObjectAttr with the class and attribute name.
     */
    private void buildImportStr() {
	StringBuffer buffer = new StringBuffer();
	//build class attribute value from static function and static attribute.
	Iterator iter = actionMap.values().iterator();
	while (iter.hasNext()) {
	    ActionComponent meta = (ActionComponent) iter.next();
	    String implClass = meta.getImplClass();
	    Class theClass = null;
	    try {
		theClass = Class.forName(implClass);
	    } catch (Exception e) {
		// A class that cannot be loaded is reported and skipped, getting neither an import nor
		// static attribute setup.
		System.out.println(MessageUtil.getString("DataType.LoadClassError",
				  implClass));
	    }


	    if (theClass != null) {
		buffer.append("import " + implClass + ";");
		List list = meta.getAttributs();
		for (int i = 0; i < list.size(); i++) {
		    ActionAttr attr = (ActionAttr) list.get(i);
		    if (attr.getType().equals(ActionManager.ATTR_TYPE_STATIC_ATTR)
			&&
			attr.getIntiValue() != null &&
			!attr.getIntiValue().equals("")) {
			ObjectMethod.setObjectAttr(theClass,
						   attr.getIntiValue(),
						   attr.getName());
		    }
		}
	    }
	}
	importStr = buffer.toString();
    }

    /**
     * Starts from no permitted types, then allows null, primitives, String, Class, collections,
     * maps and types under net.brirozo.bpm; the aliases give the XML element names action_config,
     * action, attr, typeTree and Type.
     */
    private XStream initXStream() {
        XStream xstream = new XStream();
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {String.class, Class.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypesByWildcard(new String[] {"net.brirozo.bpm.**"});
        xstream.alias("action_config", ArrayList.class);
        xstream.alias("action", ActionComponent.class);
        xstream.alias("attr", ActionAttr.class);

	xstream.alias("typeTree", ObjectTypeTree.class);
	xstream.alias("Type", ObjectType.class);

	return xstream;
    }

    /**
     * Keeps only actions whose type the type tree knows, building a new map instead of removing
     * entries while iterating; calling getTypeTree here also creates an empty tree when none was
     * loaded.
     */
    private void clearTypeDeleted() {
	ArrayList typeList = new ArrayList();
	//清理type已经被删除的数据。
	HashMap map = new HashMap();
	Iterator iter = actionMap.values().iterator();
	while (iter.hasNext()) {
	    ActionComponent meta = (ActionComponent) iter.next();
	    if (getTypeTree().getType(meta.getType()) != null) {
		map.put(meta.getImplClass(), meta);
	    }
	}
	actionMap = map;
    }


    public void save() throws BPMException {
	clearTypeDeleted();
	WAPIFactory.initEngine("component");
	try {
	    XStream xstream = initXStream();

	    // Actions are written first and the type tree last; the tree is non-null here because
	    // clearTypeDeleted went through getTypeTree.
	    ArrayList typeList = new ArrayList();
	    Iterator iter = actionMap.values().iterator();
	    while (iter.hasNext()) {
		typeList.add(iter.next());
	    }
	    typeList.add(typeTree);

	    String brirozo_home = EngineConfig.getEngineHome();
	    FileOutputStream output = new FileOutputStream(brirozo_home + "/" +
			getConfigName());
		String xml = xstream.toXML(typeList);
		output.write(xml.getBytes("UTF-8"));
	    output.close();
	    buildImportStr();
	} catch (IOException e) {
	    e.printStackTrace();
	}

    }

    /**
     * Returns the text last read by init(); neither init(String) nor save updates it.
     */
    public String getXMLString() {
	return XMLString;
    }

    public List getActionByType(String type) {
	List typeList = new ArrayList();
	Iterator iter = actionMap.values().iterator();
	while (iter.hasNext()) {
	    ActionComponent meta = (ActionComponent) iter.next();
	    if (meta.getType().equals(type)) {
		typeList.add(meta);
	    }
	}
	return typeList;
    }

    public void removeAction(String implClass) throws BPMException {
	actionMap.remove(implClass);
	save();
    }

    /**
     * Both this and removeAction save at once, rewriting the whole config file.
     */
    public void addAction(ActionComponent action) throws BPMException {
	actionMap.put(action.getImplClass(), action);
	save();
    }

    public static final String ACTION_DEFAULT = MessageUtil.getString("DataType.DefaultType");

    /**
     * Labels are parallel to attrType by index, which getAttrTypeLabel relies on.
     */
    private static final String[] attrTypeLable = {
    							MessageUtil.getString("ActionAttrType.Method"),
												MessageUtil.getString("ActionAttrType.StaticMethod"),
	    										MessageUtil.getString("ActionAttrType.Attr"),
												MessageUtil.getString("ActionAttrType.StaticAttr"),};

    public static final String ATTR_TYPE_METHOD = "method";
    public static final String ATTR_TYPE_STATIC_METHOD = "static_method";
    public static final String ATTR_TYPE_ATTR = "attr";
    public static final String ATTR_TYPE_STATIC_ATTR = "static_attr";

    private static final String[] attrType = {
						ATTR_TYPE_METHOD,
						ATTR_TYPE_STATIC_METHOD,
						ATTR_TYPE_ATTR,
						ATTR_TYPE_STATIC_ATTR,};

    public List getAttrTypeList() {
	List list = new ArrayList();
	list.add(attrType[0]);
	list.add(attrType[1]);
	list.add(attrType[2]);
	list.add(attrType[3]);
	return list;
    }

    public List getAttrTypeLabelList() {
	List list = new ArrayList();
	list.add(attrTypeLable[0]);
	list.add(attrTypeLable[1]);
	list.add(attrTypeLable[2]);
	list.add(attrTypeLable[3]);
	return list;
    }

    public String getAttrTypeLabel(String attrtype) {
	for (int i = 0; i < attrType.length; i++) {
	    if (attrType[i].equals(attrtype)) {
		return attrTypeLable[i];
	    }
	}
	return null;
    }

    /**
     * Returns preStr followed by the smallest number from 0 not already used as an implClass, e.g.
     * "Action" with Action0 taken gives Action1.
     */
    public String getNewImplClass(String preStr) {
	int num = 0;
	String attrName;
	boolean finded = false;
	do {
			attrName = preStr + num;
	    finded = false;
	    Iterator iter = actionMap.values().iterator();
	    while (iter.hasNext()) {
		ActionComponent meta = (ActionComponent) iter.next();
		if (meta.getImplClass().equals(attrName)) {
		    finded = true;
		    break;
		}
	    }
	    num++;
	} while (finded);
	return attrName;
    }


    /**
     * Creates an empty tree on first access when the config held none.
     */
    public ObjectTypeTree getTypeTree() {
	if (typeTree == null) {
	    typeTree = new ObjectTypeTree();
	}
	return typeTree;
    }

    /**
     * Uses the same XStream setup as load and save but leaves the registry untouched.
     */
    public List fromXML(String xmlstring) {
	XStream xstream = initXStream();
	return (List) xstream.fromXML(xmlstring);
    }

    public String toXML(List typelist) {
	XStream xstream = initXStream();
	return xstream.toXML(typelist);
    }
}
