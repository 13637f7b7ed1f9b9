/*
 * Callback given each received message or error, wrapped in a Result.
 */
package com.talrorex.msg.receive;

public interface CallBack{
	public void call(Result result) ;
}
