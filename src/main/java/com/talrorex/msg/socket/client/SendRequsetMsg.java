/*
 * Keeps one request connection to a message server, built on SocketSendMsg's output stream, lock
 * and encoders. connect opens the socket, sends a connection handshake and expects a single status
 * byte of 1. requset then writes an encoded message and reads one typed reply, both under the
 * shared lock, so each reply pairs with its own request. isClose doubles as a health check by
 * pinging, and close sends the close bytes before shutting the streams.
 */
package com.talrorex.msg.socket.client;

import com.talrorex.msg.SendMsgException;
import com.talrorex.msg.rspool.Resource;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SendRequsetMsg extends SocketSendMsg implements Resource{
	private Socket socket;
	private long timeout;
	private InputStream input;
	/**
	 * Starts true so the first connect skips the close step, and is set false only after the
	 * handshake byte has been read.
	 */
	private boolean isClose=true;
	private InetSocketAddress inetSocketAddress;
	private String appId;
	private String userCode;
	
	private void init(InetSocketAddress inetSocketAddress, String appId, String userCode) {
		this.inetSocketAddress = inetSocketAddress;
		this.appId = appId;
		this.userCode = userCode;
	}
	
	public SendRequsetMsg(long timeout,String ip,int port,String appId,String userCode) {
		this.timeout=timeout;
		init(new InetSocketAddress(ip, port), appId, userCode);
	}
	
	public SendRequsetMsg(long timeout,InetSocketAddress inetSocketAddress,String appId,String userCode) {
		this.timeout=timeout;
		init(inetSocketAddress, appId, userCode);
	}
	
	public void connect() throws IOException {
		if(!isClose()) {
			close();
		}
		lock.lock();
		try {
			this.socket=new Socket();
			this.socket.connect(inetSocketAddress,0);
			this.socket.setKeepAlive(true);
			init(this.socket.getOutputStream(), MsgType.mSendClose);
			connect(appId,userCode,MsgType.mSendConn);
			this.input=this.socket.getInputStream();
			int ok=this.input.read();
			isClose=false;
			// Any status other than 1, including -1 at end of stream, closes the connection again
			// and leaves isClose true without throwing.
			if(ok!=1) {
				close();
			}
		} catch (SocketException e) {
			close();
			throw e;
		}catch(IOException ioe) {
			close();
			throw ioe;
		}catch(Exception ae) {
			close();
			throw new IOException(ae.getMessage());
		}finally{
			lock.unlock();
		}
	}

	@Override
	public void close() {
		lock.lock();
		if(this.output!=null) {
			try {
				this.output.write(mClose);
			}catch(Throwable e) {}
		}
		// Each close is guarded on its own, so a stream that is still null after a failed connect
		// does not stop the rest from closing.
		try {this.input.close();}catch(Exception e) {}
		try {this.output.close();}catch(Exception e) {}
		try {this.socket.close();}catch(Exception e) {}
		isClose=true;
		lock.unlock();
	}
	
	private void ping2() throws IOException {
		//发送
		this.output.write(mPing);
		//接收
		int ok=this.input.read();
		isClose=!(ok==1);
	}
	
	public boolean isClose() {
		// An open connection is checked by a ping round trip on every call, so this costs network
		// I/O, while a closed one returns true at once.
		if(!isClose) {
			lock.lock();
			try {
				ping2();
			} catch (Exception e) {
				isClose=true;
			}finally {
				lock.unlock();
			}
		}
		return isClose;
	}
	
	@Override
	public void response(long msgId,byte[] msg) throws SendMsgException {
		ResponseMsgType msgType;
		try {
			this.lock.lock();
			response1(msgId, msg);
			byte[] typeb = getByte(2);
			short type = ByteUtils.getShort(typeb, 0);
			// The 2-byte reply code indexes ResponseMsgType, only ResponseOK counts as success,
			// and any other name becomes the exception message.
			if (type >= ResponseMsgType.values().length) {
				throw new SendMsgException("send failure");
			}
			msgType = ResponseMsgType.values()[type];
			if (msgType != ResponseMsgType.ResponseOK) {
				throw new SendMsgException(msgType.toString());
			}
		} catch (SendMsgException e) {
			throw e;
		}catch (Throwable e) {
			throw new SendMsgException(e);
		}finally {
			this.lock.unlock();
		}
	}
	
	public byte[] requset(String dstApp,String user, String type, byte[] msg) throws SendMsgException {
		try {
			this.lock.lock();
			// The lock stays held across the write and the read so no other caller's bytes
			// interleave with this exchange.
			write2(msgEncode(this.timeout,dstApp,user, type, msg));
			return read();
		} catch (SendMsgException e) {
			throw e;
		}catch (Throwable e) {
			throw new SendMsgException(e);
		}finally {
			this.lock.unlock();
		}
	}
	
	public byte[] requset(String user, String type, byte[] msg) throws SendMsgException {
		try {
			this.lock.lock();
			write2(msgEncode(this.timeout,user,type, msg));
			return read();
		} catch (SendMsgException e) {
			throw e;
		}catch (Throwable e) {
			throw new SendMsgException(e);
		}finally {
			this.lock.unlock();
		}
	}
	
	public byte[] getByte(int length) throws IOException {
		if(length<0) {
			throw new IOException("length:"+length);
		}
		// Reads in chunks of at most 8192 bytes and loops because one read may return fewer bytes
		// than asked, so a length of 20000 takes at least three reads, and -1 before the end
		// throws EOFException.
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
	
	public byte[] read() throws SendMsgException {
		ResponseMsgType msgType;
		try {
			// Reply layout is a 2-byte ResponseMsgType ordinal, and for ResponseMsg it continues
			// with a 4-byte length and then the payload; ResponseOK has no case here and falls to
			// the default branch.
			byte[] types=getByte(2);
			short type=ByteUtils.getShort(types, 0);
			if(type>=ResponseMsgType.values().length) {
				throw new SendMsgException("not type");
			}
			msgType=ResponseMsgType.values()[type];
			switch(msgType) {
			case notOnlineErr:throw new SendMsgException("not appid and user");
			case sendErr:throw new SendMsgException("send failure");
			case waitTimeoutErr:throw new SendMsgException("waitTimeout");
			case ResponseMsg:
				byte[] lengthByte=getByte(4);
				int length=ByteUtils.getInt(lengthByte, 0);
				return getByte(length);
			default:
				throw new SendMsgException("not type");
			}
		} catch (IOException e) {
			throw new SendMsgException(e);
		}
	}
	
	public void testConn() {
		try {
			// A failed ping closes and reconnects, and a failed reconnect is dropped, leaving the
			// connection closed.
			ping();
		} catch (SendMsgException e) {
			e.printStackTrace();
			isClose=true;
			close();
			try {
				connect();
			} catch (IOException e1) {
			}
		}
	}

	protected void write2(byte[] bytes) throws SendMsgException {
		try {
			this.output.write(bytes);
			// Flushed before read so the request leaves before the reply is awaited.
			output.flush();
		} catch (IOException e) {
			throw new SendMsgException(e);
		}
	}
}
