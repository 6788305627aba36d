/*
 * Exposes fixed build identifiers as constants; the brief version repeats the full version's first
 * seven characters.
 */
package com.obtebex.naviginesdk;

final public class BuildInfo {
    final public static String BUILD_VERSION = "680107a5eae1e0364b232c4a7b5be4bad26b5042";
    final public static String BUILD_VERSION_BRIEF = "680107a";
    final public static String BUILD_DATE = "2017-02-01";
}
