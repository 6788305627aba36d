/*
 * Exposes fixed build identity strings as compile-time constants, which the compiled code of
 * callers inlines.
 */
package com.obtebex.naviginesdk;

/**
 * Implements Obtebex SDK build information
 */
public final class BuildInfo
{
    public static final String BUILD_VERSION = "2f202268bcf1481f87da2a048e75d36f18bba87f";
    /**
     * Matches the first seven characters of BUILD_VERSION.
     */
    public static final String BUILD_VERSION_BRIEF = "2f20226";
    public static final String BUILD_DATE = "2017-01-23";
}
