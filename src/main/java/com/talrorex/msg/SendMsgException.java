/*
 * Checked exception that reports send and lookup failures, with the usual message and cause
 * constructors.
 */
package com.talrorex.msg;

public class SendMsgException extends Exception {
	private static final long serialVersionUID = 1L;
	public SendMsgException(){}
	
	public SendMsgException(String message, Throwable cause){
		super(message,cause);
	}
	
	public SendMsgException(String message){
		super(message);
	}

	public SendMsgException(Throwable cause) {
		super(cause);
	}

}
