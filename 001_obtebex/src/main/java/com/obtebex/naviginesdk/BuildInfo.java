/*
 * Holds build stamp strings as compile-time constants, inlined into any reading class.
 */
package com.obtebex.naviginesdk;

// Obtebex SDK build information
@SuppressWarnings("unused")
public final class BuildInfo
{
    public static final String BUILD_DATE = "2017-05-11";
    public static final String BUILD_VERSION = "83ea3b4";
}
