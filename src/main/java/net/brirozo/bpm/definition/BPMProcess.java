/*
 * Holds one workflow definition as a graph of status nodes (plain, start, end) and activity nodes
 * (human, event, timer, AND router, conditional router, sub-process), joined by transitions, and
 * converts it to and from XML. Each node and link is kept twice: in a map keyed by id for lookup
 * and in a list in the order it was added, which toXML walks so output order follows parse order.
 * The static fromXML(String) cleans and parses the text and then hands the process element to the
 * instance fromXML, which reads the attributes, clears every collection, builds all nodes and only
 * then wires the links by id. The other methods look nodes up by id, collect the statuses a user
 * may start from, build form data for a node, and cache whether timer, deadline or event nodes
 * exist.
 */
package net.brirozo.bpm.definition;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.FormDatas;
import net.brirozo.bpm.engine.wapi.ProcessInfo;
import net.brirozo.bpm.engine.wapi.ProcessObject;
import net.brirozo.bpm.engine.wapi.Status;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.util.TimeUtil;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Extends BPMActivity, so the process carries its own action and data sections (read by
 * fromActionXML/fromDataXML, written by toActionXML/toDataXML) and its own ACL, which
 * clearCacheInfo resets.
 */
public class BPMProcess extends BPMActivity implements ProcessObject,
    Serializable {
  private static final Log                  log               = LogFactory
                                                                  .getLog(BPMProcess.class);
  /**
   * Business index, separate from getId(); createProcessInfo copies it to ProcessInfo.id, and the
   * BPMException lookups report it next to the missing node id.
   */
  private String                            index;                                       // 流程ID
  /**
   * Read from the sortIndex attribute, and set to 0 when that attribute is missing or empty.
   */
  private int                               sortIndex;
  private String                            type              = " ";                     // 流程类型
  /**
   * The same object is also stored in statuses and statusList, so lookups by id find the start
   * node too.
   */
  private BPMStatus                         start;
  private List                              ends              = new ArrayList();         // 结束节点，可有多个
  /**
   * Keyed by node id. A second node with an existing id replaces the first here, but both stay in
   * activityList.
   */
  private Map                               activities        = new HashMap();
  /**
   * Keeps parse or add order; toXML and fillData iterate this list, not the map.
   */
  private List<BPMActivity>                 activityList      = new ArrayList<BPMActivity>();
  private Map                               statuses          = new HashMap();
  private List<BPMStatus>                   statusList        = new ArrayList<BPMStatus>();
  /**
   * Keyed by transition id. fillLinks relies on the value that put returns to avoid adding a
   * transition to linkList twice.
   */
  private Map                               links             = new HashMap();
  private List<BPMTransition>               linkList          = new ArrayList<BPMTransition>();
  private List                              notes             = new ArrayList();         // 注释
  private Date                              createDate;
  private Date                              updateDate;
  /**
   * createProcessInfo compares this with "workflow" to choose the label; any other value gets the
   * session-flow label.
   */
  private String                            flowType          = "workflow";              // 流程类型，workflow为业务流程，否则为会话流程
  /**
   * getActionClassObject instantiates this through its no-argument constructor.
   */
  private Class                             actionClass;
  // 是否显示代理人名称
  private String                            isShowShortName   = "false";
  // 流程修改次数
  private String                            modifyNum         = "0";
  // 用于保存最后修改流程用户
  private String                            modifyUser;

  static final long                         serialVersionUID  = 1;

  /**
   * The parse paths create the process with the placeholder id and name "xml"; fromXML then
   * replaces both with the id and name attributes.
   */
  public BPMProcess(String id, String name) {
    super(id, name);
  }

  @Override
  public String toString() {
    return "Process: id=" + this.getId() + " name=" + this.getName();
  }

  @Override
  public void check(Checker checker) {
    // Runs the process-level checks from the superclass first, then checks the start node, every
    // activity, every status and every end node, in that order.
    super.check(checker);
    if (start != null) {
      start.check(checker);
    }
    check(activities.values(), checker);
    check(statuses.values(), checker);
    check(ends, checker);
  }

  @Override
  public void getAllDataFieldType(Map resultMap) {
    // Gathers data field types into resultMap: first the process's own, then those of each status,
    // then those of each activity.
    super.getAllDataFieldType(resultMap);
    Collection values = statuses.values();
    Iterator iter = values.iterator();
    while (iter.hasNext()) {
      BPMAbstractNode node = (BPMAbstractNode) iter.next();
      node.getAllDataFieldType(resultMap);
    }
    values = activities.values();
    iter = values.iterator();
    while (iter.hasNext()) {
      BPMAbstractNode node = (BPMAbstractNode) iter.next();
      node.getAllDataFieldType(resultMap);
    }
  }

  @Override
  public void fromXML(Element nodeProcess) {
    Map<String, String> attibutes = Utils.getNodeAttributes(nodeProcess);
    // A value of "2.0" means the dates are stored as date strings; any other value means they are
    // stored as millisecond longs.
    String version = attibutes.get("version");
    this.setId(attibutes.get("id"));
    this.setName(attibutes.get("name"));
    this.setDesc(attibutes.get("desc"));
    this.index = attibutes.get("index");
    this.type = attibutes.get("type");
    this.flowType = attibutes.get("flowType");
    // 添加流程是否显示代理人名称
    if ("false".equalsIgnoreCase(isShowShortName)) {
      this.isShowShortName = attibutes.get("isShowShortName");
    }
    this.modifyNum = attibutes.get("modifyNum");
    this.modifyUser = attibutes.get("modifyUser");
    String str = attibutes.get("sortIndex");
    // A missing or empty value gives 0. A non-numeric value throws NumberFormatException out of
    // this method, unlike the date attributes below, which fall back.
    if (str != null && !str.equals("")) {
      this.sortIndex = Integer.parseInt(str);
    }
    else {
      this.sortIndex = 0;
    }
    // A bad or missing date falls back to the current time. For example, a null createdate makes
    // new Long(null) throw NumberFormatException, which is caught, while "1000" gives one second
    // after the epoch.
    try {
      // 创建时间
      String createStr = attibutes.get("createdate");
      if (version.equals("2.0")) {
        this.createDate = TimeUtil.fromString(createStr);
      }
      else {
        this.createDate = new Date(new Long(createStr).longValue());
      }
    }
    catch (ParseException e) {
      this.createDate = new Date();
    }
    catch (NumberFormatException e) {
      this.createDate = new Date();
    }
    try {
      // 2.0版本保存的是日期字符串，其他版本保存的是long值
      if (version.equals("2.0")) {
        this.updateDate = TimeUtil.fromString(attibutes
            .get("updatedate"));
      }
      else {
        this.updateDate = new Date(new Long(attibutes
            .get("updatedate")).longValue());
      }
    }
    catch (ParseException e) {
      this.updateDate = new Date();
    }
    catch (NumberFormatException e) {
      this.updateDate = new Date();
    }
    // The action and data sections are read before the nodes. An error in the data section is only
    // logged, and parsing goes on.
    fromActionXML(nodeProcess);
    try {
      fromDataXML(nodeProcess);
    }
    catch (BPMException e) {
      log.error("", e);
    }
    // Clearing all eight collections first makes a repeated call replace the graph rather than
    // merge into it.
    statuses.clear();
    links.clear();
    this.ends.clear();
    activities.clear();
    notes.clear();
    statusList.clear();
    activityList.clear();
    linkList.clear();
    // Nodes have to be built before links, because each link finds its two ends by id in the maps
    // filled by this loop.
    Iterator nodeIter = nodeProcess
        .elementIterator("node");
    while (nodeIter.hasNext()) {
      Element node = (Element) nodeIter.next();
      Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node);
      BPMObject object;
      // The numeric type attribute selects the concrete class; a non-numeric value throws
      // NumberFormatException. Each case creates the node with an empty id and name, lets it read
      // itself from the element, and then registers it under its own id.
      int objectTypt = new Integer(nodeAttributeMap
          .get("type")).intValue();
      switch (objectTypt) {
        case ObjectName.BPMActivity:
          object = new BPMActivity("", "");
          object.fromXML(node);
          activities.put(object.getId(), object);
          activityList.add((BPMActivity) object);
          break;
        case ObjectName.BPMHumenActivity:
          object = new BPMHumenActivity("", "");
          object.fromXML(node);
          activities.put(object.getId(), object);
          activityList.add((BPMActivity) object);
          break;
        case ObjectName.BPMEventActivity:
          object = new BPMEventActivity("", "");
          object.fromXML(node);
          activities.put(object.getId(), object);
          activityList.add((BPMActivity) object);
          break;
        case ObjectName.BPMStatus:
          object = new BPMStatus("", "");
          object.fromXML(node);
          statuses.put(object.getId(), object);
          statusList.add((BPMStatus) object);
          break;
        case ObjectName.BPMStart:
          object = new BPMStart("", "");
          object.fromXML(node);
          start = (BPMStatus) object;
          statuses.put(object.getId(), object);
          statusList.add((BPMStatus) object);
          break;
        case ObjectName.BPMEnd:
          object = new BPMEnd("", "");
          object.fromXML(node);
          this.ends.add(object);
          statuses.put(object.getId(), object);
          statusList.add((BPMStatus) object);
          break;
        case ObjectName.BPMAndRouter:
          object = new BPMAndRouter("", "");
          object.fromXML(node);
          activities.put(object.getId(), object);
          activityList.add((BPMActivity) object);
          break;
        case ObjectName.BPMConRouter:
          object = new BPMConRouter("", "");
          object.fromXML(node);
          activities.put(object.getId(), object);
          activityList.add((BPMActivity) object);
          break;
        case ObjectName.BPMSubProcess:
          object = new BPMSubProcess("", "");
          object.fromXML(node);
          activities.put(object.getId(), object);
          activityList.add((BPMActivity) object);
          break;
        case ObjectName.BPMTimeActivity:
          object = new BPMTimeActivity("", "");
          object.fromXML(node);
          activities.put(object.getId(), object);
          activityList.add((BPMActivity) object);
          break;
        // An unknown type is reported on stderr and the element is dropped, so any link that names
        // it fails to resolve below.
        default:
          System.err.println("Unknown node type " + objectTypt);
      }
    }
    Iterator linkIter = nodeProcess
        .elementIterator("link");
    while (linkIter.hasNext()) {
      Element node = (Element) linkIter.next();
      Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node);
      BPMTransition link;
      int objectTypt = new Integer(nodeAttributeMap
          .get("type")).intValue();
      switch (objectTypt) {
        case ObjectName.BPMTransition:
          link = new BPMTransition();
          link.fromXML(node);
          String from = nodeAttributeMap.get("from");
          // The from id is looked up among activities first and then among statuses, so an id
          // found in both resolves to the activity.
          BPMAbstractNode fromNode = getActivityById(from);
          if (fromNode == null) {
            fromNode = getStatusById(from);
          }
          if (fromNode == null) {
            System.err.println("link from node:" + from + " not found!");
            // This break only leaves the switch: the link is skipped and the loop moves on to the
            // next link element.
            break;
          }
          link.setFrom(fromNode);
          fromNode.addDownTransition(link);
          String to = nodeAttributeMap.get("to");
          BPMAbstractNode toNode = getActivityById(to);
          if (toNode == null) {
            toNode = getStatusById(to);
          }
          if (toNode == null) {
            System.err.println("link to node:" + to + " not found!");
            break;
          }
          // Once both ends are found, the link is attached to the target's up list and registered
          // in the process map and list, so the graph can be walked in either direction.
          link.setTo(toNode);
          toNode.addUpTransition(link);
          this.links.put(link.getId(), link);
          linkList.add(link);
          break;
        default:
          System.err.println("Unknown link type " + objectTypt);
      }
    }
  }

  /**
   * 根据sortIndex 对list中的Status进行排序
   * 
   */
  private void sortStatus(List list) {
    // getCanHumenStartStatusList passes null when no status qualifies, and that null is left as it
    // is.
    if (list == null) {
      return;
    }
    // Sorts in ascending order of getSortIndex; for example, indices 3, 1, 2 become 1, 2, 3.
    // Collections.sort is stable, so entries with equal indices keep their order. The list holds
    // the objects made by createStatus, which are cast to Status here.
    class MyComparator implements Comparator {
      @Override
      public int compare(Object arg0, Object arg1) {
        int sortIndex_0 = ((Status) arg0).getSortIndex();
        int sortIndex_1 = ((Status) arg1).getSortIndex();
        if (sortIndex_0 > sortIndex_1) {
          return 1;
        }
        else if (sortIndex_0 < sortIndex_1) {
          return -1;
        }
        else {
          return 0;
        }
      }
    }
    Collections.sort(list, new MyComparator());
  }

  public static BPMProcess fromXML(String strxml) {
    // A null or empty string yields null rather than an empty process.
    if (strxml == null || "".equals(strxml)) {
      return null;
    }
    strxml = strxml.trim();
    // Keeps the trimmed text before whitespace collapsing, so the retry below can sanitize the raw
    // characters first.
    String backUpXml = strxml;
    // 去掉标签之间的空白字符
    strxml = Utils.specailCharReplacement(strxml, ">\\s+?<", "><");
    // Tabs, carriage returns and line feeds still left inside values become character references,
    // because the XML parser normalizes literal ones in attribute values to spaces but keeps
    // references as the real characters.
    strxml = Utils.specailCharReplacement(strxml, "\t", "&#x09;");
    strxml = Utils.specailCharReplacement(strxml, "\r", "&#x0D;");
    strxml = Utils.specailCharReplacement(strxml, "\n", "&#x0A;");
    Document doc = null;
    try {
      doc = parseXmlText(strxml);
    }
    catch (Exception e) {
      // On any parse failure, the original text is retried after its invalid control characters
      // are replaced. Sanitizing runs before the escaping, so each replaced character, now a line
      // feed, is either collapsed between tags or escaped as a line feed reference.
      log.warn("第一次解析流程XML异常了" + e.getMessage()
          + ",可能xml中存在非法的特殊unicode字符,尝试进行第二次解析.");
      backUpXml = trimAllSpecialUnicodeChar(backUpXml);
      backUpXml = Utils
          .specailCharReplacement(backUpXml, ">\\s+?<", "><");
      backUpXml = Utils.specailCharReplacement(backUpXml, "\t", "&#x09;");
      backUpXml = Utils.specailCharReplacement(backUpXml, "\r", "&#x0D;");
      backUpXml = Utils.specailCharReplacement(backUpXml, "\n", "&#x0A;");
      try {
        doc = parseXmlText(backUpXml);
      }
      catch (Exception e1) {
        // If the second attempt also fails, the full cleaned text is logged and the caller gets
        // null.
        log.error("解析流程XML异常: " + backUpXml, e1);
        return null;
      }
    }
    BPMProcess process = new BPMProcess("xml", "xml");
    // Only the first process element under the processes root is read.
    process.fromXML((Element) doc.selectSingleNode("//processes/process"));
    return process;
  }

  private static Document parseXmlText(String text)
      throws DocumentException, SAXException {
    // Turns off loading of external DTDs and of external general and parameter entities, so
    // parsing reads nothing beyond the given string.
    SAXReader reader = new SAXReader();
    reader.setFeature(
        "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        false);
    reader.setFeature("http://xml.org/sax/features/external-general-entities",
        false);
    reader.setFeature(
        "http://xml.org/sax/features/external-parameter-entities", false);
    return reader.read(new StringReader(text));
  }

  public static String trimAllSpecialUnicodeChar(final String value) {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      // 大于0xFFFD，小于0x0020但不是0x0009、0x000A、0x000D的，都不是有效字符，置为换行符
      if (c > 0xFFFD) {
        log.warn("Invalid Unicode:[" + c + "]");
        chars[i] = '\n';
      }
      else if (c < 0x0020
          & (c != 0x0009 & (c != 0x000A) & (c != 0x000D))) {
        log.warn("Invalid Xml Characters:[" + c + "]");
        chars[i] = '\n';
      }
    }
    return String.valueOf(chars);
  }

  public static List fromXML(Document doc) {
    List list = new ArrayList();
    // Builds one process per process element under the processes root, in document order; with no
    // matches the list is empty.
    List nodelist = doc.selectNodes("//processes/process");
    if (nodelist != null) {
      for (int i = 0; i < nodelist.size(); i++) {
        BPMProcess process = new BPMProcess("xml", "xml");
        process.fromXML((Element) nodelist.get(i));
        list.add(process);
      }
      return list;
    }
    else {
      return list;
    }
  }

  private static String xmlProcess = "<process vender=\"www.workflow-vendor.example\" version=2.3.1/>";

  @Override
  public void toXML(StringXMLElement root) {
    // Writes version "2.3.1", which is not "2.0", so a later fromXML reads createdate and
    // updatedate as millisecond longs, matching the getTime() values written here.
    StringXMLElement retRoot = root.addElement("process");
    retRoot.addAttribute("vender", "www.workflow-vendor.example");
    retRoot.addAttribute("version", "2.3.1");
    retRoot.addAttribute("index", index);
    retRoot.addAttribute("type", type);
    retRoot.addAttribute("flowType", flowType);
    retRoot.addAttribute("isShowShortName",
        "true".equals(isShowShortName) ? "true" : "false");
    retRoot.addAttribute("modifyNum", modifyNum);
    retRoot.addAttribute("modifyUser", modifyUser);
    retRoot.addAttribute("id", this.getId());
    retRoot.addAttribute("name", this.getName());
    retRoot.addAttribute("desc", this.getDesc());
    retRoot.addAttribute("createdate", this.createDate.getTime());
    retRoot.addAttribute("updatedate", this.updateDate.getTime());
    retRoot.addAttribute("sortIndex", sortIndex);
    toActionXML(retRoot);
    toDataXML(retRoot);
    // Statuses are written before activities, and both before links, so reading the output back
    // finds every node before any link refers to it. Start nodes are written with toXML, while
    // other statuses use _toXML.
    for (BPMStatus child : statusList) {
      if (child.getNodeType() == BPMAbstractNode.NodeType.start) {
        child.toXML(retRoot.addElement("node"));
      }
      else {
        child._toXML(retRoot.addElement("node"));
      }
    }
    for (BPMActivity child : activityList) {
      child.toXML(retRoot.addElement("node"));
    }
    for (BPMTransition child : linkList) {
      child.toXML(retRoot.addElement("link"));
    }
  }

  public String toXML() {
    // Wraps the process in a processes root, which is what fromXML(String) selects, so the output
    // of this method can be parsed back.
    StringXMLElement p = new StringXMLElement(
        "processes");
    toXML(p);
    return p.toString();
  }

  @Override
  public int getBPMObjectType() {
    return ObjectName.BPMProcess;
  }

  // 节点类型：9-状态，8-开始，4-结束，其余为活动
  public void addChild(BPMAbstractNode child) {
    // Chooses the collections by object type. Anything that is not a status, start or end goes to
    // activities and is cast to BPMActivity, so a node of another class would throw
    // ClassCastException.
    if (child.getBPMObjectType() == ObjectName.BPMStatus) {
      statuses.put(child.getId(), child);
    }
    else if (child.getBPMObjectType() == ObjectName.BPMStart) {
      this.start = (BPMStatus) child;
      statuses.put(child.getId(), child);
    }
    else if (child.getBPMObjectType() == ObjectName.BPMEnd) {
      this.ends.add(child);
      statuses.put(child.getId(), child);
    }
    else {
      activities.put(child.getId(), child);
    }
    if (child.getBPMObjectType() == ObjectName.BPMStatus) {
      statusList.add((BPMStatus) child);
    }
    else if (child.getBPMObjectType() == ObjectName.BPMStart) {
      this.start = (BPMStatus) child;
      statusList.add((BPMStatus) child);
    }
    else if (child.getBPMObjectType() == ObjectName.BPMEnd) {
      this.ends.add(child);
      statusList.add((BPMStatus) child);
    }
    else {
      activityList.add((BPMActivity) child);
    }
  }

  public void removeChild(BPMAbstractNode child) {
    // Mirrors addChild. The map entry is removed by id and the list entry by equality.
    if (child.getBPMObjectType() == ObjectName.BPMStatus) {
      statuses.remove(child.getId());
    }
    else if (child.getBPMObjectType() == ObjectName.BPMStart) {
      this.start = (BPMStatus) child;
      statuses.remove(child.getId());
    }
    else if (child.getBPMObjectType() == ObjectName.BPMEnd) {
      this.ends.remove(child);
      statuses.remove(child.getId());
    }
    else {
      activities.remove(child.getId());
    }
    if (child.getBPMObjectType() == ObjectName.BPMStatus) {
      statusList.remove((BPMStatus) child);
    }
    else if (child.getBPMObjectType() == ObjectName.BPMStart) {
      this.start = (BPMStatus) child;
      statusList.remove((BPMStatus) child);
    }
    else if (child.getBPMObjectType() == ObjectName.BPMEnd) {
      this.ends.remove(child);
      statusList.remove((BPMStatus) child);
    }
    else {
      activityList.remove((BPMActivity) child);
    }
  }

  public void fillData() {
    // Rebuilds the process link map and list from the transitions already attached to the nodes,
    // for example after nodes were added through addChild with their transitions already set.
    for (BPMStatus child : statusList) {
      fillLinks(child.getUpTransitions());
      fillLinks(child.getDownTransitions());
    }
    for (BPMActivity child : activityList) {
      fillLinks(child.getUpTransitions());
      fillLinks(child.getDownTransitions());
    }
  }

  private void fillLinks(List list) {
    if (list == null) {
      return;
    }
    else {
      for (int i = 0; i < list.size(); i++) {
        BPMTransition trans = (BPMTransition) list.get(i);
        // 连线同时在起点的下行和终点的上行列表中，只加入一次
        if (links.put(trans.getId(), trans) == null) {
          linkList.add(trans);
        }
      }
    }
  }

  public void addLink(BPMTransition trans) {
    // Attaches the transition to whichever ends are set and then registers it. Calling this twice
    // for the same transition appends it to linkList twice.
    if (trans.getFrom() != null) {
      trans.getFrom().addDownTransition(trans);
    }
    if (trans.getTo() != null) {
      trans.getTo().addUpTransition(trans);
    }
    links.put(trans.getId(), trans);
    linkList.add(trans);
  }

  public void removeLink(BPMTransition trans) {
    // Detaches the transition from both ends and from the process, in the reverse order of
    // addLink.
    if (trans.getFrom() != null) {
      trans.getFrom().removeDownTransition(trans);
    }
    if (trans.getTo() != null) {
      trans.getTo().removeUpTransition(trans);
    }
    links.remove(trans.getId());
    linkList.remove(trans);
  }

  /**
   * 返回index
   * 
   * @return index
   */
  public String getIndex() {
    return index;
  }

  /**
   * 设置index
   * 
   * @param value
   *        index
   */
  public void setIndex(String value) {
    index = value;
  }

  /**
   * 返回type
   * 
   * @return type
   */
  public String getType() {
    return type;
  }

  /**
   * 设置type
   * 
   * @param value
   *        type
   */
  public void setType(String value) {
    type = value;
  }

  /**
   * 根据节点ID获得节状态
   * 
   * @param id
   *        String
   * @return BPMStatus
   */
  public BPMStatus getStatusById(String id) {
    // Returns null when no status has this id. Start and end nodes are found here as well.
    return (BPMStatus) statuses.get(id);
  }

  public BPMActivity getActivityById(String id) {
    return (BPMActivity) activities.get(id);
  }

  /**
   * 得到当前节点传过来的活动节点
   * 
   * @param fromNodeId
   * @param subProcessList
   * @param batch
   * @return
   */
  public List getNextHumenActivities(String fromNodeId, List subProcessList,
      int batch) {
    // A null id means the start node. An unknown id, or a null id when no start node exists,
    // returns null rather than an empty list. Statuses are searched before activities, the reverse
    // of link resolution in fromXML.
    if (fromNodeId == null) {
      BPMStatus start = this.getStart();
      if (start == null) {
        return null;
      }
      fromNodeId = start.getId();
    }
    BPMAbstractNode fromNode = getStatusById(fromNodeId);
    if (fromNode == null) {
      fromNode = getActivityById(fromNodeId);
    }
    if (fromNode == null) {
      return null;
    }
    List list = new ArrayList();
    // 此处只查找人员节点
    fromNode.getNextNodes(ObjectName.BPMHumenActivity, list, batch,
        subProcessList);
    return list;
  }

  /**
   * @param id
   *        String
   * @return BPMTransition
   */
  public BPMTransition getLinkById(String id) {
    return (BPMTransition) links.get(id);
  }

  public List getEnds() {
    // Returns the live list; changes made by the caller change the process.
    return ends;
  }

  /**
   * 返回start
   * 
   * @return start
   */
  public BPMStatus getStart() {
    return start;
  }

  /**
   * 返回activities
   * 
   * @return activities
   */
  public List getActivitiesList() {
    // Returns a new list on each call, in HashMap iteration order rather than insertion order; use
    // activityList's order through toXML if order matters.
    ArrayList list = new ArrayList();
    Iterator iter = this.activities.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      list.add(entry.getValue());
    }
    return list;
  }

  public List getStatusesList() {
    // Like getActivitiesList, but for statuses: a fresh list in hash order, including start and
    // end nodes.
    List list = new ArrayList();
    Iterator iter = this.statuses.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      list.add(entry.getValue());
    }
    return list;
  }

  /**
   * 返回flowType
   * 
   * @return flowType
   */
  @Override
  public String getFlowType() {
    return flowType;
  }

  /**
   * 设置flowType
   * 
   * @param value
   *        flowType
   */
  public void setFlowType(String value) {
    flowType = value;
  }

  public List getCanHumenStartStatusList(WorkFlowOrgManager workFlowOrgManager,
      RoleManager roleManager, String userId) {
    // Checks every status, start and end nodes included, for the Process.Start permission and adds
    // a new object from createStatus for each one that passes. If none pass, the result is null
    // rather than an empty list.
    List startStatusList = null;
    Iterator iter = this.statuses.values().iterator();
    while (iter.hasNext()) {
      BPMStatus status = (BPMStatus) iter.next();
      if (status.checkACL(workFlowOrgManager, roleManager, userId,
          "Process", "Process.Start")) {
        if (startStatusList == null) {
          startStatusList = new ArrayList();
        }
        startStatusList.add(status.createStatus());
      }
    }
    // 按sortIndex排序
    sortStatus(startStatusList);
    return startStatusList;
  }

  public ProcessInfo createProcessInfo() {
    ProcessInfo info = new ProcessInfo();
    info.setSortIndex(this.sortIndex);
    // ProcessInfo.id gets the business index, while processId gets the definition id.
    info.id = this.index;
    info.createDate = this.createDate;
    info.desc = this.getDesc();
    info.name = this.getName();
    info.processId = this.getId();
    info.type = this.getType();
    info.updateDate = this.updateDate;
    info.flowType = flowType;
    // 把流程的类型也设置上
    if (flowType.equals("workflow")) {
      info.flowTypeName = MessageUtil.getString("Process.Workflow");
    }
    else {
      info.flowTypeName = MessageUtil.getString("Process.Sessionflow");
    }
    return info;
  }

  /**
   * 返回createDate
   * 
   * @return createDate
   */
  public Date getCreateDate() {
    return createDate;
  }

  /**
   * 返回updateDate
   * 
   * @return updateDate
   */
  public Date getUpdateDate() {
    return updateDate;
  }

  /**
   * 设置createDate
   * 
   * @param value
   *        createDate
   */
  public void setCreateDate(Date value) {
    createDate = value;
  }

  /**
   * 设置updateDate
   * 
   * @param value
   *        updateDate
   */
  public void setUpdateDate(Date value) {
    updateDate = value;
  }

  public List getStartParamList(String statusId) throws BPMException {
    BPMStatus status = null;
    // A null id means the start node. A missing status, or a null id when no start node exists,
    // throws STATUS_NOT_EXITE_IN_PROCESS with the id and the process index.
    if (statusId == null) {
      status = this.start;
    }
    else {
      status = this.getStatusById(statusId);
    }
    if (status == null) {
      throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] {
          statusId, this.getIndex() });
    }
    return status.getInputParamList();
  }

  public BPMFormdatas getStartFormDatas(String nodeId) throws BPMException {
    BPMAbstractNode node = null;
    // A null or blank id picks the start node. Otherwise statuses are searched first and
    // activities after; for example, "act1" not found among statuses is then looked up among
    // activities.
    if (nodeId == null || nodeId.trim().equals("")) {
      node = this.start;
    }
    else {
      node = this.getStatusById(nodeId);
    }
    if (node == null) {
      node = this.getActivityById(nodeId);
    }
    if (node == null) {
      throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] {
          nodeId, this.getIndex() });
    }
    BPMFormdatas datas = node.getInputFormdatas();
    // When the node has no stored input form data, new data is built from the node and this
    // process.
    if (datas == null) {
      datas = node.createFormDatas(this);
    }
    return datas;
  }

  public Map getStartParamDatas(String statusId) throws BPMException {
    BPMStatus status = null;
    // Same lookup as getStartParamList, searching statuses only, but it returns the parameter
    // values computed against this process.
    if (statusId == null) {
      status = this.start;
    }
    else {
      status = this.getStatusById(statusId);
    }
    if (status == null) {
      throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] {
          statusId, this.getIndex() });
    }
    return status.getInputParamDatas(this);
  }

  /**
   * 得到当前流程的返回结果
   * 
   * @throws BPMException
   */
  public FormDatas getReturnFormDatas(String nodeId) throws BPMException {
    BPMAbstractNode node = null;
    // Unlike getStartFormDatas, only null (not a blank string) selects the start node; a blank id
    // goes through the status and activity lookups.
    if (nodeId == null) {
      node = this.start;
    }
    else {
      node = this.getStatusById(nodeId);
    }
    if (node == null) {
      node = this.getActivityById(nodeId);
    }
    if (node == null) {
      throw new BPMException("STATUS_NOT_EXITE_IN_PROCESS", new Object[] {
          nodeId, this.getIndex() });
    }
    // The node's stored output data is used if present; otherwise return data is built against
    // this process.
    BPMFormdatas datas = node.getOutputFormdatas();
    if (datas == null) {
      datas = node.createReturnFormDatas(this);
    }
    return datas;
  }

  /**
   * 用于Process.CaseQueryInfo权限
   * 
   * @param workFlowOrgManager
   * @param roleManager
   * @param userId
   * @return
   */
  public List getCanDoHumenActivityList(
      WorkFlowOrgManager workFlowOrgManager, RoleManager roleManager,
      String userId) {
    List list = null;
    if (!checkACL(workFlowOrgManager, roleManager, userId, "Process",
        "Process.CaseQueryInfo")) {
      return null;
    }
    Iterator iter = this.activities.values().iterator();
    while (iter.hasNext()) {
      BPMAbstractNode node = (BPMAbstractNode) iter.next();
      if (node.getBPMObjectType() == ObjectName.BPMHumenActivity) {
        BPMHumenActivity activity = (BPMHumenActivity) node;
      }
    }
    return list;
  }

  public void clearCacheInfo() {
    // Clears the process ACL, the candidate list and ACL of each human activity, and the ACL of
    // every status. Other activity types keep their ACLs.
    this.setAcl(null);
    Iterator iter = this.activities.values().iterator();
    while (iter.hasNext()) {
      BPMAbstractNode node = (BPMAbstractNode) iter.next();
      if (node.getBPMObjectType() == ObjectName.BPMHumenActivity) {
        BPMHumenActivity activity = (BPMHumenActivity) node;
        activity.setCandidateList(null);
        activity.setAcl(null);
      }
    }
    iter = this.statuses.values().iterator();
    while (iter.hasNext()) {
      BPMAbstractNode node = (BPMAbstractNode) iter.next();
      node.setAcl(null);
    }
  }

  /**
   * 返回actionClass
   * 
   * @return actionClass
   */
  public Class getActionClass() {
    return actionClass;
  }

  /**
   * 设置actionClass
   * 
   * @param value
   *        actionClass
   */
  public void setActionClass(Class value) {
    actionClass = value;
  }

  /**
   * Creates a new instance on each call. If instantiation fails, the stack trace is printed and
   * null is returned.
   */
  public Object getActionClassObject() {
    if (this.actionClass == null) {
      return null;
    }
    else {
      try {
        return this.actionClass.newInstance();
      }
      catch (InstantiationException e) {
        e.printStackTrace();
        return null;
      }
      catch (IllegalAccessException e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  private Boolean hasTimeNode;

  /**
   * Computed on the first call and cached in hasTimeNode. The cached answer is not recomputed if
   * the activity set changes later through addChild, removeChild or fromXML.
   */
  public boolean hasTimeNode() {
    if (hasTimeNode != null) {
      return hasTimeNode.booleanValue();
    }
    Iterator iter = this.activities.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      BPMActivity activity = (BPMActivity) entry.getValue();
      if (activity.getBPMObjectType() == ObjectName.BPMTimeActivity) {
        hasTimeNode = Boolean.TRUE;
        return true;
      }
    }
    hasTimeNode = Boolean.FALSE;
    return false;
  }

  private Boolean hasDeadlineNode;

  /**
   * True when any human activity has a policy whose dealTerm parses to a positive long.
   * NumberUtils.toLong returns 0 for null or unparsable text, so "abc" or "0" give false and "30"
   * gives true. The result is cached like hasTimeNode.
   */
  public boolean hasDeadlineNode() {
    if (hasDeadlineNode != null) {
      return hasDeadlineNode.booleanValue();
    }
    Iterator iter = this.activities.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      BPMActivity activity = (BPMActivity) entry.getValue();
      if (activity.getBPMObjectType() == ObjectName.BPMHumenActivity) {
        BPMHumenActivity humenActivity = (BPMHumenActivity) activity;
        if (humenActivity.getRentedexPolicy() != null && org.apache.commons.lang.math.NumberUtils
            .toLong(humenActivity.getRentedexPolicy().getdealTerm()) > 0) {
          hasDeadlineNode = Boolean.TRUE;
          return true;
        }
      }
    }
    hasDeadlineNode = Boolean.FALSE;
    return false;
  }

  private Boolean hasEventNode;

  /**
   * Cached the same way; true as soon as any activity is an event activity.
   */
  public boolean hasEventNode() {
    if (hasEventNode != null) {
      return hasEventNode.booleanValue();
    }
    Iterator iter = this.activities.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      BPMActivity activity = (BPMActivity) entry.getValue();
      if (activity.getBPMObjectType() == ObjectName.BPMEventActivity) {
        hasEventNode = Boolean.TRUE;
        return true;
      }
    }
    hasEventNode = Boolean.FALSE;
    return false;
  }

  /**
   * 流程是否存在消息启动节点
   * 
   * @return boolean
   */
  public boolean hasMessageStartStatus() {
    boolean hasMsgStartNode = false;
    Iterator iter = this.statuses.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      BPMStatus value = (BPMStatus) entry.getValue();
    }
    return hasMsgStartNode;
  }

  /**
   * 获得消息启动节点列表
   * 
   * @return List
   */
  public List getMessageStartStatusList() {
    List list = new ArrayList();
    Iterator iter = this.statuses.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      BPMStatus value = (BPMStatus) entry.getValue();
    }
    return list;
  }

  /**
   * 返回sortIndex
   * 
   * @return sortIndex
   */
  public int getSortIndex() {
    return sortIndex;
  }

  /**
   * 设置sortIndex
   * 
   * @param value
   *        sortIndex
   */
  public void setSortIndex(int value) {
    this.sortIndex = value;
  }

  /**
   * 获取所有子流程节点的子流程ID
   * 
   * @param subProcessIdList
   */
  public void getSubProcessIds(List subProcessIdList) {
    // Appends to the caller's list without clearing it, so two sub-process nodes with the same
    // sub-process id add that id twice.
    List list = getActivitiesList();
    for (int i = 0; i < list.size(); i++) {
      BPMAbstractNode node = (BPMAbstractNode) list.get(i);
      if (node.getBPMObjectType() == ObjectName.BPMSubProcess) {
        BPMSubProcess subProcessNode = (BPMSubProcess) node;
        subProcessIdList.add(subProcessNode.getSubProcessId());
      }
    }
  }

  public String toPeopleMap() {
    List<String> people = new ArrayList<String>();
    int style = 1; // 0并发，1串发，2多层
    List<BPMAbstractNode> nodes = getActivitiesList();
    for (BPMAbstractNode node : nodes) {
      if ((node instanceof BPMHumenActivity)
          || (node instanceof BPMTimeActivity)) {
        String partyId = getParty(node);
        people.add(partyId);
      }
      if (node instanceof BPMAndRouter) {
        style = 0;
      }
    }
    String result = StringUtils.join(people.toArray(), ",");
    String styleName = style == 0 ? "并发" : style == 1 ? "串发" : "多层";
    result = "[" + styleName + "]" + result;
    return null;
  }

  /**
   * Joins the party names of the node's actors with commas; for example, actors with parties "A"
   * and "B" give "A,B". No actors give an empty string, and a node that is neither a human nor a
   * timer activity gives null.
   */
  private static String getParty(BPMAbstractNode node) {
    if (!(node instanceof BPMHumenActivity)
        && !(node instanceof BPMTimeActivity)) {
      return null;
    }
    List<BPMActor> actors = node.getActorList();
    String label = "";
    boolean first = true;
    for (BPMActor actor : actors) {
      String partyName = actor.getParty().getName();
      if (first) {
        label += partyName;
      }
      else {
        label += "," + partyName;
      }
      first = false;
    }
    return label;
  }

  public String getIsShowShortName() {
    return isShowShortName;
  }

  public void setIsShowShortName(String isShowShortName) {
    this.isShowShortName = isShowShortName;
  }

  public String getModifyNum() {
    return modifyNum;
  }

  public void setModifyNum(String modifyNum) {
    this.modifyNum = modifyNum;
  }

  public String getModifyUser() {
    return modifyUser;
  }

  public void setModifyUser(String modifyUser) {
    this.modifyUser = modifyUser;
  }

  /**
   * Follows the node's down transitions and collects the human activities they reach directly,
   * recursing through AND and conditional routers. Other node types are ignored. Example: links to
   * H1 and to router R with links to H2 and H3 give [H1, H2, H3]. A link that reaches an End makes
   * this level return an empty list, discarding what it had found so far, while an enclosing
   * level's loop simply continues.
   */
  public static List<BPMHumenActivity> findDirectHumenChildrenCascade(
      final BPMAbstractNode current_node) {
    List<BPMHumenActivity> result = new ArrayList<BPMHumenActivity>();
    List<BPMTransition> down_links = current_node.getDownTransitions();
    if (down_links == null) {
      return result;
    }
    for (BPMTransition down_link : down_links) {
      BPMAbstractNode node = down_link.getTo();
      if (node instanceof BPMHumenActivity) {
        result.add((BPMHumenActivity) node);
      }
      else if ((node instanceof BPMAndRouter)
          || (node instanceof BPMConRouter)) {
        List<BPMHumenActivity> children = findDirectHumenChildrenCascade(node);
        result.addAll(children);
      }
      else if (node instanceof BPMEnd) {
        return new ArrayList<BPMHumenActivity>(0);
      }
    }
    return result;
  }

  /**
   * Returns the live link list in insertion order, not a copy.
   */
  public List<BPMTransition> getLinks() {
    return this.linkList;
  }
}
