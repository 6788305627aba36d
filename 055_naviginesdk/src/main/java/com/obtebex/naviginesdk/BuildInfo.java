/*
 * Exposes build identification strings as compile-time constants.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    /**
     * Callers inline these constants, so changing them requires recompiling callers.
     */
    public static final String BUILD_VERSION = "4f7e393";
    public static final String BUILD_DATE    = "2018-03-22";
}
