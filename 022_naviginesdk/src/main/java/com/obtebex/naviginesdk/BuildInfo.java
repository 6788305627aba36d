/*
 * Holds constant build identifiers for the SDK; LocationLoader.initialize passes BUILD_VERSION to
 * the native library.
 */
package com.obtebex.naviginesdk;

/** 
 * Build information of the SDK
 */
public final class BuildInfo
{
    public static final String BUILD_DATE          = "2016-02-25";
    public static final String BUILD_VERSION       = "87da4f68a51b5e8b98f2319deb3e2beb0969705f";
    /**
     * Equals the first seven characters of BUILD_VERSION.
     */
    public static final String BUILD_VERSION_BRIEF = "87da4f6";
}
