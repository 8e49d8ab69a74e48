/*
 * A JUnit test that starts the workflow engine and registers two sample process definitions in a
 * domain's development area. testAddProcess passes each definition to AddProcess, which adds it or
 * updates it, then calls setProcessInDevReady with false.
 */
package net.brirozo.bpm.engine.processdef.test;

import junit.framework.TestCase;

import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.test.testProcessDef;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;

public class TestProcess extends TestCase {
	
	/**
	 * Constructor for TestProcess.
	 * @param name
	 * @throws BPMException
	 */
	public TestProcess(String name) throws BPMException {
		super(name);
		
		}

	public static void main(String[] args) {
		
	}
	
	public void testAddProcess() throws BPMException{		
		// initEngine must run before any manager is fetched; the JWorkShop manager returned on the
		// next line is not kept.
		WAPIFactory.initEngine(null);
		WAPIFactory.getProcessDefManager("JWorkShop");
		
		AddProcess(new testProcessDef("").testCreateProcess1());		
		AddProcess(new testProcessDef("").testCreateProcess2());
	}
	
	/**
	 * Adds the process.
	 * @param process
	 * @throws BPMException
	 */
	public void AddProcess(BPMProcess process) throws BPMException {
		ProcessDefManager processDef = WAPIFactory.getProcessDefManager("Mydomain1");
		try {
			try {
				processDef.addProcessInDev(process);
			} catch (BPMException e) {
				// If adding raises code PROCESS_EXITE, the definition is updated as admin instead.
				// Any other failure is ignored, and the readiness call below still runs.
				if (e.getExceptionCode().equals("PROCESS_EXITE")) {
					processDef.updateProcessInDev("admin", process);
					
				}
			}
			processDef.setProcessInDevReady("admin", process.getId(), false);
		} catch (BPMException e) {
			e.printStackTrace();
		}
	}

}
