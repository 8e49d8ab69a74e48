/*
 * Plain holder for a node's id, name, description and batch number, with public fields and string
 * getters.
 */
package net.brirozo.bpm.engine.wapi;

public class NodeInfo {
    public String id;
    public String name;
    public String desc;
    public int batch;

    public NodeInfo(){
    }

    /**
     * Leaves out desc; for example, id "a", name "b" and batch 2 give "NodeInfo: id=a name=b
     * batch=2".
     */
    public String toString(){
        return new StringBuilder("NodeInfo: id=").append(id)
        .append(" name=").append(name)
        .append(" batch=").append(batch).toString();
    }

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
