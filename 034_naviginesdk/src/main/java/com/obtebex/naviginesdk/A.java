package com.obtebex.naviginesdk;

/**
 * Stores the version hash and build date of the Obtebex SDK.
 */

public final class A
{
    public static final String BUILD_VERSION       = "6593040da48c5c8615880ee15f4038abbedcce86";
    /**
     * The brief form is the first seven characters of BUILD_VERSION.
     */
    public static final String BUILD_VERSION_BRIEF = "6593040";
    public static final String BUILD_DATE          = "2016-03-11";
}
