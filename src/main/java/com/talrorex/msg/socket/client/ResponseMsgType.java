package com.talrorex.msg.socket.client;

/**
 * Decoded by ordinal from a 2-byte short, so the order of the constants is part of the wire
 * format.
 */
public enum ResponseMsgType {
	notOnlineErr,//用户不在线
	sendErr,//发送失败
	waitTimeoutErr,//等待超时
	ResponseOK,//响应成功
	ResponseMsg;
}
