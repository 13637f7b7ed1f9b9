/*
 * Outcome of one poll, either a message or an error.
 */
package com.talrorex.msg.receive;

import com.talrorex.msg.vo.Message;

public class Result implements Runnable{
	private boolean success=true;
	private Throwable err;
	private Message msg;
	private CallBack call;
	public void setCall(CallBack call) {
		this.call = call;
	}
	public Result(){
		
	}
	public Result(Message msg){
		this.msg = msg;
	}
	public Message getMsg() {
		return msg;
	}
	public void setMsg(Message msg) {
		this.msg = msg;
	}
	public void setErr(Throwable err) {
		// success follows err, so setErr(null) makes the result successful again; a new Result
		// starts out successful.
		this.err = err;
		this.success=err==null;
	}
	public boolean isSuccess() {
		return success;
	}
	public Throwable getErr() {
		return err;
	}
	@Override
	public void run() {
		try {
			// Exceptions from the callback are printed, not thrown.
			this.call.call(this);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
