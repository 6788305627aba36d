/*
 * Holds constant build details, and LocationLoader.initialize passes BUILD_VERSION to the native
 * layer.
 */
package com.obtebex.naviginesdk;

/**
 * Library product information<br><br>
 *
 */
public final class A
{
    final public static String BUILD_DATE         = "2016-02-23";
    final public static String BUILD_VERSION      = "87f376b3872da8776f6d985134df5d0b6c792f1b";
    /**
     * Matches the first seven characters of BUILD_VERSION.
     */
    final public static String BUILD_VERSION_BRIEF= "87f376b";
}
