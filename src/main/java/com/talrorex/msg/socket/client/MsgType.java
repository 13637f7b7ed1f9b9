package com.talrorex.msg.socket.client;

/**
 * The ordinal is the value on the wire, read as a 2-byte short, so reordering the constants
 * changes the protocol.
 */
public enum MsgType {
	//0 唯一标识
	nanoid,
	// 1发送文件
	file,
	//2 发送消息
	message,
	//3 连接成功
	mConnect,
	//4 关闭
	mClose,
	//5 数据发送
	mData,
	//6 数据发送
	mDataList,
	//7 ping
	mPing,
	//8 连接失败
	mConnectErr,
	//9 发送用户连接
	mSendConn,
	// 10 请求
	mRequest,
	// 11 响应
	mResponse,
	//12 发送关闭
	mSendClose;
}
