/*
 * Holds build identification strings as compile-time constants.
 */
package com.obtebex.naviginesdk;

public final class A
{
    public static final String BUILD_DATE = "2019-07-23";
    public static final String BUILD_VERSION = "32d9054";
};
