/*
 * Wraps one Apache HttpClient bound to a fixed plain-HTTP host and a shared HttpContext, and sends
 * GET and POST requests with query or form parameters. Pairs registered through addDefaultParam
 * are appended to each request's own list before encoding, so they are set once after
 * construction. The static params helper turns alternating key/value strings into pairs for both
 * uses. reset swaps in a fresh client, while close only shuts the current one.
 */
package com.talrorex.msg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClient {
	HttpHost target;
	CloseableHttpClient httpclient;
	HttpContext localContext;
	/**
	 * Pairs added to every post and get; both methods use this list itself when the caller passes
	 * null.
	 */
	List<NameValuePair> defaultParam=new ArrayList<NameValuePair>();
	
	public HttpClient(String hostname, int port) {
		httpclient = HttpClients.createDefault();
		target= new HttpHost(hostname, port, "http");
		localContext = new BasicHttpContext();
	}
	public HttpClient(HttpHost target,HttpContext localContext) {
		httpclient = HttpClients.createDefault();
		this.target= target;
		this.localContext =localContext;
	}
	public void close(){
		try {
			httpclient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public  void addDefaultParam(String name ,String value) {
		defaultParam.add(new BasicNameValuePair(name, value));
	}
	public void addDefaultParam(String ...keyvals) {
		defaultParam.addAll(params(keyvals));
	}
	/**
	 * Example: params("a","1","b","2") gives [a=1, b=2]. A null array, an odd count, an empty key
	 * or a null value fails through Validate before any list is returned.
	 */
	public static List<NameValuePair> params(String ...keyvals){
        Validate.notNull(keyvals, "Data key value pairs must not be null");
        Validate.isTrue(keyvals.length % 2 == 0, "Must supply an even number of key value pairs");
        List<NameValuePair> params=new ArrayList<NameValuePair>(keyvals.length/2+4);

        for (int i = 0; i < keyvals.length; i += 2) {
        	String name= keyvals[i];
			String value=keyvals[i+1];
			Validate.notEmpty(name, "Data key must not be empty");
			Validate.notNull(value, "Data value must not be null");
            params.add(new BasicNameValuePair(name, value));
        }
        return params;
    }

	public void reset(){
		try {
			this.httpclient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient = HttpClients.createDefault();
	}
	public CloseableHttpResponse post(String path,List<NameValuePair> params) throws ClientProtocolException, IOException {
		HttpPost httppost = new HttpPost(path);
		if(params==null) {
			params=defaultParam;
		}else {
			// The caller's list is modified here and gains the default pairs at its end.
			params.addAll(defaultParam);
		}
		httppost.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		return httpclient.execute(target, httppost,localContext);
	}
	
	public CloseableHttpResponse get(String path,List<NameValuePair> params) throws ClientProtocolException, IOException {
		if(params==null) {
			params=defaultParam;
		}else {
			params.addAll(defaultParam);
		}
		// Example: userName=bob plus the default appId=x gives path?userName=bob&appId=x; with no
		// pairs at all, the URI ends in a bare '?'.
		HttpGet httpget = new HttpGet(path+"?"+URLEncodedUtils.format(params, Consts.UTF_8));
		return httpclient.execute(target, httpget,localContext);
	}
}
