/*
 * Serializable snapshot of a node's id, name and object type taken at construction, so later
 * changes to the node are not seen; for name Approve and id a1, toString gives Approve(id:a1).
 */
package net.brirozo.bpm.engine.execute;

import java.io.Serializable;

import net.brirozo.bpm.definition.BPMAbstractNode;

/**
 * case中处于准备态的节点(活动或状态)
 */
public class ReadyNode implements Serializable {

    public static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int type;

    public ReadyNode(BPMAbstractNode node) {
        this.id = node.getId();
        this.name = node.getName();
        this.type = node.getBPMObjectType();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 节点的类型(BPMObjectType)
     */
    public int getType() {
        return type;
    }

    public String toString() {
        return name + "(id:" + id + ")";
    }
}
