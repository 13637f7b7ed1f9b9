/*
 * Decodes one message from a byte array, advancing index as each field is consumed. The leading
 * tag picks the layout: 0 holds type and payload, 1 puts source app, source user and an 8-byte
 * send time before them, and 2 is layout 1 followed by an 8-byte message id. Strings and payloads
 * each carry a 4-byte big-endian length prefix.
 */
package com.talrorex.msg.socket.client;

import com.talrorex.msg.vo.Message;
import com.talrorex.msg.vo.ReqMessage;

import java.io.UnsupportedEncodingException;

public class DecodeReceiveMsg {
	private static final String charset="UTF-8";
	private static final byte SIMPLE_MSG_OBJ=0;
    private static final byte ACTIVE_MSG_OBJ=1;
    private static final byte REQ_MSG_OBJ=2;
	protected int index=0;
	protected byte[] bytes;
	private Message msg;
	
	public DecodeReceiveMsg(byte[] bytes) {
		this.bytes=bytes;
		readByte();
	}
	
	/**
	 * An unknown tag leaves msg and index untouched, and an empty array fails on reading bytes[0].
	 */
	protected void readByte(){
		if(bytes[index]==SIMPLE_MSG_OBJ){
			msg=new Message();
			simpleMsgObj();
		}else if(bytes[index]==ACTIVE_MSG_OBJ){
			msg=new Message();
			activeMsgObj();
		}else if(bytes[index]==REQ_MSG_OBJ) {
			msg=new ReqMessage();
			activeMsgObj();
			((ReqMessage)msg).setMsgId(ByteUtils.getLong(this.bytes, this.index));
			this.index=this.index+8;
		}
	}
	
	public void activeMsgObj(){
		index++;
		msg.setSrcApp(getString());
		msg.setSrcUser(getString());
		msg.setSendTime(ByteUtils.getLong(this.bytes, this.index));
		this.index=this.index+8;
		msg.setType(getString());
		msg.setMsgBytes(getBytes());
	}
	
	
	public void simpleMsgObj(){
		index++;
		msg.setType(getString());
		msg.setMsgBytes(getBytes());
	}


	public byte[] getBytes(){
		int length=ByteUtils.getInt(this.bytes, this.index);
		// Rejects lengths that run past the buffer: with 20 bytes, index 10 and a length of 7,
		// only 6 bytes follow the prefix, so it throws.
		if(length<0||length>this.bytes.length-(this.index+4)) {
			throw new IndexOutOfBoundsException("length:"+length);
		}
		byte[] rbytes=new byte[length];
		this.index=this.index+4;
		System.arraycopy(this.bytes, this.index, rbytes, 0, rbytes.length);
		this.index=this.index+rbytes.length;
		return rbytes;
	}
	
	public String getString(){
		int length=ByteUtils.getInt(this.bytes, this.index);
		this.index=this.index+4;
		try {
			String str=new String(this.bytes, this.index, length, charset);
			this.index=this.index+length;
			return str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public Message getMessage() {
		return msg;
	}
}
