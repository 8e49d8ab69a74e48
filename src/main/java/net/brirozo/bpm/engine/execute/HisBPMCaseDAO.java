/*
 * Defines a serializable historical case record that adds only constants to BPMCase.
 */
package net.brirozo.bpm.engine.execute;

import java.io.Serializable;

/**
 * 历史案例记录
 */
public class HisBPMCaseDAO extends BPMCase implements Serializable
{
	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	public static final long serialVersionUID = 6159098060913698656L;
	public static final String className ="net.brirozo.HisBPMCase";
}
