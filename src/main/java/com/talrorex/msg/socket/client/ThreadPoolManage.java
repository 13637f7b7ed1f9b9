/*
 * Runs Result tasks on a thread pool after attaching a shared CallBack to each one. The pool is
 * either supplied ready-made or built by start from a size. In the second case start must run
 * before addTask or shutdown, since until then executorService is null.
 */
package com.talrorex.msg.socket.client;

import com.talrorex.msg.receive.CallBack;
import com.talrorex.msg.receive.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManage {
    private CallBack call;
    private ExecutorService executorService;
    private int size;
    /**
     * False when an executor was supplied, which makes start do nothing.
     */
    private boolean isNew = true;

    public ThreadPoolManage(CallBack call,
                            ExecutorService executorService) {
        this.call = call;
        this.executorService = executorService;
        isNew = false;
    }

    public ThreadPoolManage(CallBack call,
                            int size) {
        this.call = call;
        this.size = size;
    }

    public void start() {
        if (isNew) {
            size = size <= 0 ? 2 : size;
            // A non-positive size becomes 2, and the maximum is size*3/2+1. For example, size 2
            // gives a maximum of 4 and size 20 gives 31.
            int maxSize = size * 3 / 2 + 1;
            // rejected tasks are pushed into the queue via offer2
            executorService = new ThreadPoolExecutor(size, maxSize,
                    10, TimeUnit.SECONDS,
                    new RunnableQueue(maxSize), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    ((RunnableQueue) executor.getQueue()).offer2(r);
                }
            });
        }
    }

    public void shutdown() {
        executorService.shutdown();
    }

    public void addTask(Result task) {
        // The callback is set before execute so that it is in place when the task runs.
        task.setCall(call);
        executorService.execute(task);
    }

}
