/*
 * Periodically closes pooled proxies that sit idle too long, using a DelayQueue. Each entry holds
 * one proxy and a due time. start queues one entry per proxy and runs a daemon thread that takes
 * due entries, closes proxies idle for at least waitTimeout and requeues each entry for its next
 * check.
 */
package com.talrorex.msg.rspool;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WaitTimeoutRlease implements Delayed {
	private ResourceProxy proxy;
	/**
	 * Due times count milliseconds from class load, through now().
	 */
	private static final long MILLIS_ORIGIN = System.currentTimeMillis();
    private static final AtomicInteger sequencer = new AtomicInteger(0);
    /**
     * Breaks ties between equal due times, so distinct entries never compare equal.
     */
    private final int sequenceNumber;
    private long time;
    public void setTimeout(long timeout) {
    	time=now()+timeout;
    }
    
    public WaitTimeoutRlease(ResourceProxy proxy, long timeout) {
        time=now()+timeout;
        sequenceNumber = sequencer.getAndIncrement();
    	this.proxy=proxy;
    }
    
    final static long now() {
        return System.currentTimeMillis() - MILLIS_ORIGIN;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Zero or negative once due, which is when DelayQueue.take hands the entry out.
        return unit.convert(time - now(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        if (other == this) // compare zero ONLY if same object
            return 0;
        if (other instanceof WaitTimeoutRlease) {
            WaitTimeoutRlease x = (WaitTimeoutRlease)other;
            long diff = time - x.time;
            if (diff < 0)
                return -1;
            else if (diff > 0)
                return 1;
            else if (sequenceNumber < x.sequenceNumber)
                return -1;
            else
                return 1;
        }
        // Other Delayed types are ordered by remaining delay.
        long d = (getDelay(TimeUnit.MILLISECONDS) - 
                  other.getDelay(TimeUnit.MILLISECONDS));
        return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
    }
    
    public static<Rs extends Resource> void start(ResourceProxy<Rs>[] array,long waitTimeout) {
    	 final DelayQueue<WaitTimeoutRlease> delayQueue = new DelayQueue<>();
    	 for (ResourceProxy<Rs> proxy : array) {
    		 delayQueue.add(new WaitTimeoutRlease(proxy,waitTimeout));
		}
    	Thread thread = new Thread("WaitTimeoutRleaseThread") {
    		@Override
    		public void run() {
    			while(true){
    				try {
						WaitTimeoutRlease task = delayQueue.take();
						// A borrowed proxy reports now, so delay is 0 and it is rechecked after a
						// full waitTimeout. The check and the close hold the proxy's lock, so no
						// get comes between them.
						synchronized (task.proxy) {
							long lastTime = task.proxy.getLastTime();
							long delay = System.currentTimeMillis()-lastTime;
							// e.g. waitTimeout 1000 and released 300 ms ago gives delay 300, so
							// the next check comes in 700 ms, just as idle time reaches 1000; idle
							// 1200 closes it and waits a full period.
							if(delay>=waitTimeout){
								task.proxy.close();
								task.setTimeout(waitTimeout);
							}else{
								task.setTimeout(waitTimeout-delay);
							}
						}
						// The due time is changed only while the entry is out of the queue, which
						// keeps the queue's ordering valid.
						delayQueue.add(task);
					} catch (InterruptedException e) {
						// An interrupt is printed and the loop continues; as a daemon the thread
						// does not keep the JVM alive.
						e.printStackTrace();
					}
    			}
    		}
    	};
    	thread.setDaemon(true);
    	thread.start();
    }
}
