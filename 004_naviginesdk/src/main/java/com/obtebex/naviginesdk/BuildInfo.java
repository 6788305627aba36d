/*
 * Constants identifying this build: a revision string and a build date.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    public static final String BUILD_VERSION = "32da8d9";
    public static final String BUILD_DATE    = "2020-05-15";
}
