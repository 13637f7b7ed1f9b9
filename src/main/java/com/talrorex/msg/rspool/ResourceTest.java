/*
 * In-memory Resource that starts closed and only flips a flag on connect and close.
 */
package com.talrorex.msg.rspool;

import java.io.IOException;

public class ResourceTest implements Resource {
	boolean isClose=true;
	@Override
	public void connect() throws IOException {
		this.isClose=false;
	}

	@Override
	public void close() {
		this.isClose=true;
	}

	@Override
	public boolean isClose() {
		return isClose;
	}
}
