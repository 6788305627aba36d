package com.obtebex.naviginesdk;

/**
 * Static information on how the SDK is built.
 */
public final class BuildInfo {
    /** SDK build date in YYYY-MM-DD format */
    public static final String BUILD_DATE = "2019-06-26";
    /** SDK build version */
    public static final String BUILD_VERSION = "f98249a";
}
