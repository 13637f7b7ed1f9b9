/*
 * Output target that receives a thread's collected timing records.
 */
package test;

public interface TestMsgOut {

	public void out(TestList testlist);
}
