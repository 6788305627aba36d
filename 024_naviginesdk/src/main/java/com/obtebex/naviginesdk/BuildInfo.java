/*
 * Constant strings identifying this build; no logic.
 */
package com.obtebex.naviginesdk;

public final class BuildInfo
{
	public static final String BUILD_VERSION = "1da5612ad41a6130b0a3600ee9a5030b0a54e9bd";
	/**
	 * Matches the first seven characters of BUILD_VERSION.
	 */
	public static final String BUILD_VERSION_BRIEF = "1da5612";
	public static final String BUILD_DATE = "2017-02-14";
}
