/*
 * Socket receiver for user "ab" of app "simpleChat" that answers each request. It casts the
 * message to ReqMessage, prints the delay since the timestamp text the message carries, and
 * replies under the same message id with the current time plus fixed padding text.
 */
package com.talrorex.msg;

import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.Result;
import com.talrorex.msg.socket.client.SocketReceiveMsg;
import com.talrorex.msg.util.ContextXML;
import com.talrorex.msg.vo.ReqMessage;

public class Test4 {
		public static void main(String[] args) {
			final SocketReceiveMsg client=new SocketReceiveMsg(new ContextXML().getCenterIp(), 7346);
			try {
				client.connect("simpleChat","ab",new CallBack() {
					@Override
					public void call(Result result) {
						System.out.println("----b----");
						if(result.isSuccess()){
							// The cast assumes every message delivered here is a request.
							ReqMessage m=(ReqMessage) result.getMsg();
							try {
								String time=m.getMsg();
								System.out.println(System.currentTimeMillis()-Long.valueOf(time));
								client.send().response(m.getMsgId(), (System.currentTimeMillis()+"aaaaaaafjlgsdasasasjglkfjglkdfjglkdjfglkdjglkdfjgldkfjgldkfjgldkfjgldkfasasasjgldfkgjdflgjdflgkjfdlg").getBytes());
							} catch (SendMsgException e) {
								e.printStackTrace();
							}
						}else{
							result.getErr().printStackTrace();
						}
					}
				},8);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	
	
	
	
	
}
