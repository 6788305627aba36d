/*
 * Exposes fixed build identifiers and a build date as public string constants.
 */
package com.obtebex.naviginesdk;

final public class BuildInfo
{
    public static final String BUILD_VERSION = "29d9a43d89556ac036661594d96786205a923171";
    /**
     * Same as the first seven characters of BUILD_VERSION.
     */
    public static final String BUILD_VERSION_BRIEF = "29d9a43";
    public static final String BUILD_DATE = "2016-11-23";
}
