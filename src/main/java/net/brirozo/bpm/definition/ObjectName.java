/*
 * Integer type codes for each kind of BPM object, running from 0 to 17, plus predicates that
 * classify an object by the code its getBPMObjectType returns. Callers compare these codes rather
 * than class types.
 */
package net.brirozo.bpm.definition;

/**
 *  Type codes of the BPM objects.
 *
 */

public class ObjectName {
    /**
     * Codes are distinct and consecutive, so the next unused value is 18.
     */
    public final static int BPMProcess = 0;
    public final static int BPMActivity = 1;
    public final static int BPMAndRouter = 2;
    public final static int BPMConRouter = 3;
    public final static int BPMEnd = 4;
    public final static int BPMEventActivity = 5;
    public final static int BPMHumenActivity = 6;
    public final static int BPMPolicy = 7;
    public final static int BPMStart = 8;
    public final static int BPMStatus = 9;
    public final static int BPMTimeActivity = 10;
    public final static int BPMTransition = 11; 
    public final static int BPMSubProcess = 12;
    public final static int BPMActor = 13;
    public final static int BPMActors = 14;
    public final static int BPMNote = 15;
    public final static int BPMDataField = 16;
    public final static int BPMRentedexPolicy = 17;
    
    /**
     * True for status, start and end codes; any other code gives false, and a null obj throws at
     * the type lookup.
     */
    public static boolean isStatusObject(BPMObject obj){
        int type = obj.getBPMObjectType();
        if(  type == BPMStatus || type == BPMStart || type == BPMEnd ){
            return true;
        }
        return false;
    }
    
    /**
     * True only for code 2, so the conditional router (3) is not counted.
     */
    public static boolean isAndRouterObject(BPMObject obj){
    	int type = obj.getBPMObjectType();
    	if(type == BPMAndRouter){
    		return true;
    	}
    	return false;
    }
}
