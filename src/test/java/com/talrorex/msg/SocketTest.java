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

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
		ca.close();
		cb.close();
		cc.close();
		// closed at once, before its reader thread has run
		connect("sock", "brief", new Inbox()).close();
	}

	@Test
	void secondLoginOfTheSameUserFails() throws Exception {
		Inbox inbox = new Inbox();
		SocketReceiveMsg first = connect("sock", "dup", inbox);
		SocketReceiveMsg second = new SocketReceiveMsg(StubServer.HOST, StubServer.RECEIVE);
		IOException e = assertThrows(IOException.class, () -> second.connect("sock", "dup", new Inbox(), 2));
		assertEquals("ip:127.0.0.1已登录", e.getMessage());
		Field socket = SocketReceiveMsg.class.getDeclaredField("socket");
		socket.setAccessible(true);
		assertTrue(((Socket) socket.get(second)).isClosed());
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

	/**
	 * Serves one connection on a free loopback port: a null step reads one frame of the client's,
	 * an array is written on its own, 100 ms after the step before. Then the server ends its
	 * output and waits up to 2 s for the client to close.
	 */
	static int serveOnce(final byte[]... steps) throws IOException {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try (ServerSocket s = server; Socket socket = server.accept()) {
					socket.setTcpNoDelay(true);
					socket.setSoTimeout(2000);
					DataInputStream in = new DataInputStream(socket.getInputStream());
					for (byte[] step : steps) {
						if (step == null) {
							in.readShort();
							in.readFully(new byte[in.readInt()]);
						} else {
							Thread.sleep(100);
							socket.getOutputStream().write(step);
						}
					}
					socket.shutdownOutput();
					while (in.read() >= 0) {
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return server.getLocalPort();
	}

	@Test
	void receiverReadsSplitFramesAndStopsAtEndOfStream() throws Exception {
		// mConnect with session id 1, then an mData frame (tag 0, type "t", body "hi") split inside its length
		int port = serveOnce(null, new byte[] { 0, 3, 0, 0, 0, 0, 0, 0, 0, 1 }, new byte[] { 0, 5, 0, 0 },
				new byte[] { 0, 12, 0, 0, 0, 0, 1, 't', 0, 0, 0, 2, 'h', 'i' });
		Inbox inbox = new Inbox();
		SocketReceiveMsg client = new SocketReceiveMsg(StubServer.HOST, port);
		client.connect("end", "r", inbox, 1);
		assertEquals("hi", inbox.next().getMsg());
		assertTrue(inbox.errors.poll(5, TimeUnit.SECONDS) instanceof EOFException);
		// the ping task's reconnect, 10 s on, finds no server; close() must still end the client
		Thread.sleep(11000);
		assertTrue(inbox.errors.isEmpty());
		client.close();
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
	void requestReadsASplitReplyAndFailsAtEndOfStream() throws Exception {
		// the connect byte, then a ResponseMsg "ok" split inside its length, then the end of the stream
		int port = serveOnce(null, new byte[] { 1 }, null, new byte[] { 0, 4, 0, 0 }, new byte[] { 0, 2, 'o', 'k' }, null);
		SendRequsetMsg conn = new SendRequsetMsg(500, StubServer.HOST, port, "rq", "test");
		conn.connect();
		assertEquals("ok", new String(conn.requset("ab", "test", "1".getBytes()), "UTF-8"));
		SendMsgException e = assertThrows(SendMsgException.class, () -> conn.requset("ab", "test", "2".getBytes()));
		assertTrue(e.getCause() instanceof EOFException);
		conn.close();
	}

	@Test
	void connectionThatFailsToOpenGoesBackToThePool() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		SendConnPool.init(500, StubServer.HOST, port, "rq", "test", 1, 100, 0);
		assertThrows(ConnectException.class, SendConnPool::get);
		assertThrows(ConnectException.class, SendConnPool::get);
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
