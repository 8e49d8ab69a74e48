/*
 * Holds one fixed string constant, SESSION_DATA, shared by other code.
 */
package net.brirozo.bpm.engine.wapi;

public class Constant {
    public static final String SESSION_DATA = "#@$BRIROZO_SESSION_DATA$#@";

}
