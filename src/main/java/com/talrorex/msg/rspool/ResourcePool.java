/*
 * Lends out a fixed set of resources, each wrapped in a ResourceProxy, through a blocking deque.
 * get waits up to timeout milliseconds for an idle proxy and connects it if closed; release puts
 * it back at the head. Resources are sorted by hash code so release(T) can find their proxy again,
 * and when idleTime is positive a daemon thread closes proxies left idle that long.
 */
package com.talrorex.msg.rspool;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unchecked")
public class ResourcePool<T extends Resource> {
	
	private LinkedBlockingDeque<ResourceProxy<T>> connQueue = null;
	private int total = 0;
	private int timeout=36;
	private int[] resourceHashCode;
	private ResourceProxy<T>[] resourceProxys;
	
	/**
	 * @param connList 连接列表
	 * @param timeout 等待可用连接超时
	 * @param idleTime 连接中的空闲超过时长自动关闭此 <=0不关闭
	 */
	public ResourcePool(T[] connList,int timeout,int idleTime) {
		resourceHashCode = new int[connList.length];
		connQueue = new LinkedBlockingDeque<ResourceProxy<T>>();
		total = connList.length;
		resourceProxys = new ResourceProxy[connList.length];
		// Keeps resourceHashCode ascending, which the binary search in getIndex needs.
		Arrays.sort(connList,hashCodeComparator);
		for (int i = 0; i < connList.length; i++) {
			resourceProxys[i]=new ResourceProxy<T>(connList[i]);
			resourceProxys[i].addPool(i, this);
			connQueue.add(resourceProxys[i]);
			resourceHashCode[i]=connList[i].hashCode();
		}
		this.timeout=timeout;
		if(idleTime>0){
			WaitTimeoutRlease.start(resourceProxys,idleTime);
		}
	}
	
	public T get() throws InterruptedException, IOException{
		ResourceProxy<T> proxy = connQueue.poll(timeout, TimeUnit.MILLISECONDS);
		if(proxy==null){
			// A timed-out wait is reported as InterruptedException.
			throw new InterruptedException("timeout :"+timeout+" milliseconds");
		}
		// Reconnects the resource first if it was closed; one that fails to reconnect goes back.
		try {
			return proxy.get();
		} catch (IOException e) {
			proxy.release();
			throw e;
		}
	}
	
	public int idleSize(){
		return connQueue.size();
	}
	
	public void release(ResourceProxy<T> conn){
		// poll also takes from the head, so the most recently released proxy is lent next and
		// those at the tail stay idle.
		connQueue.addFirst(conn);
	}
	
	public int getIndex(int hashCode){
		// Linear scan under five resources, else binary search; both give a negative index for an
		// unknown code.
		if(resourceHashCode.length<5){
			for (int i = 0; i < resourceHashCode.length; i++) {
				if(resourceHashCode[i]==hashCode){
					return i;
				}
			}
			return -1;
		}else{
			return Arrays.binarySearch(resourceHashCode, hashCode);
		}
	}
	
	public void closeAll(){
		for (int i = 0; i < total; i++) {
			try {
				// Blocks until each borrowed proxy is returned; afterwards every proxy is requeued
				// closed, so later gets reconnect it.
				connQueue.take().close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < resourceProxys.length; i++) {
			connQueue.add(resourceProxys[i]);
		}
	}
	
	private static final Comparator hashCodeComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			int thisVal = o1.hashCode();
			int anotherVal = o2.hashCode();
			// Compares without subtraction, which could overflow: MIN_VALUE minus 1 wraps to a
			// positive value.
			return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		}
	};

	public void release(T conn) {
		if(conn==null){
			return;
		}
		int index = getIndex(conn.hashCode());
		if(index<0){
			return;
		}
		resourceProxys[index].release();
	}

	public int total() {
		return total;
	}
}
