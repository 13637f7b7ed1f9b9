package com.talrorex.msg.rspool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ResourcePoolTest {
	@Test
	void getWaitsForARelease() throws Exception {
		ResourcePool<ResourceTest> pool = new ResourcePool<ResourceTest>(new ResourceTest[] { new ResourceTest() }, 100, 0);
		ResourceTest taken = pool.get();
		assertFalse(taken.isClose());
		assertThrows(InterruptedException.class, pool::get);
		pool.release(taken);
		assertSame(taken, pool.get());
	}
}
