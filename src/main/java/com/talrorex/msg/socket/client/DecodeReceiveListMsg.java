/*
 * Decodes a buffer of back-to-back messages into a list by running the parent's single-message
 * decoder repeatedly over one shared index.
 */
package com.talrorex.msg.socket.client;

import com.talrorex.msg.vo.Message;

import java.util.LinkedList;

public class DecodeReceiveListMsg extends DecodeReceiveMsg{

	private LinkedList<Message> list;

	public DecodeReceiveListMsg(byte[] bytes) {
		super(bytes);
	}
	
	@Override
	protected void readByte() {
		// Assigned while the parent constructor runs, and because the field has no initializer
		// this value is kept after super returns.
		list=new LinkedList<Message>();
		while(index<this.bytes.length) {
			int start=index;
			super.readByte();
			// An unknown tag leaves index where it was.
			if(index==start) {
				throw new IllegalArgumentException("tag:"+this.bytes[index]);
			}
			list.add(getMessage());
		}
	}

	public LinkedList<Message> getList() {
		return list;
	}
}
