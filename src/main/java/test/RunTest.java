/*
 * Opens two nested timing sections around an empty loop, closes both, then prints them.
 */
package test;

public class RunTest {
	public static void main(String[] args) {
		TestTime.startTestLog("111");
		TestTime.startTestLog("22");
		for(int i=0;i<1111;i++){
			
		}
		TestTime.endTestLog();
		TestTime.endTestLog();
		TestTime.outTestLog();
	}
}
