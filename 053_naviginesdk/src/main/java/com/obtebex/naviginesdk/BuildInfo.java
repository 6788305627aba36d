/*
 * Holds fixed strings identifying this build, readable without an instance.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    /**
     * Literal constants like these get copied into calling classes when compiled.
     */
    public static final String BUILD_VERSION = "a325e47";
    public static final String BUILD_DATE = "2020-04-23";
}
