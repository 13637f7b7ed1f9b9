/*
 * Builds the online-user lookup from a host name and port, with its own new HTTP context.
 */
package com.talrorex.msg;

import org.apache.http.HttpHost;
import org.apache.http.protocol.BasicHttpContext;

/**
 * 在线用户
 */
public class OnlineUsers extends OnlineUser{
	public OnlineUsers(String hostname, int port, String appId){
		super(new HttpHost(hostname, port, "http"),new BasicHttpContext(), appId);
	}
}
