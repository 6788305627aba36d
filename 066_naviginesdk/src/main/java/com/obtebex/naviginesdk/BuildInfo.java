/*
 * Exposes two constant strings that identify this build of the SDK.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    /**
     * As compile-time constants, these strings are copied into any caller when that caller
     * compiles.
     */
    public static final String  BUILD_VERSION   = "4794c01b";
    public static final String  BUILD_DATE      = "2018-02-07";
}
