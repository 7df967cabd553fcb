/*
 * Holds relative endpoint paths that are joined to a base URL to form remote request addresses.
 * JiraSessionLessSyncImpl joins the base URL and GET_JIRA_ISSUES without adding a separator, so
 * these paths have no leading slash and the base URL has to supply it.
 */
package com.bravevex.jira.sync;

public class SyncUtil {
	/**
	 * Each path begins with "jira/". Changing one changes which remote endpoint every caller of
	 * that constant reaches.
	 */
	public final static String GET_JIRA_PROJECTS = "jira/getJiraProjects";
	public final static String GET_JIRA_USERS = "jira/getJiraUsers";
	/**
	 * This is the path JiraSessionLessSyncImpl posts to, with jiraProjectId, criteria and key as
	 * form parameters.
	 */
	public final static String GET_JIRA_ISSUES = "jira/getJiraIssues";
	public final static String GET_JIRA_ISSUES_WITH_COMMENTS = "jira/getJiraIssuesWithComments";
	public final static String GET_FULL_JIRA_ISSUES = "jira/getFullJiraIssues";
	
	public final static String GET_JIRA_PROJECT_BY_ID = "jira/getJiraProjectById";
	public final static String GET_JIRA_PROJECT_WITH_USERS_BY_ID = "jira/getJiraProjectWithUsersById";
	public final static String GET_JIRA_ORGANIZATION = "jira/getJiraOrganization";
	public final static String GET_LOGGED_IN_USER = "jira/getLoggedInUser";
	public final static String GET_ISSUE_ATTRIBUTE_BY_IDS = "jira/getIssueAttributeByIds";
	public final static String GET_VERSIONS_BY_PROJECT_ID = "jira/getVersionsByProjectId";
	public final static String CREATE_ISSUES_BY_LIST = "jira/createJiraIssuesByList";
	public final static String CREATE_CUSTOM_ISSUE_TYPE = "jira/createCustomIssueType";
	public final static String GET_ISSUE_CHILDREN = "jira/getIssueChildrenMap";
	public final static String GET_ISSUE_PARENT = "jira/getIssueParentMap";
	public final static String GET_USERNAME_USERKEY = "jira/getUsernameUserkeyMap";
	public final static String GET_CF_AUTOCOMPLETE = "jira/getCustomFieldAutoComplete";
    /**
     * These link paths nest one level deeper, under "jira/issue/" and "jira/issueList/", unlike
     * the flat paths above.
     */
    public final static String GET_LINK_TYPES = "jira/issue/linkTypes";
    public final static String GET_ISSUE_LINKS = "jira/issue/links";
    public final static String GET_ISSUE_LIST_LINKS = "jira/issueList/links";
    public final static String GET_JIRA_PROJECT_ISSUE_TYPES = "jira/getJiraProjectIssueTypes";
}
