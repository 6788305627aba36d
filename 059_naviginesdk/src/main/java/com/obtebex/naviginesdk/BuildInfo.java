/*
 * Holds two public compile-time string constants, which the compiler inlines wherever callers
 * reference them.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
    public final static String BUILD_DATE = "2018-07-20";
    public final static String BUILD_VERSION = "bdfe470";
}
