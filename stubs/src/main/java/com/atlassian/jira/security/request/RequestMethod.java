// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.security.request;
public enum RequestMethod {
	GET, POST
}
