/*
 * Exposes build identification as string constants: a build date, plus a full version string and
 * its first seven characters.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
public static final String BUILD_DATE = "2016-10-12";
public static final String BUILD_VERSION = "79bb056b717ef685a05d4ea7b03062f8d788448f";
public static final String BUILD_VERSION_BRIEF = "79bb056";
}
