/*
 * Exposes fixed build identification strings as compile-time constants.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    public final static String BUILD_DATE    = "2016-11-28";
    public final static String BUILD_VERSION = "c60713253c8dc04ec985cd0e5f3e7e7410fb9722";
    /**
     * Equals the first seven characters of BUILD_VERSION.
     */
    public final static String BUILD_VERSION_BRIEF = "c607132";
}
