/*
 * Load test against a socket server on localhost port 7346. One receiver, "ab", prints the delay
 * of each message, measured from a timestamp written at offset 0. Meanwhile 200 threads each
 * connect as their own user and send 100 timestamped messages to "ab", 50 ms apart.
 */
package com.talrorex.msg;

import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.Result;
import com.talrorex.msg.socket.client.ByteUtils;
import com.talrorex.msg.socket.client.SocketReceiveMsg;

public class Test {
	public static void main(String[] args) throws InterruptedException {
		int threadSize=200;
		int msgSize=100;
		new Thread("ab"){
			public void run() {
				final SocketReceiveMsg client=new SocketReceiveMsg("127.0.0.1", 7346);
				try {
					client.connect("simpleChat","ab",new CallBack() {
						@Override
						public void call(Result result) {
							if(result.isSuccess()){
								byte[] msg=result.getMsg().getMsgBytes();
								System.out.println(System.currentTimeMillis()-ByteUtils.getLong(msg, 0));
							}else{
								result.getErr().printStackTrace();
							}
						}
					},2);
					// The receiver listens for 18 seconds before closing, which covers 100 sends
					// at 50 ms each plus the senders' 3-second wait.
					Thread.sleep(18000);
					client.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			};
		}.start();
		for (int i = 0; i < threadSize; i++) {
			final int ei=i;
			new Thread("a"+i){
				public void run(){
					SocketReceiveMsg client=new SocketReceiveMsg("127.0.0.1", 7346);
					try {
						client.connect("simpleChat","a"+ei,new CallBack() {
							@Override
							public void call(Result result) {
								if(result.isSuccess()){
									result.getMsg().getMsg();
								}else{
									result.getErr().printStackTrace();
								}
							}
						},1);
						for (int i = 0; i < msgSize; i++) {
							byte[] b=new byte[8];
							// The current time goes at offset 0 so the receiver can subtract it
							// from its own clock.
							ByteUtils.putLong(b, System.currentTimeMillis(), 0);
							client.send().curAppUser("ab", "chatMsg", b);
							Thread.sleep(50);
						}
						Thread.sleep(3000);
						client.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
