/*
 * Picks a receiver at connect time, then builds the message sender and the online-user lookup
 * around the session that receiver opened. The constructors only store host, app id, user code
 * (default "#system#"), task size (default 2) and receive port (default 0); no network work
 * happens until connect. send() and onlineUser() throw SendMsgException until connect has run.
 */
package com.talrorex.msg;

import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.ReceiveMsg;
import com.talrorex.msg.receive.ReceiveMsgI;
import com.talrorex.msg.socket.client.SocketReceiveMsg;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MsgClient {
	private String appId;
	public String userCode="#system#";
	private ReceiveMsgI receiveMsg;
	private SendMsg send;
	private OnlineUser onlineUser;
	/**
	 * This one context is shared by the receiver, sender and lookup created in connect.
	 */
	private HttpContext localContext=new BasicHttpContext();
	private HttpHost target;
	int taskSize=2;
	int receivePort=0;
	public MsgClient(String hostname, int port, String appId,String userCode) {
		this(hostname, port,appId,userCode,2);
	}
	public MsgClient(String hostname, int port, String appId,int taskSize,int receivePort) {
		this(hostname, port,appId,"#system#",taskSize);
		this.receivePort=receivePort;
	}
	public MsgClient(String hostname, int port, String appId,String userCode,int taskSize,int receivePort) {
		this(hostname, port,appId,userCode,taskSize);
		this.receivePort=receivePort;
	}
	
	public MsgClient(String hostname, int port, String appId,String userCode,int taskSize) {
		this(hostname, port,appId);
		this.userCode=userCode;
		this.taskSize=taskSize;
	}
	
	public MsgClient(String hostname, int port, String appId) {
		this.appId=appId;
		target=new HttpHost(hostname, port, "http");
	}

	/**
	 * Closes the sender only once connect has set both fields; a socket receiver is closed too, and
	 * the HTTP receiver ends when the server answers the closed session.
	 */
	public void close(){
		if(receiveMsg!=null && send!=null){
			send.close();
			if(receiveMsg instanceof SocketReceiveMsg) {
				((SocketReceiveMsg)receiveMsg).close();
			}
		}
	}
	
	
	public void connect(CallBack callReceive) throws IOException{
		// Port 0 means receiving over HTTP with the shared context; any other value opens a socket
		// receiver on the same host at that port.
		if(receivePort==0){
			receiveMsg=new ReceiveMsg(target,localContext);
		}else{
			receiveMsg=new SocketReceiveMsg(target.getHostName(), receivePort);
		}
		receiveMsg.connect(appId, userCode, callReceive, taskSize);
		// The sender is created only after the receiver connects, because it carries the
		// receiver's session id as its nanoid default parameter.
		send=new SendMsg(target,localContext,String.valueOf(receiveMsg.getSessionId()),appId,userCode);
		onlineUser=new OnlineUser(target,localContext,appId);
	}
	
	public SendMsg send() throws SendMsgException{
		if(send==null){
			throw new SendMsgException("请先调用connect连接服务器");
		}
		return send;
	}
	
	public OnlineUser onlineUser() throws SendMsgException{
		if(onlineUser==null){
			throw new SendMsgException("请先调用connect连接服务器");
		}
		return onlineUser;
	}
	
}
