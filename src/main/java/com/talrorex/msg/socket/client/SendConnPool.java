/*
 * Holds one static pool of request connections for the whole process, and init must run before
 * get, release or closeAll because they all use the pool field. init resolves the host once,
 * builds connSize connection objects that share that address, and hands them to ResourcePool along
 * with the get timeout and idle time.
 */
package com.talrorex.msg.socket.client;

import com.talrorex.msg.rspool.ResourcePool;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class SendConnPool {
	private static ResourcePool<SendRequsetMsg> pool;

	public static void init(long sendWaitTimeout,String ip,int port,String appId,String userCode,
			int connSize,int getTimeout,int idleTime) {
		SendRequsetMsg[] array=new SendRequsetMsg[connSize];
		InetSocketAddress inetSocketAddress;
		try {
			inetSocketAddress = new InetSocketAddress(Inet4Address.getByName(ip), port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		for(int i=0;i<connSize;i++) {
			array[i]=new SendRequsetMsg(sendWaitTimeout,inetSocketAddress,appId,userCode);
		}
		pool=new ResourcePool<SendRequsetMsg>(array,getTimeout, idleTime);
	}
	
	public static SendRequsetMsg get() throws InterruptedException, IOException {
		return pool.get();
	}
	
	public static void release(SendRequsetMsg conn) throws InterruptedException {
		pool.release(conn);
	}
	
	public static void closeAll() {
		pool.closeAll();
	}
}
