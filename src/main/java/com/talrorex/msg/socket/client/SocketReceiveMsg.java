/*
 * Runs a receiving client: connectSocket opens the socket, sends a connect request through a
 * SocketSendMsg and reads back a session id or an error. A reader thread running run() then reads
 * frames made of a 2-byte MsgType ordinal, plus a 4-byte length and payload for data types, and
 * hands decoded messages to ThreadPoolManage as Result tasks. A scheduled task runs every 10
 * seconds and either pings or restarts the connection when it is stopped, closed or silent too
 * long. The reader updates the volatile pingTime, and the reader, the ping task and callers all
 * read and set the volatile stop flag.
 */
package com.talrorex.msg.socket.client;

import com.talrorex.msg.SendMsgException;
import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.ReceiveMsgI;
import com.talrorex.msg.receive.Result;
import com.talrorex.msg.vo.Message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SocketReceiveMsg implements Runnable,ReceiveMsgI{
	private String ip;
	private int port;
	private Socket socket;
	private InputStream input;
	private long sessionId;
	private ThreadPoolManage taskManage;
	private String appId;
	private String userName;
	private SocketSendMsg send;
	private volatile boolean stop = true;
	private int taskSize=1;
	//各种异常信息
	private static final List<String> errMsgList=Arrays.asList(new String[] { "Already connected",
			"Socket is closed", "Connection reset", "Software caused connection abort: recv failed" });
	/**
	 * Period of the ping task, in seconds.
	 */
	private static final long WRITER_IDLE_TIME = 10L;
	/**
	 * Milliseconds without a frame of known type before the ping task restarts the connection.
	 */
	private static final int READER_IDLE_TIME = 10000;
	/**
	 * Set by start and by the reader on each frame of known type, and read by the ping task.
	 */
	private volatile long pingTime;
	private ScheduledExecutorService executor;
	private Thread thread;

	public SocketReceiveMsg(String ip,int port){
		this.ip=ip;
		this.port=port;
	}
	
	public SocketReceiveMsg(String ip,int port,String appId, String userCode,int taskSize){
		this(ip, port);
		this.taskSize=taskSize;
		this.appId=appId;
		this.userName=userCode;
	}
	
	private void start() {
		stop=false;
		pingTime=System.currentTimeMillis();
		thread=new Thread(this, "ReceiveMsgThread");
		thread.start();
	}
	
	public void connect(String appId, String userCode,CallBack call,int taskSize) throws IOException {
		this.taskSize=taskSize;
		this.appId=appId;
		this.userName=userCode;
		this.connect(call);
	}
	
	public void connect(CallBack call) throws IOException {
		// The handshake runs before any thread starts, so a failed connect throws with no reader
		// or ping task running.
		taskManage=new ThreadPoolManage(call, taskSize);
		connectSocket(this.appId, this.userName);
		taskManage.start();
		start();
		sendPing();
	}
	
	public void connectSocket(String appId, String userName) throws IOException {
		if(send!=null) {
			send.close();
			send=null;
		}
		System.out.println(ip+","+port);
		this.socket=new Socket();
		this.socket.setTcpNoDelay(true);
		this.socket.connect(new InetSocketAddress(ip, port),9000);
		try {
			this.socket.setKeepAlive(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		send=new SocketSendMsg(socket.getOutputStream());
		try {
			send.connect(appId, userName);
			this.input=this.socket.getInputStream();
			readConnect();
		}catch(IOException e) {
			this.socket.close();
			throw e;
		}
	}
	
	
	/**
	 * Reply layout is a 2-byte MsgType ordinal followed by an 8-byte session id for mConnect, or
	 * by a 4-byte length and a message in DecodeReceiveMsg format for mConnectErr, where the type
	 * UserExists gets its own text.
	 */
	public void readConnect() throws IOException {
		byte[] bytes=getByte(2);
		short type=ByteUtils.getShort(bytes, 0);
		MsgType msgType=MsgType.values()[type];
		switch(msgType){
			case mConnect:
				bytes=getByte(8);
				sessionId=ByteUtils.getLong(bytes, 0);
				return;
			case mConnectErr:
				bytes=getByte(4);
				int length=ByteUtils.getInt(bytes, 0);
				bytes=getByte(length);
				Message msg=new DecodeReceiveMsg(bytes).getMessage();
				if("UserExists".equals(msg.getType())){
					throw new IOException("ip:"+msg.getMsg()+"已登录");
				}
				throw new IOException(msg.getMsg());
			default:
				throw new IOException("连接失败");
		}
	}
	
	public SocketSendMsg send() {
		return this.send;
	}
	
	public Long getSessionId() {
		return sessionId;
	}
	
	public byte[] getByte(int length) throws IOException {
		if(length<0) {
			throw new IOException("length:"+length);
		}
		// Reads in pieces of at most 8192 bytes and loops until the declared length has arrived.
		int chunk=Math.min(length, 8192);
		ByteArrayOutputStream out=new ByteArrayOutputStream(chunk);
		byte[] buffer=new byte[chunk];
		int remaining=length;
		while(remaining>0) {
			int ilen=this.input.read(buffer, 0, Math.min(buffer.length, remaining));
			if(ilen<0) {
				throw new EOFException();
			}
			out.write(buffer, 0, ilen);
			remaining=remaining-ilen;
		}
		return out.toByteArray();
	}
	public void addData(int length,MsgType msgType) throws IOException {
		byte[] bytes=getByte(length);
		// Each message in a list frame becomes its own task, and a decode error here propagates to
		// run, which posts one error Result for the whole frame.
		if(msgType==MsgType.mDataList) {
			LinkedList<Message> list=new DecodeReceiveListMsg(bytes).getList();
			for(Message msg:list) {
				taskManage.addTask(new Result(msg));
			}
		}else {
			// This frame's bytes are already consumed, so posting a decode error as a Result keeps
			// the stream aligned for the next frame.
			try {
				taskManage.addTask(new Result(new DecodeReceiveMsg(bytes).getMessage()));
			}catch(Exception e) {
				e.printStackTrace();
				Result result=new Result();
				result.setErr(e);
				taskManage.addTask(result);
			}
		}
	}
	
	public void close() {
		stop();
		executor.shutdown();
	}
	
	public void stop() {
		// Closing the socket makes a blocked read in run throw, after which the flag ends the
		// loop.
		stop=true;
		taskManage.shutdown();
		if(send!=null) {
			send.close();
		}
		try {
			this.socket.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Stops if running, waits for the old reader thread to end, reconnects, then restarts the
	 * workers and a new reader thread.
	 */
	private void restart() throws IOException {
		if(!stop) {
			stop();
		}
		try {
			// Because the join happens first, a reconnect never overlaps a reader that is still
			// using the old stream.
			thread.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// If this throws, stop stays true and the next ping tick tries again.
		connectSocket(this.appId, this.userName);
		taskManage.start();
		start();
	}
	
	private void sendPing() {
		// Only the first call creates the scheduler.
		if(executor!=null) {return;}
		executor = Executors.newScheduledThreadPool(1);
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					// Example: last frame at 0 ms and a tick at 12000 ms give 12000, which is at
					// least 10000, so the connection restarts instead of pinging.
					long time=System.currentTimeMillis()-pingTime;
					// A stopped or closed connection is restarted, and any failure is ignored
					// until the next tick.
					if(stop||socket==null||socket.isClosed()) {
						try {
							restart();
						} catch (IOException e) {
						}
					}else if(time>=READER_IDLE_TIME) {
						try {
							restart();
						} catch (IOException e) {
						}
					}else {
						send.ping();
					}
				}catch(SendMsgException e) {
					e.printStackTrace();
					try {
						restart();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}, 0, WRITER_IDLE_TIME, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		do {
			try {
				byte[] types=getByte(2);
				short type=ByteUtils.getShort(types, 0);
				// An unknown code is skipped without reading a payload, and continue jumps to the
				// while test.
				if(type>=MsgType.values().length) {
					continue;
				}
				MsgType msgType=MsgType.values()[type];
				pingTime=System.currentTimeMillis();
				switch(msgType) {
				case mRequest:;
				case mData:;
				case mDataList:
					byte[] lengthByte=getByte(4);
					int length=ByteUtils.getInt(lengthByte, 0);
					addData(length, msgType);
					break;
				case mClose:
					stop();
					break;
				default:break;
				}
			}catch(Exception e) {
				// The error is passed on as a Result. The loop ends only on a closed socket, the end
				// of the stream or a listed SocketException message, and other errors keep reading.
				e.printStackTrace();
				Result result=new Result();
				result.setErr(e);
				taskManage.addTask(result);
				if(socket.isClosed() || e instanceof EOFException) {
					stop();
				}else if(e instanceof SocketException) {
					if(errMsgList.contains(e.getMessage())) {
						stop();
					}
				}
			}
		}while(!stop);
	}
}
