/*
 * Runs formatMethod on a fragment with a nested block and prints the output; a BPMException is
 * printed rather than failing the test.
 */
package net.brirozo.bpm.codeformat;

import junit.framework.TestCase;

import net.brirozo.bpm.engine.exception.BPMException;

/**
*<b>功能描述：</b><br>
* 单元测试<br><br>
 */
public class TestJavaCodeFormat extends TestCase {

	public TestJavaCodeFormat(String arg0) {
		super(arg0);
	}
	public void test1()
	{
		String str = "int i=0;i++;{float f=i+1.0;}";
		try {
			System.out.println(JavaCodeFormat.formatMethod(str));
		} catch (BPMException e) {
			e.printStackTrace();
		}
	}
}
