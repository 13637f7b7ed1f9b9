package com.talrorex.msg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.Result;
import com.talrorex.msg.socket.client.SendConnPool;
import com.talrorex.msg.socket.client.SendRequsetMsg;
import com.talrorex.msg.socket.client.SocketReceiveMsg;
import com.talrorex.msg.vo.Message;
import com.talrorex.msg.vo.ReqMessage;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The socket side end to end: SocketReceiveMsg, SocketSendMsg and the pooled request/response
 * connections against the server stand-in.
 */
class SocketTest {
	@BeforeAll
	static void server() {
		StubServer.start();
	}

	static SocketReceiveMsg connect(String app, String user, CallBack call) throws IOException {
		SocketReceiveMsg client = new SocketReceiveMsg(StubServer.HOST, StubServer.RECEIVE);
		client.connect(app, user, call, 2);
		return client;
	}

	@Test
	void receiversExchangeMessages() throws Exception {
		Inbox b = new Inbox(), c = new Inbox();
		SocketReceiveMsg ca = connect("sock", "a", new Inbox());
		SocketReceiveMsg cb = connect("sock", "b", b);
		SocketReceiveMsg cc = connect("far", "c", c);
		ca.send().curAppUser("b", "chatMsg", "你好");
		Message msg = b.next();
		assertEquals("sock", msg.getSrcApp());
		assertEquals("a", msg.getSrcUser());
		assertEquals("chatMsg", msg.getType());
		assertEquals("你好", msg.getMsg());
		ca.send().curAppUser("b", "bin", new byte[] { 1, 2, (byte) 0xff });
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, b.next().getMsgBytes());
		ca.send().dstUserApp("far", "c", "t", "over");
		msg = c.next();
		assertEquals("sock", msg.getSrcApp());
		assertEquals("over", msg.getMsg());
		ca.send().dstUserApp("far", "c", "t", new byte[] { 9 });
		assertArrayEquals(new byte[] { 9 }, c.next().getMsgBytes());
		// ca only sent: its reader may not have started, and close() before that fails (see README)
		cb.close();
		cc.close();
	}

	@Test
	void secondLoginOfTheSameUserFails() throws Exception {
		Inbox inbox = new Inbox();
		SocketReceiveMsg first = connect("sock", "dup", inbox);
		IOException e = assertThrows(IOException.class, () -> connect("sock", "dup", new Inbox()));
		assertEquals("ip:127.0.0.1已登录", e.getMessage());
		// the first login still receives
		first.send().curAppUser("dup", "t", "self");
		assertEquals("self", inbox.next().getMsg());
		first.close();
	}

	@Test
	void burstArrivesWhole() throws Exception {
		Inbox inbox = new Inbox();
		SocketReceiveMsg receiver = connect("sock", "many", inbox);
		SocketReceiveMsg sender = connect("sock", "sender", new Inbox());
		for (int i = 0; i < 500; i++) {
			sender.send().curAppUser("many", "n", "m" + i);
		}
		Set<String> got = inbox.texts(500);
		assertEquals(500, got.size());
		assertTrue(got.contains("m499"));
		receiver.close();
	}

	@Test
	void socketAndHttpReachEachOther() throws Exception {
		Inbox socketInbox = new Inbox(), httpInbox = new Inbox();
		MsgClient socketClient = new MsgClient(StubServer.HOST, StubServer.HTTP, "mix", "r", 2, StubServer.RECEIVE);
		socketClient.connect(socketInbox);
		MsgClient httpClient = MsgClientTest.connect("mix", "h", httpInbox);
		httpClient.send().curAppUser("r", "t", "over http");
		Message msg = socketInbox.next();
		assertEquals("h", msg.getSrcUser());
		assertEquals("over http", msg.getMsg());
		socketClient.send().curAppUser("h", "t", "back");
		assertEquals("back", httpInbox.next().getMsg());
		httpClient.close();
	}

	/** Answers each request as Test4 does, with "re:" and the request's text. */
	static SocketReceiveMsg responder(String app, String user) throws IOException {
		final SocketReceiveMsg[] client = new SocketReceiveMsg[1];
		client[0] = connect(app, user, new CallBack() {
			@Override
			public void call(Result result) {
				ReqMessage m = (ReqMessage) result.getMsg();
				try {
					client[0].send().response(m.getMsgId(), ("re:" + m.getMsg()).getBytes("UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return client[0];
	}

	@Test
	void pooledRequestsGetTheResponse() throws Exception {
		SocketReceiveMsg ab = responder("rq", "ab");
		SocketReceiveMsg silent = connect("rq", "silent", new Inbox());
		SendConnPool.init(500, StubServer.HOST, StubServer.SEND, "rq", "test", 2, 1000, 0);
		SendRequsetMsg conn = SendConnPool.get();
		assertEquals("re:1", new String(conn.requset("ab", "test", "1".getBytes()), "UTF-8"));
		assertEquals("re:2", new String(conn.requset("rq", "ab", "test", "2".getBytes()), "UTF-8"));
		assertEquals("not appid and user",
				assertThrows(SendMsgException.class, () -> conn.requset("nobody", "test", "3".getBytes())).getMessage());
		assertEquals("waitTimeout",
				assertThrows(SendMsgException.class, () -> conn.requset("silent", "test", "4".getBytes())).getMessage());
		SendConnPool.release(conn);
		SendConnPool.closeAll();
		ab.close();
		silent.close();
	}

	@Test
	void idleConnectionIsClosedAndReopened() throws Exception {
		SocketReceiveMsg ab = responder("idle", "ab");
		SendConnPool.init(2000, StubServer.HOST, StubServer.SEND, "idle", "test", 1, 1000, 300);
		SendRequsetMsg conn = SendConnPool.get();
		assertFalse(conn.isClose());
		SendConnPool.release(conn);
		Thread.sleep(1000);
		assertTrue(conn.isClose());
		SendRequsetMsg again = SendConnPool.get();
		assertSame(conn, again);
		assertEquals("re:x", new String(again.requset("ab", "test", "x".getBytes()), "UTF-8"));
		SendConnPool.release(again);
		ab.close();
	}
}
