package com.talrorex.msg.socket.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrorex.msg.vo.Message;
import com.talrorex.msg.vo.ReqMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

class WireTest {
	@Test
	void byteUtilsSignedness() {
		assertEquals(-255, ByteUtils.getShort(new byte[] { (byte) 0xff, 1 }, 0));
		assertEquals(384, ByteUtils.getInt(new byte[] { 0, 0, 1, (byte) 0x80 }, 0));
		byte[] b = new byte[9];
		ByteUtils.putLong(b, 0x80ff00017f000080L, 1);
		assertEquals(0x80ff00017f000080L, ByteUtils.getLong(b, 1));
	}

	@Test
	void decodeRefusesALengthPastTheEnd() {
		// tag 0, type "t", then a body length of 2 with only 1 byte left
		byte[] bytes = { 0, 0, 0, 0, 1, 't', 0, 0, 0, 2, 'x' };
		assertThrows(IndexOutOfBoundsException.class, () -> new DecodeReceiveMsg(bytes));
		bytes[9] = 1;
		assertEquals("x", new DecodeReceiveMsg(bytes).getMessage().getMsg());
		bytes[6] = (byte) 0xff;
		assertThrows(IndexOutOfBoundsException.class, () -> new DecodeReceiveMsg(bytes));
	}

	@Test
	void listDecodesPastARequestIdAndRefusesAnUnknownTag() {
		byte[] bytes = { 2, 0, 0, 0, 1, 'a', 0, 0, 0, 1, 'u', 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 1, 't', 0, 0, 0, 1, 'x',
				0, 0, 0, 0, 0, 0, 0, 7, // request id
				0, 0, 0, 0, 1, 's', 0, 0, 0, 1, 'y' };
		List<Message> list = new DecodeReceiveListMsg(bytes).getList();
		assertEquals(2, list.size());
		assertEquals(7, ((ReqMessage) list.get(0)).getMsgId());
		assertEquals("x", list.get(0).getMsg());
		assertEquals("y", list.get(1).getMsg());
		bytes[37] = 9;
		assertThrows(IllegalArgumentException.class, () -> new DecodeReceiveListMsg(bytes));
	}
}
