package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RunTestTest {
	@Test
	void nestedLogIsPrintedAsCsv() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			RunTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString("UTF-8").split("\n");
		assertEquals("名称,测试开始位置,开始时间,测试结束位置,结束时间,执行时间", lines[0]);
		String time = ",\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}\",";
		assertTrue(lines[1].matches("\"111\",test\\.RunTest\\.main\\(RunTest\\.java:8\\)" + time
				+ "test\\.RunTest\\.main\\(RunTest\\.java:14\\)" + time + "\"\\d+\""), lines[1]);
		assertTrue(lines[2].matches("\"  22\",test\\.RunTest\\.main\\(RunTest\\.java:9\\)" + time
				+ "test\\.RunTest\\.main\\(RunTest\\.java:13\\)" + time + "\"\\d+\""), lines[2]);
	}
}
