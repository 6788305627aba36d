package com.obtebex.naviginesdk;

/**
 * INTERNAL LIBRARY. DO NOT USE IT.
 */
public final class A
{
    /**
     * Compile-time constants are inlined into callers; rebuild dependents after changing them.
     */
    public static final String BUILD_VERSION = "da7a531";
    public static final String BUILD_VERSION_BRIEF = "da7a531";
    public static final String BUILD_DATE    = "2017-04-25";
}
