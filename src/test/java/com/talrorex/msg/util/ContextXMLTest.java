package com.talrorex.msg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextXMLTest {
	@TempDir
	Path dir;
	final String userDir = System.getProperty("user.dir");

	@AfterEach
	void restore() {
		System.setProperty("user.dir", userDir);
	}

	ContextXML read(String xml) throws Exception {
		Files.write(dir.resolve("context.xml"), xml.getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", dir.toString());
		return new ContextXML();
	}

	@Test
	void readsEveryParam() throws Exception {
		ContextXML c = read("<context><params>"
				+ "<param name=\"sendTimeOut\" value=\"1\"/><param name=\"centerIp\" value=\"h\"/>"
				+ "<param name=\"centerPort\" value=\"2\"/><param name=\"appId\" value=\"a\"/>"
				+ "<param name=\"usercode\" value=\"u\"/><param name=\"connSize\" value=\"3\"/>"
				+ "<param name=\"getTimeOut\" value=\"4\"/><param name=\"idleTime\" value=\"5\"/></params></context>");
		assertEquals(1, c.getSendTimeOut());
		assertEquals("h", c.getCenterIp());
		assertEquals(2, c.getCenterPort());
		assertEquals("a", c.getAppId());
		assertEquals("u", c.getUsercode());
		assertEquals(3, c.getConnSize());
		assertEquals(4, c.getGetTimeOut());
		assertEquals(5, c.getIdleTime());
	}

	@Test
	void shippedFilePointsAtThisMachine() {
		ContextXML c = new ContextXML();
		assertEquals("127.0.0.1", c.getCenterIp());
		assertEquals(8, c.getParams().size());
	}

	@Test
	void keepsDefaultsWithoutParams() throws Exception {
		ContextXML c = read("<context/>");
		assertEquals("10.28.110.203", c.getCenterIp());
		assertEquals(20, c.getConnSize());
		assertEquals(50 * 1000, c.getSendTimeOut());
	}
}
