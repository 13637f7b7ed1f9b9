/*
 * Wraps an unbounded LinkedBlockingQueue of tasks as a BlockingQueue and forwards every operation
 * except offer(Runnable). That method refuses a task once the queue holds size tasks or more,
 * while put, the timed offer and offer2 add tasks whatever the count. remainingCapacity reports
 * the inner queue's value, Integer.MAX_VALUE minus its count, not the size limit.
 */
package com.talrorex.msg.socket.client;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RunnableQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable>, Serializable{
	private static final long serialVersionUID = 1L;
	private final LinkedBlockingQueue<Runnable> taskQueue;
	/**
	 * The limit is applied only by offer(Runnable), and zero or less makes that method reject
	 * every task.
	 */
	private int size;
	
	public RunnableQueue(int size) {
		taskQueue=new LinkedBlockingQueue<Runnable>();
		this.size=size;
	}

	@Override
	public int size() {
		return taskQueue.size();
	}

	@Override
	public int remainingCapacity() {
		return taskQueue.remainingCapacity();
	}

	@Override
	public void put(Runnable e) throws InterruptedException {
		taskQueue.put(e);		
	}

	@Override
	public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
		return taskQueue.offer(e, timeout, unit);
	}
	
	/**
	 * Ignores the size limit and fails only if the inner queue has reached its integer capacity.
	 */
	public boolean offer2(Runnable e) {
		return taskQueue.offer(e);	
	}

	@Override
	public boolean offer(Runnable e) {
		// With size 2 and two queued tasks, 2 <= 2 returns false without touching the queue.
		if(size<=taskQueue.size()) {
			return false;
		}
		return taskQueue.offer(e);
	}

	@Override
	public Runnable take() throws InterruptedException {
		return taskQueue.take();
	}

	@Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		return taskQueue.poll(timeout, unit);
	}

	@Override
	public Runnable poll() {
		return taskQueue.poll();
	}

	@Override
	public Runnable peek() {
		return taskQueue.peek();
	}

	@Override
	public boolean remove(Object o) {
		return taskQueue.remove(o);
	}

	@Override
	public Object[] toArray() {
		return taskQueue.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return taskQueue.toArray(a);
	}

	@Override
	public void clear() {
		taskQueue.clear();
	}

	@Override
	public int drainTo(Collection<? super Runnable> c) {
		return taskQueue.drainTo(c);
	}

	@Override
	public int drainTo(Collection<? super Runnable> c, int maxElements) {
		return taskQueue.drainTo(c, maxElements);
	}

	@Override
	public Iterator<Runnable> iterator() {
		return taskQueue.iterator();
	}

}
