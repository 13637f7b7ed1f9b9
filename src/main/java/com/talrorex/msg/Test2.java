/*
 * Console chat client: it reads a user name, connects a socket receiver to localhost port 7346
 * under app "test", prints incoming "chatMsg" messages, and lists online users. It then loops on
 * commands: "send" asks for a target user and text, "user" lists online users again, and "exit"
 * closes the connection; other words are ignored.
 */
package com.talrorex.msg;

import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.Result;
import com.talrorex.msg.socket.client.SocketReceiveMsg;
import com.talrorex.msg.util.ContextXML;
import com.talrorex.msg.vo.Message;
import com.talrorex.msg.vo.UserInfo;

import java.util.List;
import java.util.Scanner;

public class Test2 {
	public static void main(String[] args) throws InterruptedException {
		Scanner sc=new Scanner(System.in);
		System.out.println("为自己找个名字:");
		String user=sc.next();
		final SocketReceiveMsg client=new SocketReceiveMsg("127.0.0.1", 7346,"test",user,2);
		try {
			System.out.println("正在连接...");
			client.connect(new CallBack() {
						@Override
						public void call(Result result) {
							if(result.isSuccess()){
								Message msg=result.getMsg();
								// Failed results and other message types are dropped without
								// output.
								if("chatMsg".equals(msg.getType())) {
									System.out.println("收到消息---"+msg.getSrcUser()+":"+msg.getMsg()+" \n "+msg.getSendTime());
									System.out.println("---------------无敌分割线----------------");
								}
							}
						}
					}
			);
			System.out.println("成功连接了");
		 	onlineUser();
		 	boolean stop=false;
		 	while(!stop) {
		 		// Each command is one whitespace-delimited word.
		 		String cmd=sc.next();
		 		if("exit".equals(cmd)){
		 			client.close();
		 			break;
		 		}
		 		cmd(client, cmd, sc);
		 	}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * The lookup goes over HTTP to port 8081 on the host read by ContextXML, separate from the
	 * socket connection.
	 */
	static OnlineUsers onlineUser=new OnlineUsers(new ContextXML().getCenterIp(), 8081, "test");
	public static void onlineUser() {
		// 获取在线用户
		try {
			List<UserInfo> users = onlineUser.getUsers();
			System.out.println("---------------无敌分割线----------------");
			System.out.println("在线用户:");
			for (UserInfo userInfo : users) {
				System.out.println(userInfo.getUserName());
			}
			System.out.println("---------------无敌分割线----------------");
		} catch (SendMsgException e) {
			e.printStackTrace();
		}
	}
	public static void cmd(SocketReceiveMsg client,String cmd,Scanner sc) {
		if("send".equals(cmd)) {
			System.out.println("输入用户:");
			String user=sc.next();
			System.out.println("输入内容:");
			String msg=sc.next();
			// 发送聊天信息
			try {
				// The text comes from a single Scanner.next call, so it ends at the first
				// whitespace.
				client.send().curAppUser(user, "chatMsg",msg );
			} catch (SendMsgException e) {
				System.out.println("发送失败:"+e.getMessage());
			}
			System.out.println("---------------无敌分割线----------------");
		}else if("user".equals(cmd)) {
			onlineUser();
		}
	}

}
