// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.config.properties;
public class APKeys {
	public static final String JIRA_BASEURL = "jira.baseurl";
	public static final String JIRA_SID_KEY = "jira.sid.key";
	public static final String JIRA_TITLE = "jira.title";
}
