/*
 * Holds version constants; LocationLoader.initialize passes BUILD_VERSION to the native layer when
 * it starts.
 */
package com.obtebex.naviginesdk;

/**
 * Class storing some version information.
 */
public final class BuildInfo
{
    public static final String BUILD_VERSION       = "13e8aeee5bba066534d595808889b08403424975";
    public static final String BUILD_VERSION_BRIEF = "13e8aee";
    public static final String BUILD_DATE          = "2016-02-23";
}
