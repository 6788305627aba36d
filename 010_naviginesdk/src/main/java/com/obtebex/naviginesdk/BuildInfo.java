package com.obtebex.naviginesdk;

/**
 * @hide
 * SDK build info.
 * BUILD_DATE - date of build.
 * BUILD_VERSION - version of SDK.
 */
public final class BuildInfo
{
    /**
     * Compile-time constants are copied into callers, so changing them needs a full rebuild.
     */
    public static final String BUILD_DATE    = "2017-05-10";
    public static final String BUILD_VERSION = "7ef0d9c";
};
