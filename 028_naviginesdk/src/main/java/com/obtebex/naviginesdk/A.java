package com.obtebex.naviginesdk;

/**
 * Holds build metadata:
 * <ul>
 *   <li>{@code BUILD_VERSION}: build version</li>
 *   <li>{@code BUILD_DATE}: build date</li>
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public final class A {

    /**
     * Compile-time constants, so callers inline them and need recompiling after changes.
     */
    public static final String BUILD_VERSION = "434ab38";
    public static final String BUILD_DATE = "2018-05-08";
}
