package com.obtebex.naviginesdk;

/**
 * This class is introduced to keep all exported BuildInfo
 * stuff in one file.
 */

public final class BuildInfo {
    public static final String BUILD_VERSION = "5ce30db6119fd5eafee5e99bdc570906dfbd749d";
    /**
     * The brief form must stay equal to the first seven characters of BUILD_VERSION.
     */
    public static final String BUILD_VERSION_BRIEF = "5ce30db";
    public static final String BUILD_DATE = "2017-01-19";
}
