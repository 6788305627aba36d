package com.obtebex.naviginesdk;

/**
 * Class containing build constants of the SDK
 */
public final class BuildInfo {
    /**
     * The format of this field is yyyy-MM-dd.
     * It consists of SDK build (publishing) date.
     */
    public static final String BUILD_DATE = "2017-01-20";

    /**
     * This field represents the full version of SDK build.
     */
    public static final String BUILD_VERSION = "5ce30db6119fd5eafee5e99bdc570906dfbd749d";

    /**
     * This field represents short SDK version.
     */
    public static final String BUILD_VERSION_BRIEF = "5ce30db";
}
