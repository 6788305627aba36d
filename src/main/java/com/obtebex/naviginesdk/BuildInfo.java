/*
 * Holds two constant build-identifying strings as public static fields.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    public static final String BUILD_VERSION = "e44e2c64";
    public static final String BUILD_DATE    = "2017-08-15";
}
