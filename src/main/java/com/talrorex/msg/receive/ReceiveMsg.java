/*
 * Long-polls a server over HTTP and feeds each received message to worker queues. connect sends a
 * first request that opens a session, then starts a receiving thread running run and the worker
 * threads. run issues one GET after another until a cometClosed message is queued. Request and
 * parse failures become error Results and are queued like messages.
 */
package com.talrorex.msg.receive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.talrorex.msg.HttpClient;
import com.talrorex.msg.vo.Message;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ReceiveMsg implements Runnable, ReceiveMsgI {
	private HttpClient httpClient;
	private long sessionId;
	private TaskManage taskManage;
	public ReceiveMsg(HttpHost httpHost,HttpContext localContext) {
		this.httpClient=new HttpClient(httpHost,localContext);
	}
	boolean stop=false;
	public final static Charset charset_utf_8 = Charset.forName("UTF-8");
	/**
	 * A 200 body is read as UTF-8 and parsed into a Message; other statuses become an error
	 * carrying the reason phrase. The response is closed and the client reset whether or not
	 * parsing worked.
	 */
	private Result getResult(CloseableHttpResponse httpResponse){
		int status = httpResponse.getStatusLine().getStatusCode();
		Result result = new Result();
		try {
			if (status == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				String json=null;
				try {
					json = EntityUtils.toString(httpEntity, charset_utf_8);
					Message msg = JSON.parseObject(json, Message.class);
					result.setMsg(msg);
				}catch(Throwable e){
					result.setErr(e);
					// json is still null here if reading the body itself failed.
					System.err.println(json);
				}
			}else{
				Exception e = new Exception(httpResponse.getStatusLine().getReasonPhrase());
				result.setErr(e);
			}
		}finally {
			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpClient.reset();
		}
		return result;
	}
	/**
	 * Any exception from the request becomes an error Result, so the polling loop never sees it
	 * thrown.
	 */
	private Result getResult() {
		Result result;
		try {
			CloseableHttpResponse httpResponse = httpClient.get("/comet/conn",null);
			result = getResult(httpResponse);
		} catch (Throwable e) {
			result = new Result();
			result.setErr(e);
		}
		return result;
	}
	
	/**
	 * A 200 body is parsed as a whole ConnectResult, replacing the empty one; other statuses
	 * become an IOException naming the status and reason.
	 */
	private ConnectResult firstConn(String srcAppId,String srcUserCode){
		ConnectResult result = new ConnectResult();
		CloseableHttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.get("/comet/conn",HttpClient.params("isFirstConn","true","srcApp",srcAppId,"srcUser",srcUserCode));
			int status = httpResponse.getStatusLine().getStatusCode();
			if(status==200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				try {
					String json = EntityUtils.toString(httpEntity, "UTF-8");
					result = JSON.parseObject(json, ConnectResult.class);
				}catch(Throwable e){
					result.setErr(e);
				}
			}else{
				IOException e = new IOException("status:"+status+" "+httpResponse.getStatusLine().getReasonPhrase());
				result.setErr(e);
			}
		}catch(Throwable e) {
			e.printStackTrace();
			result.setErr(e);
		}finally {
			if (httpResponse != null) {
				try {
					httpResponse.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpClient.reset();
		}
		return result;
	}
	
	public Long getSessionId() {
		return sessionId;
	}
	/**
	 * 连接服务器
	 * @param taskSize 任务线程数
	 * @throws IOException 连接失败
	 */
	public void connect(String srcAppId,String srcUserCode,CallBack call,int taskSize) throws IOException {
		// Must exist before the receiving thread starts, since run passes every result to it
		// through addTaskQueue.
		taskManage = new TaskManage(call,taskSize);
		ConnectResult result = firstConn(srcAppId,srcUserCode);
		if(result.isSuccess()) {
			sessionId = result.getSessionId();
			httpClient.addDefaultParam("nanoid", String.valueOf(sessionId));
			Thread thread = new Thread(this,"ReceiveMsgThread");
			thread.start();
			taskManage.start();	
			List<Message> msgs = result.getMsg();
			if(msgs!=null) {
				for (Message msg : msgs) {
					taskManage.addTask(new Result(msg));
				}
			}
		}else {
			// IOExceptions are rethrown as they are; other errors are wrapped, keeping only their
			// message.
			Throwable err = result.getErr();
			if(err instanceof IOException) {
				throw (IOException) err;
			}else {
				throw new IOException(err.getMessage());
			}
		}
	}
	
	public void addTaskQueue(Result result){
		// cometClosed goes to every queue so each worker sees it and exits, and stop ends run
		// after this poll; everything else, errors included, goes to the least loaded queue.
		if(result.isSuccess() && "cometClosed".equals(result.getMsg().getType()) ) {
			taskManage.addTaskAll(result);
			stop=true;
		}else{
			taskManage.addTask(result);
		}
	}

	public void run() {
		do{
			Result result = getResult();
			// msgList carries a JSON array of Messages in its text; each is queued on its own, so
			// a list of two may land on two different queues.
			if(result.isSuccess() && "msgList".equals(result.getMsg().getType())) {
				Message msg=result.getMsg();
				List<Message> msgs = JSONArray.parseArray(msg.getMsg(),Message.class);
				for (Message message : msgs) {
					addTaskQueue(new Result(message));
				}
			}else{
				addTaskQueue(result);
			}
		}while(!stop);
	}
}
