/* Stand-in for the V3X platform class com.rentedex.v3x.common.flag.SysFlag: only the members the engine calls. */
package com.rentedex.v3x.common.flag;

/**
 * Edition flags of the platform.
 */
public enum SysFlag {

    /**
     * Whether this is the group (multi-account) edition: the Boolean value of the system
     * property {@code v3x.sys_isGroupVer}, false when it is not set.
     */
    sys_isGroupVer("v3x.sys_isGroupVer");

    private final String property;

    SysFlag(String property) {
        this.property = property;
    }

    /** @return the flag's value (a Boolean) */
    public Object getFlag() {
        return Boolean.valueOf(System.getProperty(property, "false").trim());
    }
}
