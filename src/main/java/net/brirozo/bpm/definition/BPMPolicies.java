/*
 * Keeps an ordered list of BPMPolicy entries under a parent object, filled from "action" child
 * elements and written back inside an "actions" element. The list stays null until fromXML finds
 * an action or addPolicy is called, so every reader checks for null first. Entries are matched by
 * id in checkId and by event id in getPoliciesByEventId.
 */
package net.brirozo.bpm.definition;

import java.util.ArrayList;
import java.util.Iterator;

import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class BPMPolicies extends BPMObject {
  private BPMObject parent = null;
  private ArrayList policies = null;

  /**
   * serialVersionUID.
   */
  static final long serialVersionUID = 1L;

  public BPMPolicies() {
    super("id", "policies");
  }

  public void check(Checker checker) {
    super.check(checker);
    check(this.policies, checker);
  }

  public void toXML(StringXMLElement retRoot) {
    // A null list and an empty list both write nothing, not even the wrapper element.
    if ((policies == null) || (policies.size() <= 0)) {
      return;
    }
    StringXMLElement actions = retRoot.addElement("actions");
    for (int i = 0; i < policies.size(); i++) {
      BPMPolicy policy = (BPMPolicy) policies.get(i);
      policy.toXML(actions);
    }
  }

  public void fromXML(Element node) {
    Iterator actionIterator = node.elementIterator("action");
    while (actionIterator.hasNext()) {
      if (policies == null) {
        this.policies = new ArrayList();
      }
      Element actionNode = (Element) actionIterator.next();
      // The empty id and name are placeholders that policy.fromXML fills from the element.
      BPMPolicy policy = new BPMPolicy("", "");
      policy.fromXML(actionNode);
      this.policies.add(policy);
    }

  }

  /**
   * Counts the policies whose id equals the given one, and returns 0 when there is no list. A
   * result above 1 means the id is used more than once.
   */
  public int checkId(String id) {
    if (this.policies == null) {
      return 0;
    }
    int num = 0;
    for (int i = 0; i < this.policies.size(); i++) {
      if (((BPMPolicy) policies.get(i)).getId().equals(id)) {
        num++;
      }
    }
    return num;
  }

  public String getSmallIcon() {
    return "policy_small";
  }

  public String getLargeIcon() {
    return "policy_large";
  }

  public BPMObject getParent() {
    return parent;
  }

  public void setParent(BPMObject parent) {
    this.parent = parent;
  }

  public void addPolicy(BPMPolicy add) {
    if (this.policies == null) {
      this.policies = new ArrayList();
    }
    this.policies.add(add);
  }

  public void removePolicy(BPMPolicy remove) {
    if (this.policies == null) {
      return;
    }
    this.policies.remove(remove);
  }

  /**
   * Returns the live list, which may be null. Changes to it change this object.
   */
  public ArrayList getPolicieList() {
    return this.policies;
  }

  /**
   * Returns the first policy with a matching event id, or null when none matches or the list was
   * never created.
   */
  public BPMPolicy getPoliciesByEventId(int eventId) {
    if (this.policies == null) {
      return null;
    }
    for (int i = 0; i < this.policies.size(); i++) {
      BPMPolicy policy = (BPMPolicy) this.policies.get(i);
      if (policy.getEventId() == eventId) {
        return policy;
      }
    }
    return null;
  }

  public void setPolicieList(ArrayList policyList) {
    this.policies = policyList;
  }

  @Override
  public int getBPMObjectType() {
    return 0;
  }

}
