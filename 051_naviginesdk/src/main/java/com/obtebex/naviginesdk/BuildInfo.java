/*
 * Holds fixed build metadata as compile-time string constants.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    /**
     * Callers compiled against these constants get their values inlined.
     */
    public static final String BUILD_DATE = "2017-05-17";
    public static final String BUILD_VERSION = "aa5a4af";
}
