package com.obtebex.naviginesdk;

/** \file A.java
 *  \brief Obtebex SDK build information
 */
public final class A
{
    /**
     * Both are fixed text constants; nothing in this class derives or checks their format.
     */
    public static final String BUILD_DATE    = "2018-06-20";
    public static final String BUILD_VERSION = "99b4be6";
}
