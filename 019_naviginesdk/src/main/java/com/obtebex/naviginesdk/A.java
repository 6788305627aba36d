/*
 * Holds fixed build identifiers; LocationLoader passes BUILD_VERSION to native initialization.
 */
package com.obtebex.naviginesdk;

public final class A {
    public static final String BUILD_DATE = "2016-08-03";
    public static final String BUILD_VERSION = "659d4176d771ae45e7382cee9acac88c98385dd3";
    public static final String BUILD_VERSION_BRIEF = "659d417";
}
