/*
 * Conditional routing activity that differs from BPMActivity only in the object type code it
 * reports.
 */
package net.brirozo.bpm.definition;

/**
 * 选择路由
 */

public class BPMConRouter extends BPMActivity {
    static final long serialVersionUID = 1L;
    public BPMConRouter(String id,String name) {
        super(id,name);
    }
    public int getBPMObjectType(){
        return ObjectName.BPMConRouter;
    }
}
