package com.obtebex.naviginesdk;

/**
 * This class contains build info.
 */
public final class BuildInfo
{
    /**
     * Build version
     */
    public static final String BUILD_VERSION = "a72d0944";

    /**
     * Build date
     */
    public static final String BUILD_DATE = "2017-09-19";
}
