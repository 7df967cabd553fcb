/*
 * Static release constants for the application. getRMsisAppName joins the name, a space, the
 * version, "-r" and the build number, so version 1.8.9 with build 1 gives the name followed by "
 * 1.8.9-r1".
 */
package com.bravevex;

/**
 * Name, version and build of this RMsis release.
 */
public class ApplicationProperties {

	public static final String appName = "RMsis";

	public static final String appVersion = "1.8.9";

	public static final int buildNumber = 1;

	public static final String releaseDate = "2026-12-10";

	public static final String supportedConfluencePluginMinVersion = "1.0.0";

	public static final String supportedConfluencePluginMaxVersion = "1.9.9";

	public static String getRMsisAppName() {
		return appName + " " + appVersion + "-r" + buildNumber;
	}
}
