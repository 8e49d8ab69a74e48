/*
 * Asks the process-definition manager of the engine named Engine_1 for the human activities that
 * follow given nodes in two process definitions. It prints each returned list. If any lookup
 * throws BPMException, the test fails with the exception message.
 */
package net.brirozo.bpm.definition.test;

import java.util.List;

import junit.framework.TestCase;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

public class testProcess extends TestCase{

    public void test_1(){ 
        try{
            ProcessDefManager manager = WAPIFactory.getProcessDefManager("Engine_1");
            // A null node id is passed here, while the later calls each name a specific node.
            List acts = manager.getNextHumenActivitis("activity_status", null);
            System.out.println(acts);
            
            acts = manager.getNextHumenActivitis("activity_status", "HumenNode_1");
            System.out.println(acts);
            
            acts = manager.getNextHumenActivitis("activity_status", "Node_0");
            System.out.println(acts);
            
            acts = manager.getNextHumenActivitis("vacation_main", "HumenNode_0");
            System.out.println(acts);
        }
        catch(BPMException e){
            fail(e.getMessage());
        }
    }
}
