/*
 * Sends messages to a server by HTTP form POST, with one endpoint per kind of target and the
 * sender's identity attached as default parameters on every request. Each send method posts msg
 * and type plus its target fields. validate then reads the 200 response as a JSON object and
 * throws SendMsgException unless its send flag is true, closing the response either way. close
 * posts to /comet/close, drains and discards the body, and finally closes the underlying HTTP
 * client, which no method here reopens.
 */
package com.talrorex.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

//http 版本
public class SendMsg{
	private HttpClient httpClient;
	
	public static final String send_curAppUser="/sendMsg/curAppUser";
	public static final String send_curApp="/sendMsg/curApp";
	public static final String send_dstUserApp="/sendMsg/dstUserApp";
	public static final String send_user="/sendMsg/user";
	public static final String send_curAppOnClose="/sendMsg/curAppOnClose";
	public static final String send_msgList="/sendMsg/msgList";

	/**
	 * The nanoid default carries the session id that MsgClient passes from its receiver; the
	 * host/port constructor omits it and sends only srcUser and srcApp.
	 */
	public SendMsg(HttpHost httpHost, HttpContext localContext,String nanoid,String appId,String userCode) {
		httpClient=new HttpClient(httpHost, localContext);
		httpClient.addDefaultParam("nanoid",nanoid,"srcUser",userCode,"srcApp",appId);
	}
	public SendMsg(String hostname, int port,String appId,String userCode) {
		httpClient=new HttpClient(new HttpHost(hostname, port, "http"), new BasicHttpContext());
		httpClient.addDefaultParam("srcUser",userCode,"srcApp",appId);
	}
	
	private void validate(CloseableHttpResponse response) throws SendMsgException {
        int status=response.getStatusLine().getStatusCode();
		
		try {
			if(status==200){
				HttpEntity httpEntity=response.getEntity();
				try {
					// A missing or false "send" field counts as failure, since getBooleanValue
					// returns false when the key is absent.
					JSONObject obj= JSON.parseObject(EntityUtils.toString(httpEntity,"UTF-8"));    
					if(!obj.getBooleanValue("send")){
						throw new SendMsgException("send err"+obj);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					throw new SendMsgException(e);
				} catch (IOException e) {
					e.printStackTrace();
					throw new SendMsgException(e);
				}  
			}else{
				// Only the reason phrase is reported here, without the numeric status.
				throw new SendMsgException(response.getStatusLine().getReasonPhrase());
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
	
	public void user(String user,String type,String msg) throws SendMsgException {
		try {
			CloseableHttpResponse response = httpClient.post(send_user,HttpClient.params("msg",msg,"user",user,"type",type));
			validate(response);
		} catch (Throwable e) {
			throw new SendMsgException(e);
		}
	}
	public void dstUserApp(String dstApp,String user,String type,String msg) throws SendMsgException {
		try {
			CloseableHttpResponse response = httpClient.post(send_dstUserApp,HttpClient.params("dstApp",dstApp,"msg",msg,"user",user,"type",type));
			validate(response);
		} catch (Throwable e) {
			throw new SendMsgException(e);
		}
	}
	public void curAppUser(String user,String type,String msg) throws SendMsgException {
		try {
			CloseableHttpResponse response = httpClient.post(send_curAppUser,HttpClient.params("msg",msg,"user",user,"type",type));
			validate(response);
		} catch (Throwable e) {
			throw new SendMsgException(e);
		}
	}
	public void curAppOnClose(String type,String msg) throws SendMsgException {
		try {
			CloseableHttpResponse response = httpClient.post(send_curAppOnClose,HttpClient.params("msg",msg,"type",type));
			validate(response);
		} catch (Throwable e) {
			throw new SendMsgException(e);
		}
	}
	public void curApp(String type,String msg) throws SendMsgException {
		try {
			CloseableHttpResponse response = httpClient.post(send_curApp,HttpClient.params("msg",msg,"type",type));
			// curApp catches only I/O exceptions, so a SendMsgException from validate and runtime
			// errors from params reach the caller unwrapped.
			validate(response);
		} catch (ClientProtocolException e) {
			throw new SendMsgException(e);
		} catch (IOException e) {
			throw new SendMsgException(e);
		}
	}
	
	public void close(){
        CloseableHttpResponse response=null;
		try {
			// Passing null makes post send only the default nanoid, srcUser and srcApp pairs.
			response = httpClient.post("/comet/close",null);
	        int status=response.getStatusLine().getStatusCode();
			if(status==200){
				HttpEntity httpEntity=response.getEntity();
				InputStream input=httpEntity.getContent();
				byte[] tmp=new byte[1024];
				// drain the response body
				while(input.read(tmp)!=-1){
				} 
				input.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(response!=null){
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// This runs even when the post fails, so the client is closed whatever the server
			// answers.
			httpClient.close();
		} 
	}
	
	
}
