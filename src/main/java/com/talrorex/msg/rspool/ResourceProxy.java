/*
 * Wraps one pooled resource and records when it was lent and released: lastTime is 0 while lent or
 * before the first release, getTime is 0 while idle.
 */
package com.talrorex.msg.rspool;

import java.io.IOException;

public class ResourceProxy<T extends Resource> {
	private ResourcePool<T> pool = null;
	private T resource = null;
	private int index=0;
	private volatile long lastTime=0;
	private volatile long getTime=0;
	
	public ResourceProxy(T resource) {
		this.resource = resource;
	}
	
	void addPool(int index,ResourcePool<T> pool){
		this.pool=pool;
		this.index=index;
	}
	
	public int getIndex() {
		return index;
	}

	public long getLastTime() {
		return lastTime==0?System.currentTimeMillis():lastTime;
	}

	/**
	 * Holds the proxy's lock, the same one the idle thread takes to check and close, so a get
	 * during a close waits and then reconnects.
	 */
	public synchronized T get() throws IOException{
		this.lastTime=0;
		this.getTime=System.currentTimeMillis();
		connect();
		return resource;
	}
	
	public void release(){
		if (pool != null) {
			this.getTime=0;
			this.lastTime=System.currentTimeMillis();
			pool.release(this);
		}
	}

	public boolean isClose(){
		return resource.isClose();
	}

	public void close() {
		if(!resource.isClose()){
			resource.close();
		}
	}

	public void connect() throws IOException {
		if(resource.isClose()){
			resource.connect();
		}
	}

	public boolean isUse() {
		return getTime!=0;
	}

	public long useTime() {
		// Milliseconds since it was lent, or 0 while idle.
		return getTime==0?0:System.currentTimeMillis()-getTime;
	}
}
