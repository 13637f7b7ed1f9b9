package com.talrorex.msg;

import java.net.ServerSocket;

/**
 * Starts the message server stand-in (stubs/MsgServer.java, a package-less class) once per test
 * run, on free loopback ports.
 */
final class StubServer {
	static final String HOST = "127.0.0.1";
	static final int HTTP = freePort(), RECEIVE = freePort(), SEND = freePort();

	static {
		try {
			Class.forName("MsgServer").getMethod("main", String[].class).invoke(null,
					(Object) new String[] { "" + HTTP, "" + RECEIVE, "" + SEND });
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static void start() {
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
