/*
 * Holds compile-time string constants identifying the SDK build for callers to read.
 */
package com.obtebex.naviginesdk;

// Build info
public final class BuildInfo {
    public static final String BUILD_VERSION = "417a975";
    public static final String BUILD_DATE = "2018-12-07";
}
