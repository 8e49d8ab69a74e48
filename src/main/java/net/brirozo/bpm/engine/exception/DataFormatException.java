/*
 * Reports malformed data, passing code DATA_FORMAT_ERROR and one combined message to BPMException
 * while keeping name, id and message apart for getters.
 */
package net.brirozo.bpm.engine.exception;

/**
 * 数据格式异常
 */

public class DataFormatException extends BPMException {
	private String dataName;
	private String dataId;
	private String errorMessage;
	
	public DataFormatException(String dataName,String dataId,String errorMessage) {
		// For example, name "order", id "42" and message "bad date" give "order [42] bad date"; a
		// null part shows as "null".
		super("DATA_FORMAT_ERROR", dataName + " [" + dataId + "] " + errorMessage);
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
