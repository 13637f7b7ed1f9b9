/*
 * Prints the records in start order to standard output, as CSV-style rows under one header line.
 */
package test;

import java.util.List;

public class TestMsgSysPrintOut implements TestMsgOut {

	public void out(TestList testlist) {
		List<TestVo> list = testlist.getList();
		StringBuilder builder = new StringBuilder();
		builder.append("名称,测试开始位置,开始时间,测试结束位置,结束时间,执行时间\n");
		for (TestVo vo : list) {
			vo.addString(builder);
			builder.append("\n");
		}
		System.out.println(builder.toString());
	}
}
