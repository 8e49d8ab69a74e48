/*
 * JUnit test checking how Dispatcher.getActorArray splits a semicolon-separated actor string into
 * an array.
 */
package net.brirozo.bpm.task;

import junit.framework.TestCase;

/**
 * 测试
 */
public class TestTask extends TestCase {
    /**
     * 构造
     * @param arg0
     */
    public TestTask(String arg0) {
        super(arg0);
    }
    /**
     * 无返回值
     */
    public void test_1()
    {
    	String str[]=Dispatcher.getActorArray(";a1;a3;");
    	// The expected array keeps an empty entry for the leading semicolon but has none for the
    	// trailing one.
    	assertEquals("[, a1, a3]", java.util.Arrays.toString(str));
    }
}
