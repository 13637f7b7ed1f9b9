package com.talrorex.msg.socket.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
}
