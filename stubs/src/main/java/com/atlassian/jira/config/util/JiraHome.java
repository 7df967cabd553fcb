// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.config.util;
import java.io.File;

/** Jira's home; a node that is not clustered has its local home there too. */
public class JiraHome {
	private final File home;

	public JiraHome(File home) {
		this.home = home;
	}

	public File getHome() {
		return home;
	}

	public File getLocalHome() {
		return home;
	}
}
