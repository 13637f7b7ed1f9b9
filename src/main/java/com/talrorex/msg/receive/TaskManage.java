/*
 * Spreads results over a fixed number of queues, each drained by its own thread that calls the
 * shared callback. start must run before addTask or addTaskAll, since it fills the queue array.
 */
package com.talrorex.msg.receive;

public class TaskManage{
	private CallBack call;
	private TaskQueue[] taskQueueList;
	public TaskManage(CallBack call,int size) {
		this.call = call;
		this.size=size;
		taskQueueList = new TaskQueue[size];
	}
	private int size;
	public void start() {
		for(int i=0;i<size;i++){
			TaskQueue t = new TaskQueue();
			new TaskThread(t,i).start();
			taskQueueList[i]=t;
		}
	}
	
	/**
	 * Returns the first empty queue, else the one with the smallest count, ties going to the lower
	 * index; e.g. counts [3,1,2] give queue 1.
	 */
	public TaskQueue getLeastTaskQueue(){
		TaskQueue taskQueue=taskQueueList[0];
		int taskSize = taskQueue.taskSize();
		if(taskSize==0 || size == 1){
			return taskQueue;
		}
		int anotherTaskSize = 0;
		for(int i=1;i<size;i++){
			TaskQueue anotherQueue = taskQueueList[i];
			anotherTaskSize = anotherQueue.taskSize();
			if(anotherTaskSize==0){
				return anotherQueue;
			}
			if(anotherTaskSize<taskSize){
				taskSize=anotherTaskSize;
				taskQueue=anotherQueue;
			}
		}
		return taskQueue;
	}
	
	public void addTask(Result task){
		TaskQueue taskQueue = getLeastTaskQueue();
		taskQueue.addTask(task);
	}
	
	public void addTaskAll(Result task){
		for(int i=0;i<size;i++){
			taskQueueList[i].addTask(task);
		}
	}
	
	class TaskThread implements Runnable {
		Thread myThread = null;
		boolean isRunning = false;
		private TaskQueue taskQueue;
		int id=0;
		
		public TaskThread(TaskQueue taskQueue,int id) {
			this.taskQueue = taskQueue;
			this.id=id;
		}
		
		public void start(){
			/* my thread be create and run at once */
			myThread = new Thread(this,"TaskReceiveMsg"+id);
			myThread.start();
		}

		
		public void run() {
			Result result = null;
			try {
				// take blocks and never returns null, so only cometClosed or an interrupt ends the
				// worker; endTask comes after the callback so the count covers the running task.
				while((result = taskQueue.take()) != null){
					if(result.isSuccess() && "cometClosed".equals(result.getMsg().getType()) ){
						return;
					}
					try {
						// Caught so one failing callback does not stop the worker.
						TaskManage.this.call.call(result);
					}catch(Exception e) {
						e.printStackTrace();
					}
					taskQueue.endTask();
				}
			}catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
