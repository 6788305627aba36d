/*
 * Holds fixed string constants that identify this build.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    /**
     * These compile-time constants get inlined into callers, so callers must be recompiled to see
     * changes.
     */
    public static final String BUILD_VERSION = "c2389cc8";
    public static final String BUILD_DATE    = "2018-01-26";
}
