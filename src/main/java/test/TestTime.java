/*
 * Static entry point that keeps one record list per thread. Start creates the list on first use,
 * end closes the innermost section, and output hands the list to each writer.
 */
package test;

/**
 * 测试的统计信息
 * 
 */
public class TestTime {
	private static final ThreadLocal<TestList> threadLocal = new ThreadLocal<TestList>();

	static final TestMsgOut[] TEST_MSG_OUTS = new TestMsgOut[] { new TestMsgSysPrintOut() };

	public static void startTestLog(String name) {
		TestList testList = threadLocal.get();
		if (testList == null) {
			testList = new TestList();
			threadLocal.set(testList);

		}
		testList.startTestLog(name);
	}

	public static void endTestLog() {
		TestList testList = threadLocal.get();
		testList.endTestLog();
	}

	public static void outTestLog() {
		TestList testlist = threadLocal.get();
		for (int i = 0; i < TEST_MSG_OUTS.length; i++) {
			TEST_MSG_OUTS[i].out(testlist);
		}
		// Drops the list, so the next start on this thread begins a new one.
		threadLocal.remove();
	}
}
