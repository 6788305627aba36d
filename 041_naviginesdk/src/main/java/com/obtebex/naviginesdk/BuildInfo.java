/*
 * Exposes two build-identifying strings as compile-time constants, which Java inlines into
 * referencing classes.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    public static final String BUILD_DATE    = "2017-02-15";
    public static final String BUILD_VERSION = "32d983c";
}
