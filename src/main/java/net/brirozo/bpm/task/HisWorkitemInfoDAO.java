/*
 * Subclass of WorkitemInfo that adds only a public className constant.
 */
package net.brirozo.bpm.task;

public class HisWorkitemInfoDAO extends WorkitemInfo
{
  public static final String className = "net.brirozo.HisWorkitemInfo";
}
