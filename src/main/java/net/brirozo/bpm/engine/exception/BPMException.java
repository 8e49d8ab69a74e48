/*
 * Defines the engine's checked exception, which carries either a wrapped cause or a string error
 * code with optional message arguments. Callers pass one of the constants below as the code.
 * getMessage turns the code and its arguments into text through MessageUtil.format, and falls back
 * to the standard Throwable message when no code was set, as with the cause-only constructor.
 */
package net.brirozo.bpm.engine.exception;

import net.brirozo.bpm.util.MessageUtil;

/**
 * Bpm引擎运行产生的异常</br>
 * 用于记录流程运行的错误或freeflow的执行错误
 */
public class BPMException extends Exception {
	/**
	 * Null only when the exception is built from a cause; getMessage uses it to choose between
	 * MessageUtil formatting and the inherited message.
	 */
	private String exceptionCode;
	/**
	 * Holds the caller's array reference rather than a copy, so later changes to that array show
	 * up in getMessage and getArgs; may be null.
	 */
	private Object[] args;

	// 以下定义了bpm的异常错误代码常量

	static public final String EXCEPTION_CODE_DATABASE_ERROR = "DATABASE_ERROR";

	static public final String EXCEPTION_CODE_DATABASE_NOT_EXSIT = "DATABASE_NOT_EXSIT";

	static public final String EXCEPTION_CODE_TABLE_NOT_EXSIT = "TABLE_NOT_EXSIT";

	static public final String EXCEPTION_CODE_DATABASE_MAP_ERROR = "DATABASE_MAP_ERROR";

	static public final String EXCEPTION_CODE_NEED_DATABASE = "NEED_DATABASE";

	static public final String EXCEPTION_CODE_SYSTEM_ERROR = "SYSTEM_ERROR";

	static public final String EXCEPTION_CODE_PROCESS_EXITE = "PROCESS_EXITE";

	static public final String EXCEPTION_CODE_CASE_NOT_EXITE = "CASE_NOT_EXITE";

	static public final String EXCEPTION_CODE_STATUS_NOT_EXITE_IN_PROCESS = "STATUS_NOT_EXITE_IN_PROCESS";


	static public final String EXCEPTION_CODE_DATAFIELD_NOT_EXITE_IN_PROCESS = "DATAFIELD_NOT_EXITE_IN_PROCESS";

	static public final String EXCEPTION_CODE_READYACTIVITY_NOT_EXITE_IN_CASE = "READYACTIVITY_NOT_EXITE_IN_CASE";

	static public final String EXCEPTION_CODE_PROCESS_NOT_EXITE_IN_RUN = "PROCESS_NOT_EXITE_IN_RUN";

	static public final String EXCEPTION_CODE_ACCESS_DENY = "ACCESS_DENY";

	static public final String EXCEPTION_CODE_START_PROCESS_NOT_FOUND = "START_PROCESS_NOT_FOUND";

	static public final String EXCEPTION_CODE_XML_ERROR = "XML_ERROR";

	static public final String EXCEPTION_CODE_NEED_INPUT_DATA = "NEED_INPUT_DATA";

	static public final String EXCEPTION_CODE_NEED_OUTPUT_DATA = "NEED_OUTPUT_DATA";

	static public final String EXCEPTION_CODE_ACTION_ERROR = "ACTION_ERROR";


	static public final String EXCEPTION_CODE_IO_ERROR = "IO_ERROR";

	static public final String EXCEPTION_CODE_WORKITEM_NOT_EXITE = "WORKITEM_NOT_EXITE";

	static public final String EXCEPTION_CODE_LINK_NOT_EXITE = "LINK_NOT_EXITE";

	static public final String EXCEPTION_CODE_SESSIONFLOW_NEED_DATAMAP = "SESSIONFLOW_NEED_DATAMAP";

	static public final String EXCEPTION_CODE_ENGINE_DOMAIN_NOT_EXIST = "ENGINE_DOMAIN_NOT_EXIST";

	static public final String EXCEPTION_CODE_INVALID_CLASS = "INVALID_CLASS";

	static public final String EXCEPTION_CODE_DATATYPE_NOT_EXITE = "DATATYPE_NOT_EXITE";

	static public final String EXCEPTION_CODE_DATATYPE_NOT_DATABASE = "DATATYPE_NOT_DATABASE";

	static public final String EXCEPTION_CODE_DATA_FORMAT_ERROR = "DATA_FORMAT_ERROR";

	static public final String EXCEPTION_CODE_TIMER_ERROR = "TIMER_ERROR";

	static public final String EXCEPTION_CODE_MESSAGE_ERROR = "MESSAGE_ERROR";

	static public final String EXCEPTION_CODE_WORKITEM_NOT_READY_STATE = "WORKITEM_NOT_READY_STATE";

	static public final String EXCEPTION_CODE_COMPILE_ERROR = "COMPILE_ERROR";

	static public final String EXCEPTION_CODE_NEED_EVENT = "NEED_EVENT";

	static public final String EXCEPTION_CODE_WORKITEM_STATE_ERROR = "WORKITEM_STATE_ERROR";


	/**
	 * No code is set, so getMessage returns the inherited message, which for this constructor is
	 * the cause's toString, or null when the cause is null.
	 */
	public BPMException(Throwable cause) {
		super(cause);
	}

	public BPMException(String exceptionCode) {
		super();
		this.exceptionCode = exceptionCode;
	}
	
	  /**
	   * A call such as new BPMException(code, null) binds here rather than to the single-argument
	   * form, because Object[] is the more specific parameter type; args is then null.
	   */
	  public BPMException(String exceptionCode, Object[] args) {
		super();
		this.exceptionCode = exceptionCode;
		this.args = args;
	}

	/**
	 * Wraps the single argument in a one-element array, so a null arg gives {null} rather than a
	 * null args field.
	 */
	public BPMException(String exceptionCode,Object arg)
	  {
		super();
		this.exceptionCode = exceptionCode;
		this.args =new Object[]{arg};
	  }
	public Object[] getArgs() {
		return args;
	}

	public String getMessage() {
		if(exceptionCode!=null)
		{
			// Any non-null code, even an empty one, takes this path, so the inherited message and
			// any cause text are not used.
			return MessageUtil.format(exceptionCode, args);
		}
		else
		{
			return super.getMessage();
		}
	}

	public String getExceptionCode() {
		return exceptionCode;
	}
}
