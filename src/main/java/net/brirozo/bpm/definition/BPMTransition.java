/*
 * Models a directed edge of a process definition between two BPMAbstractNode objects, carrying a
 * sort index, optional bend points and a set of condition attributes. A transition is tied into
 * the graph by attachSource and attachTarget, which add it to the source's down list and the
 * target's up list, and detachSource and detachTarget undo this. fromXML restores the id, name,
 * sort index, bend points and condition attributes from a dom4j element. toXML writes them back
 * along with both endpoint ids, so both endpoints must be set first. createTransition copies the
 * id, name and description into the engine's Transition object.
 */
package net.brirozo.bpm.definition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.wapi.Transition;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

public class BPMTransition extends BPMObject
{
    /**
     * Target node; attachTarget and setTo add this transition to its up-transition list.
     */
    private BPMAbstractNode to;

    /**
     * Source node; attachSource adds this transition to its down-transition list, while setFrom
     * only stores it.
     */
    private BPMAbstractNode from;

    /**
     * Null stands for no bend points: the list is created on first insert and reset to null when
     * the last point is removed, so callers of getBendpoints must handle null.
     */
    private List            bendpoints = null;

    final static long     serialVersionUID = 1L;

    /**
     * Class-wide counter shared by every instance; each constructor takes its current value as the
     * id and then increments it, so new transitions get "0", "1", "2" and so on until fromXML
     * overwrites the id.
     */
    private static int      idNum      = 0;

    private String          methodName;

    /**
     * Transient, so after Java deserialization this is null while methodName survives and the
     * Method has to be set again.
     */
    private transient Method method;

    private int            sortIndex;

    private int          conditionType;

    private String         formCondition;

    //附加条件按钮id
    private String         conditionId;
    private String         isForce;
    private String         conditionBase;
    private String		   conditionTitle;
    
    public String getIsForce() {
		return isForce;
	}

	public void setIsForce(String isForce) {
		this.isForce = isForce;
	}

	public int getConditionType() {
		return conditionType;
	}

	public void setConditionType(int conditionType) {
		this.conditionType = conditionType;
	}

	public String getFormCondition() {
		return formCondition;
	}

	public void setFormCondition(String formCondition) {
		this.formCondition = formCondition;
	}

	public String getConditionBase() {
		return conditionBase;
	}

	public void setConditionBase(String conditionBase) {
		this.conditionBase = conditionBase;
	}

	/**
	 * Builds a transition and links it into the graph at once; a null end is skipped by the attach
	 * methods.
	 */
	public BPMTransition(BPMAbstractNode from, BPMAbstractNode to)
    {
        super("", "");
        String id = String.valueOf(idNum);
        idNum++ ;
        this.setId(id);
        this.to = to;
        this.from = from;
        // Default condition type 3; fromXML falls back to the same value when the attribute is
        // absent or empty.
        this.conditionType = 3;
        formCondition = "";
        conditionId = "";
        isForce = "";
        conditionBase = "";
        this.conditionTitle = "";
        // Runs after the fields are set, because the attach methods read getFrom and getTo.
        attachSource();
        attachTarget();

    }

    /**
     * Builds an unlinked transition; both ends must be set before toXML, which reads their ids.
     */
    public BPMTransition()
    {
        super("", "");
        String id = String.valueOf(idNum);
        idNum++ ;
        this.setId(id);
        this.to = null;
        this.from = null;
        this.conditionType = 3;
        formCondition = "";
        conditionId = "";
        isForce = "";
        conditionBase = "";
        this.conditionTitle = "";
    }

    /**
     * 从xml读取元素.
     * 
     * @param node
     *                org.dom4j.Element
     */
    public void fromXML(Element node)
    {
        // Endpoints are not read here; they come from setFrom and setTo or the constructor.
        Map attibutes = Utils.getNodeAttributes(node);
        super.setId((String) attibutes.get("id"));
        super.setName((String) attibutes.get("name"));

        String value = (String) attibutes.get("sortIndex");
        if (value != null && !value.equals(""))
        {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException; an absent or
            // empty one gives 0.
            sortIndex = (Integer.valueOf(value)).intValue();
        } else
            sortIndex = 0;

        Iterator bendIterator = node.elementIterator("bend");
        while (bendIterator.hasNext())
        {
            Element pointNode = (Element) bendIterator.next();
            Map nodeAttributeMap = Utils.getNodeAttributes(pointNode);
            // The list is created only when at least one bend child exists, so an element with no
            // bend children leaves the field as it was.
            if (bendpoints == null) bendpoints = new ArrayList();
            Point point = new Point();

            // Coordinates are parsed as floats and truncated toward zero, so x="12.7" becomes 12;
            // a missing or non-numeric value makes the parse throw.
            point.x = (new Float((String) nodeAttributeMap.get("x")))
                    .intValue();
            point.y = (new Float((String) nodeAttributeMap.get("y")))
                    .intValue();
            bendpoints.add(point);
        }
        
        value = (String)attibutes.get("conditionType");
        if(value != null && !"".equals(value)){
        	conditionType = (Integer.valueOf(value)).intValue();
        }else{
        	conditionType = 3;
        }
        // These attributes get no default, unlike conditionType, and take whatever the attribute
        // map holds for them.
        formCondition = (String)attibutes.get("formCondition");
        conditionId = (String)attibutes.get("conditionId");
        isForce	    = (String)attibutes.get("isForce");
        conditionBase = (String)attibutes.get("conditionBase");
        conditionTitle = (String)attibutes.get("conditionTitle");
      }




    /**
     * Write the state of this object to xml retRoot
     * 
     * @param retRoot
     *                将要加入属性的xml root.
     */
    public void toXML(StringXMLElement retRoot)
    {
        // from and to must both be non-null here, since their ids are written without a check.
        super.toXML(retRoot);
        retRoot.addAttribute("from", from.getId());
        retRoot.addAttribute("to", to.getId());
        retRoot.addAttribute("sortIndex", Integer.toString(sortIndex));
        // Each bend point becomes a child bend element; entries are cast to the inner Point class,
        // so objects of any other type stored through insertBendpoint or setBendpoint make this
        // cast fail.
        if (bendpoints != null)
        {
            for (int i = 0; i < bendpoints.size(); i++)
            {
                Point point = (Point) bendpoints.get(i);
                StringXMLElement bend = retRoot.addElement("bend");
                bend.addAttribute("x", String.valueOf(point.x));
                bend.addAttribute("y", String.valueOf(point.y));
            }
        }
        retRoot.addAttribute("conditionType", Integer.toString(conditionType));
        retRoot.addAttribute("formCondition", formCondition);
        retRoot.addAttribute("conditionId",conditionId);
        retRoot.addAttribute("isForce",isForce);
        retRoot.addAttribute("conditionBase",conditionBase);
        retRoot.addAttribute("conditionTitle", conditionTitle);

    }

    public BPMAbstractNode getFrom()
    {
        return from;
    }

    public BPMAbstractNode getTo()
    {
        return to;
    }

    /**
     * Only replaces the stored source and fires a bendpoint change; the node's down list is not
     * touched, so attachSource is needed to register the transition there.
     */
    public void setFrom(BPMAbstractNode activity)
    {
        this.from = activity;
        this.firePropertyChange("bendpoint", null, null);
    }

    
    /**
     * Connects the source node to this transition.
     * 
     * @see BPMAbstractNode#addDownTransition(BPMTransition)
     */
    public void attachSource()
    {
        if (getFrom() == null) return;
        getFrom().addDownTransition(this);
    }

    /**
     * Connects the target node to this transition.
     * 
     * @see BPMAbstractNode#addUpTransition(BPMTransition)
     */
    public void attachTarget()
    {
        if (getTo() == null) return;
        getTo().addUpTransition(this);
    }

    /**
     * Disconnects the source node from this transition.
     * 
     * @see BPMAbstractNode#removeDownTransition(BPMTransition)
     */
    public void detachSource()
    {
        if (getFrom() == null) return;
        getFrom().removeDownTransition(this);
    }

    /**
     * Disconnects the target node from this transition.
     * 
     * @see BPMAbstractNode#removeUpTransition(BPMTransition)
     */
    public void detachTarget()
    {
        if (getTo() == null) return;
        getTo().removeUpTransition(this);
    }

    /**
     * Registers this transition in the new target's up list; the old target's list is left
     * unchanged, so detachTarget has to run first when re-targeting.
     */
    public void setTo(BPMAbstractNode activity)
    {
        this.to = activity;
        if (activity != null) activity.addUpTransition(this);
    }

    public List getBendpoints()
    {
        return bendpoints;
    }

    /**
     * Creates the list if needed; index must lie between 0 and the current size, as List.add
     * requires.
     */
    public void insertBendpoint(int index, Object point)
    {
        if (bendpoints == null) bendpoints = new ArrayList();
        bendpoints.add(index, point);
        this.firePropertyChange("bendpoint", null, null);
    }

    public void removeBendpoint(int index)
    {
        if (bendpoints == null) return;
        getBendpoints().remove(index);
        // Resetting to null keeps the no-bend-points state the same as before any point was added,
        // so toXML writes no bend elements.
        if (bendpoints.size() == 0) bendpoints = null;

        this.firePropertyChange("bendpoint", null, null);
    }

    /**
     * The index must name an existing entry, since List.set replaces and does not grow the list.
     */
    public void setBendpoint(int index, Object point)
    {
        if (bendpoints == null) bendpoints = new ArrayList();
        getBendpoints().set(index, point);

        this.firePropertyChange("bendpoint", null, null);
    }

    public void setBendpoints(List points)
    {
        this.bendpoints = points;
        this.firePropertyChange("bendpoint", null, null);
    }

    public int getBPMObjectType()
    {
        return ObjectName.BPMTransition;
    }

    /**
     * Coordinates of one bend point, filled by fromXML and written by toXML.
     */
    private class Point
    {
        public int x;

        public int y;
    }

    /**
     * Only id, name and description are copied; endpoints, sort index and conditions stay with
     * this definition object.
     */
    public Transition createTransition()
    {
        Transition trans = new Transition();
        trans.desc = getDesc();
        trans.id = getId();
        trans.name = getName();

        return trans;
    }

    
    
    public Method getMethod()
    {
        return method;
    }

    public String getMethodName()
    {
        return methodName;
    }

    /**
     * Not serialized (see the field), so it is lost across serialization while methodName is kept.
     */
    public void setMethod(Method method)
    {
        this.method = method;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    public int getSortIndex()
    {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex)
    {
        this.sortIndex = sortIndex;
    }

	public String getConditionId() {
		return conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}
	public String getConditionTitle() {
		return conditionTitle;
	}

	public void setConditionTitle(String conditionTitle) {
		this.conditionTitle = conditionTitle;
	}
}
