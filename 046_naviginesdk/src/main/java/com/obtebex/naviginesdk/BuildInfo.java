/*
 * Static string constants describing a build; the brief version is the full version's first seven
 * characters.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    public static final String BUILD_VERSION       = "fb3413037d538d186e98b9bace6015a987a6302e";
    public static final String BUILD_VERSION_BRIEF = "fb34130";
    public static final String BUILD_DATE          = "2017-01-26";
}
