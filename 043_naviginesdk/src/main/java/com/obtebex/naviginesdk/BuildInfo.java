package com.obtebex.naviginesdk;

/**
 * Constants are inlined into callers at compile time; recompile dependents after changing them.
 */
public final class BuildInfo
{
    /**
     * The SDK build version
     */
    public static final String BUILD_VERSION = "76e9bf367d882202a4f4a20ca9bbd320d1923b20";
    
    /**
     * The same as above, but shortened to 7 digits
     */
    public static final String BUILD_VERSION_BRIEF = "76e9bf3";
    
    /**
     * Build date
     */
    public static final String BUILD_DATE = "2017-01-25";
}
