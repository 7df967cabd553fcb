// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.query;
import java.util.Date;

/** A JQL query as the plugin builds it: project = id [and updated >= date]. */
public class Query {
	public Long projectId;
	public Date updatedAfter;
}
