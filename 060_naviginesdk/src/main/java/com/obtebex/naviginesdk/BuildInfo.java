package com.obtebex.naviginesdk;

/**
 * Compile-time constants are inlined into callers, so recompile callers after changes.
 */
public final class BuildInfo
{
    /** Generation date of this SDK build in YYYY-MM-DD format */
    public static final String BUILD_DATE = "2019-02-08";
    
    /** Version identifier of this SDK build */
    public static final String BUILD_VERSION = "9b8bb1f";
}
