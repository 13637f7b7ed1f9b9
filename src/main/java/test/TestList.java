/*
 * Records nested timing sections for one thread. Each start appends a record and pushes its list
 * index on a stack. Each end pops the innermost index and fills in that record's end time, end
 * location and duration.
 */
package test;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 查询的测试时间点
 * 
 */
public class TestList {

	private LinkedList<Integer> current = new LinkedList<Integer>();

	private List<TestVo> list = new ArrayList<TestVo>(100);

	public List<TestVo> getList() {
		return list;
	}

	/**
	 * 开始测试的判断点
	 * 
	 * @param name
	 *            测试节点名称
	 */
	public void startTestLog(String name) {

		// 调用 TestTime 的位置
		String caller = new Throwable().getStackTrace()[2].toString();

		// Nesting depth is the stack size minus one, so an outermost section gets depth 0.
		current.add(list.size());
		TestVo vo = new TestVo(System.currentTimeMillis(), name, caller);
		vo.setLeveln(current.size() - 1);
		list.add(vo);
	}

	public void endTestLog() {

		long endtime = System.currentTimeMillis();

		String caller = new Throwable().getStackTrace()[2].toString();

		// Closes the innermost open section; with none open, getLast throws.
		TestVo vo = list.get(current.getLast());
		vo.setEndclasspath(caller);
		vo.setEndtime(endtime);
		vo.setExetime(endtime - vo.getStarttime());
		current.removeLast();
	}

}
