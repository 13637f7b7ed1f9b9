/*
 * Contract for opening a receiving session and reading its id.
 */
package com.talrorex.msg.receive;

import java.io.IOException;

public interface ReceiveMsgI {
	void connect(String srcAppId,String userCode,CallBack call,int taskSize) throws IOException;
	Long getSessionId();
}
