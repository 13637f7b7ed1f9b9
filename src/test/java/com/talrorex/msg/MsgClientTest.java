package com.talrorex.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorex.msg.vo.Message;
import com.talrorex.msg.vo.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP side end to end: MsgClient, SendMsg, OnlineUser(s) against the server stand-in.
 */
class MsgClientTest {
	@BeforeAll
	static void server() {
		StubServer.start();
	}

	static MsgClient connect(String app, String user, Inbox inbox) throws Exception {
		MsgClient client = new MsgClient(StubServer.HOST, StubServer.HTTP, app, user);
		client.connect(inbox);
		return client;
	}

	@Test
	void curAppUserReachesTheOtherClient() throws Exception {
		Inbox inbox = new Inbox();
		MsgClient a = connect("chat", "a", new Inbox());
		MsgClient b = connect("chat", "b", inbox);
		a.send().curAppUser("b", "chatMsg", "你好 b");
		Message msg = inbox.next();
		assertEquals("chatMsg", msg.getType());
		assertEquals("a", msg.getSrcUser());
		assertEquals("chat", msg.getSrcApp());
		assertEquals("你好 b", msg.getMsg());
		a.close();
		b.close();
	}

	@Test
	void dstUserAppAndUserCrossApps() throws Exception {
		Inbox inbox = new Inbox();
		MsgClient a = connect("appA", "x", new Inbox());
		MsgClient b = connect("appB", "y", inbox);
		a.send().dstUserApp("appB", "y", "t", "across");
		assertEquals("across", inbox.next().getMsg());
		a.send().user("y", "t", "any app");
		assertEquals("any app", inbox.next().getMsg());
		// curAppUser stays in the sender's app, where y isn't online
		assertThrows(SendMsgException.class, () -> a.send().curAppUser("y", "t", "no"));
		a.close();
		b.close();
	}

	@Test
	void curAppAndCurAppOnClose() throws Exception {
		Inbox b = new Inbox(), c = new Inbox();
		MsgClient ca = connect("room", "a", new Inbox());
		MsgClient cb = connect("room", "b", b);
		MsgClient cc = connect("room", "c", c);
		ca.send().curApp("all", "hello");
		assertEquals("hello", b.next().getMsg());
		assertEquals("hello", c.next().getMsg());
		ca.send().curAppOnClose("left", "a left");
		assertTrue(b.messages.isEmpty());
		ca.close();
		assertEquals("a left", b.next("left").getMsg());
		assertEquals("a left", c.next("left").getMsg());
		cb.close();
		cc.close();
	}

	@Test
	void callbackErrorDoesNotStopItsWorker() throws Exception {
		final Inbox inbox = new Inbox();
		MsgClient b = new MsgClient(StubServer.HOST, StubServer.HTTP, "fail", "b", 1);
		b.connect(result -> {
			if (result.isSuccess() && "boom".equals(result.getMsg().getType())) {
				throw new IllegalStateException("boom");
			}
			inbox.call(result);
		});
		MsgClient a = connect("fail", "a", new Inbox());
		a.send().curAppUser("b", "boom", "1");
		a.send().curAppUser("b", "t", "after");
		assertEquals("after", inbox.next().getMsg());
		a.close();
		b.close();
	}

	@Test
	void burstArrivesAsSingleCallbacks() throws Exception {
		Inbox inbox = new Inbox();
		MsgClient b = connect("burst", "b", inbox);
		List<Thread> senders = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			final SendMsg send = new SendMsg(StubServer.HOST, StubServer.HTTP, "burst", "s" + t);
			final int ft = t;
			senders.add(new Thread() {
				public void run() {
					for (int i = 0; i < 25; i++) {
						try {
							send.curAppUser("b", "n", ft + ":" + i);
						} catch (SendMsgException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			});
		}
		for (Thread t : senders) {
			t.start();
		}
		Set<String> got = inbox.texts(100);
		assertEquals(100, got.size());
		assertTrue(got.contains("3:24"));
		b.close();
	}

	@Test
	void onlineUsersFollowConnectAndClose() throws Exception {
		OnlineUsers users = new OnlineUsers(StubServer.HOST, StubServer.HTTP, "who");
		assertFalse(users.isOnline("a"));
		assertNull(users.getUser("a"));
		MsgClient a = connect("who", "a", new Inbox());
		MsgClient b = connect("who", "b", new Inbox());
		Set<String> names = new HashSet<String>();
		for (UserInfo user : a.onlineUser().getUsers()) {
			names.add(user.getUserName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), names);
		assertEquals("b", users.getUser("b").getUserName());
		assertTrue(users.isOnline("b"));
		b.close();
		assertFalse(users.isOnline("b"));
		assertNull(users.getUser("b"));
		assertEquals(1, users.getUsers().size());
		a.close();
	}

	@Test
	void refusedWithoutConnectionOrTwice() throws Exception {
		MsgClient client = new MsgClient(StubServer.HOST, StubServer.HTTP, "once", "a");
		assertThrows(SendMsgException.class, client::send);
		assertThrows(SendMsgException.class, client::onlineUser);
		client.connect(new Inbox());
		MsgClient again = new MsgClient(StubServer.HOST, StubServer.HTTP, "once", "a");
		assertThrows(java.io.IOException.class, () -> again.connect(new Inbox()));
		client.close();
	}
}
