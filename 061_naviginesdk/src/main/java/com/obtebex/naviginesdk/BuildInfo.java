/*
 * Exposes two build-identifying strings as static constants for other code.
 */
package com.obtebex.naviginesdk;

/**
 * Current build constants
 */
public final class BuildInfo
{
    /**
     * Compile-time constants are inlined into callers, so changing one requires recompiling
     * dependents.
     */
    public static final String BUILD_VERSION    = "c5ebd16";
    public static final String BUILD_DATE       = "2019-01-14";
}
