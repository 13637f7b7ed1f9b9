package com.talrorex.msg.receive;

import com.talrorex.msg.vo.Message;

import java.util.List;

/**
 * The server's answer to the first connection: the session id and the messages already waiting.
 * As in Result, success becomes false only when a non-null error is set.
 */
public class ConnectResult {
	private boolean success=true;
	private Throwable err;
	private long sessionId;
	private List<Message> msg;
	public void setErr(Throwable err) {
		this.err = err;
		this.success=err==null;
	}
	public boolean isSuccess() {
		return success;
	}
	public Throwable getErr() {
		return err;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	public List<Message> getMsg() {
		return msg;
	}
	public void setMsg(List<Message> msg) {
		this.msg = msg;
	}
}
