/*
 * Exercises the send connection pool. After initialising it with the host from ContextXML, it
 * takes and returns one connection, sends a single request to "ab" and prints the reply. It then
 * starts 22 threads that each borrow a connection, send one request, and print the reply and the
 * elapsed time. The pool is closed 300 ms after the threads start, whether or not they have
 * finished.
 */
package com.talrorex.msg;

import com.talrorex.msg.socket.client.SendConnPool;
import com.talrorex.msg.socket.client.SendRequsetMsg;
import com.talrorex.msg.util.ContextXML;

import java.io.IOException;

public class Test3 {
	public static void main(String[] args) throws InterruptedException {
		//单连接 重复使用
		SendConnPool.init(8000,new ContextXML().getCenterIp(), 8080,"simpleChat","test",20,10000, 8000);
		try {
			SendRequsetMsg release=SendConnPool.get();
			SendConnPool.release(release);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		SendRequsetMsg requset=null;
		try {
			requset = SendConnPool.get();
			try {
				System.out.println(new String(requset.requset("ab", "test", String.valueOf(System.currentTimeMillis()).getBytes())));
			} catch (SendMsgException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		SendConnPool.release(requset);
		
		for (int i = 0; i < 22; i++) {
			new Thread("ab"+i){
				public void run() {
					long stime=System.currentTimeMillis();
					long endtime=0;
					SendRequsetMsg requset=null;
					try {
						requset = SendConnPool.get();
						
						System.out.println(new String(requset.requset("ab", "test", String.valueOf(System.currentTimeMillis()).getBytes())));
						endtime=System.currentTimeMillis();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SendMsgException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						SendConnPool.release(requset);
						// When the request failed, endtime stays 0 and the time is measured up to
						// the release instead.
						System.out.println("-------------------------\ntime="+(((endtime==0?System.currentTimeMillis():endtime)-stime))+"\n---------------------");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
		Thread.sleep(300);
		SendConnPool.closeAll();
		
	}
}
