package com.talrorex.msg;

import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.Result;
import com.talrorex.msg.vo.Message;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A CallBack that keeps what it is given, for the tests to wait on.
 */
class Inbox implements CallBack {
	final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
	final LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();

	@Override
	public void call(Result result) {
		if (result.isSuccess()) {
			messages.add(result.getMsg());
		} else {
			errors.add(result.getErr());
		}
	}

	Message next() throws InterruptedException {
		Message msg = messages.poll(5, TimeUnit.SECONDS);
		if (msg == null) {
			throw new AssertionError("no message within 5 s");
		}
		return msg;
	}

	/** The next message of that type, skipping others (such as failed reads). */
	Message next(String type) throws InterruptedException {
		Message msg;
		while (!type.equals((msg = next()).getType())) {
		}
		return msg;
	}

	/** The texts of the next n messages. */
	Set<String> texts(int n) throws InterruptedException {
		Set<String> texts = new HashSet<String>();
		for (int i = 0; i < n; i++) {
			texts.add(next().getMsg());
		}
		return texts;
	}
}
