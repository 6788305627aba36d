/*
 * Exposes the build identifier and build date as compile-time string constants.
 */
package com.obtebex.naviginesdk;

public final class A
{
    public static final String BUILD_VERSION = "58de4ae";
    public static final String BUILD_DATE    = "2018-07-12";
}
