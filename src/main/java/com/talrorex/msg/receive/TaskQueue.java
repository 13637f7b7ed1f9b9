/*
 * Unbounded blocking queue of results with a load counter and the time its last task ended.
 */
package com.talrorex.msg.receive;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskQueue {
	private volatile long lastTime=System.currentTimeMillis();
	
	private BlockingQueue<Result> taskQueue;
	
	private AtomicInteger taskSize;
	
	public TaskQueue() {
		this.taskQueue = new LinkedBlockingQueue<>();
		this.taskSize = new AtomicInteger(0);
	}
	
	public void addTask(Result task) {
		try {
			// The counter is raised only after put succeeds; an interrupted put adds nothing and
			// is only printed.
			this.taskQueue.put(task);
			this.taskSize.incrementAndGet();
		}catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public int taskSize() {
		return taskSize.get();
	}
	
	public void endTask() {
		taskSize.decrementAndGet();
		// Stamped here, so getLastTime gives when the last task finished.
		this.lastTime=System.currentTimeMillis();
	}

	public long getLastTime() {
		return lastTime;
	}
	
	public Result take() throws InterruptedException {
		return taskQueue.take();
	}
}
