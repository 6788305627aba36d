package com.obtebex.naviginesdk;

/**
 * The BuildInfo class provides information about build.
 */
public final class BuildInfo
{
    /**
     * String describing build version.
     */
    public static final String BUILD_VERSION = "f1cc106";
    
    /**
     * Build date (format = yyyy-MM-dd)
     */
    public static final String BUILD_DATE = "2018-03-21";
}
