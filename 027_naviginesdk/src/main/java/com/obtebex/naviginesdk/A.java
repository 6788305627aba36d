/*
 * Holds build identification strings as compile-time constants that can be read without an
 * instance.
 */
package com.obtebex.naviginesdk;

public final class A
{
    public static final String BUILD_DATE = "2020-05-09";
    public static final String BUILD_VERSION = "596a44f";
}
