/*
 * Reports a required data item by its name and id, together with its own error text.
 */
package net.brirozo.bpm.engine.exception;

/**
 * 数据必输异常
 *
 */
public class DataRequiredException extends BPMException {
	private String dataName;
	private String dataId;
	private String errorMessage;
	
	public DataRequiredException(String dataName,String dataId,String errorMessage) {
		// Passes an empty code, so getMessage goes through MessageUtil with null args;
		// errorMessage is read only through its getter.
		super("");
		this.dataName = dataName;
		this.dataId = dataId;
		this.errorMessage= errorMessage;
	}

	public String getDataId() {
		return dataId;
	}

	public String getDataName() {
		return dataName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
