/*
 * Queries a server over HTTP GET for the online users of one app, with appId attached as a default
 * parameter to each request. Each query passes its response through getValue. getValue returns the
 * body text for status 200, or null for an empty or "null" body, throws SendMsgException for any
 * other status, and closes the response in a finally block. Callers then parse that text with
 * fastjson into a UserInfo, a list of them, or a boolean.
 */
package com.talrorex.msg;

import com.alibaba.fastjson.JSONObject;
import com.talrorex.msg.vo.UserInfo;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class OnlineUser {
	static final String url_getUsers="/onlineUser/getUsersByAppId";
	static final String url_getUser="/onlineUser/get";
	static final String url_isOnline="/onlineUser/isOnline";
	private HttpClient httpClient;
	private String getValue(CloseableHttpResponse response) throws SendMsgException {
        int status=response.getStatusLine().getStatusCode();
		try {
			if(status==200){
				HttpEntity httpEntity=response.getEntity();
				try {
					String json= EntityUtils.toString(httpEntity,"UTF-8");  
					// An empty body and the literal text "null" both map to null, which callers
					// turn into null or false.
					if(json==null || json.equals("")|| json.equals("null") ){
						return null;
					}else{
						return json;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					throw new SendMsgException(e);
				} catch (IOException e) {
					e.printStackTrace();
					throw new SendMsgException(e);
				}  
			}else{
				throw new SendMsgException(response.getStatusLine().getReasonPhrase()+":"+status);
			}
		}finally{
			if(response!=null){
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public OnlineUser(HttpHost httpHost, HttpContext localContext, String appId) {
		httpClient=new HttpClient(httpHost, localContext);
		httpClient.addDefaultParam("appId", appId);
	}
	
	public UserInfo getUser(String userName) throws SendMsgException{
		try {
			CloseableHttpResponse response = httpClient.get(url_getUser,HttpClient.params("userName",userName));
			String json=getValue(response);
			if(json==null) return null;
			return JSONObject.parseObject(json,UserInfo.class);
		} catch (Throwable e) {
			throw new SendMsgException(e);
		}
	}
	
	public List<UserInfo> getUsers() throws SendMsgException{
		try {
			CloseableHttpResponse response = httpClient.get(url_getUsers,null);
			String json=getValue(response);
			if(json==null) return null;
			return JSONObject.parseArray(json, UserInfo.class);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new SendMsgException(e);
		}
	}
	
	public boolean isOnline(String userName) throws SendMsgException{
		try {
			CloseableHttpResponse response = httpClient.get(url_isOnline,HttpClient.params("userName",userName));
			String json=getValue(response);
			if(json==null) return false;
			// Boolean.valueOf is true only for the text "true", ignoring case; any other body
			// yields false.
			return Boolean.valueOf(json);
		} catch (Throwable e) {
			throw new SendMsgException(e);
		}
	}
}
