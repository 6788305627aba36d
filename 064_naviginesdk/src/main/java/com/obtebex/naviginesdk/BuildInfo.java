package com.obtebex.naviginesdk;

/**
 * The BuildInfo class holds the build version and build date.
 */

public final class BuildInfo
{
    /**
     * Compile-time constant, so callers inline it and must be recompiled after changes.
     */
    public final static String BUILD_VERSION = "0773e08";
    public final static String BUILD_DATE = "2018-04-25";
}
