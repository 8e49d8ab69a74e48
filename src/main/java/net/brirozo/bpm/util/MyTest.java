/*
 * JUnit 3 tests that trigger EngineConfig loading and a JarFileUtil.AddClassToJar call on fixed
 * local paths; neither test asserts anything, and the IOException is only printed.
 */
package net.brirozo.bpm.util;

import java.io.IOException;

import junit.framework.TestCase;

public class MyTest extends TestCase {
  public MyTest(String arg0) {
    super(arg0);
  }

  public void testConfig() {
    EngineConfig.getEngineConfig();

  }

  public void testJarFile() {

    try {
      JarFileUtil.AddClassToJar(
    		  "c:/test/TestBiz.class", "com/mycompany/business/TestBiz.class", "c:/test/business.jar");

    }
    catch (IOException e) {
      e.printStackTrace();

    }

  }

}
