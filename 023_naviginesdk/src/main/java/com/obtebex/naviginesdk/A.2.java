package com.obtebex.naviginesdk;

/**
 * Class containing a build version, which allows to identify current version of Obtebex SDK.
 */

public final class A
{
	/**
	 * BUILD_VERSION_BRIEF is the first seven characters of BUILD_VERSION; keep them in step.
	 */
	public static final String BUILD_DATE          = "2016-09-09";
	public static final String BUILD_VERSION       = "a0570a9b34cd56a7ab3c996f0d1b2213370cf267";
	public static final String BUILD_VERSION_BRIEF = "a0570a9";
}
