/*
 * Holds one node's entry in a case's detail log: its node id, a numeric state and two string
 * attributes. The entry can be written out as "nodeId stateName" text through toString, or as an
 * XML element through toXML. The object is serializable, but the attribute fields have getters
 * only.
 */
package net.brirozo.bpm.engine.wapi;

import java.io.Serializable;

import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.xml.StringXMLElement;

public class CaseDetailLog implements Serializable{

    public CaseDetailLog(){};

    public static final long serialVersionUID = 1l;

    public String nodeId;

    /**
     * Starts at STATE_NORMAL, and getStateName shows any code outside 2 to 8 with the normal text.
     */
    protected int state = STATE_NORMAL;

    protected String attri_1;

    protected String attri_2;

    /**
     * For example, nodeId "n1" with state 3 gives "n1 " followed by the FINISHED message text, and
     * a null nodeId prints as "null".
     */
    public String toString(){
        return (new StringBuilder()).append(nodeId).append(" ").append(getStateName()).toString();
    }

    /**
     * Checks each known code in turn and returns the text MessageUtil gives for the matching key;
     * STATE_NORMAL and unknown codes such as 0 or 9 fall through to the NORMAL key.
     */
    private String getStateName(){
        if(state == STATE_READY)
            return MessageUtil.getString("CaseDetailLog.STATE_READY");

        if(state == STATE_FINISHED)
            return MessageUtil.getString("CaseDetailLog.STATE_FINISHED");

        if(state == STATE_CANCEL)
            return MessageUtil.getString("CaseDetailLog.STATE_CANCEL");

        if(state == STATE_RUN)
            return MessageUtil.getString("CaseDetailLog.STATE_RUN");

        if(state == STATE_STOP){
            return MessageUtil.getString("CaseDetailLog.STATE_STOP");
        }

        if(state == STATE_ZCDB){
            return MessageUtil.getString("CaseDetailLog.STATE_ZCDB");
        }

        if(state == STATE_INFORM){
            return MessageUtil.getString("CaseDetailLog.STATE_INFORM");
        }

        return MessageUtil.getString("CaseDetailLog.STATE_NORMAL");
    }

    public int getState() {
        return state;
    }

    /**
     * Appends one child named F under the given element with N for the node id, S for the state as
     * decimal text (state 5 gives "5"), and A1 and A2 for the two attributes.
     */
    public void toXML(StringXMLElement element){
        StringXMLElement retNode = element.addElement("F");
        retNode.addAttribute("N",nodeId);
        retNode.addAttribute("S", Integer.toString(state));
        retNode.addAttribute("A1", getAttri_1());
        retNode.addAttribute("A2", getAttri_2());
    }


    /**
     * Codes 1 to 8; getStateName maps each to its own message key.
     */
    public static final int STATE_NORMAL = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_FINISHED = 3;
    public static final int STATE_CANCEL = 4;
    public static final int STATE_RUN = 5;
    public static final int STATE_STOP = 6;
    public static final int STATE_ZCDB = 7;
    public static final int STATE_INFORM = 8;

    public String getAttri_1() {
        return attri_1;
    }

    public String getAttri_2() {
        return attri_2;
    }

}
