// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.util;
/** The version of this Jira. */
public class BuildUtilsInfo {
	private final String version;
	private final int buildNumber;

	public BuildUtilsInfo(String version, int buildNumber) {
		this.version = version;
		this.buildNumber = buildNumber;
	}

	public String getVersion() {
		return version;
	}

	public int getApplicationBuildNumber() {
		return buildNumber;
	}
}
