/*
 * Something the pool can connect, close and test for being closed.
 */
package com.talrorex.msg.rspool;

import java.io.IOException;

public interface Resource {
	public void connect() throws IOException;
	public void close();
	public boolean isClose();
}
