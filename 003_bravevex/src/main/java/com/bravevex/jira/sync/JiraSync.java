package com.bravevex.jira.sync;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.rmsis.model.Organization;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Declares the operations that link the application to an external issue tracker. They sync the
 * organization, users, projects, versions and issues, and they query or create issues, issue
 * types, links and custom-field values remotely. Most results are raw maps or lists of maps, so
 * callers read fields by key.
 */
public interface JiraSync {
	
	public Map getJiraOrganization() throws JiraSyncException;
	/**
	 * Maps a remote user key to the application's internal user id.
	 */
	public Long getLoggedInUserId(String userKey) throws JiraSyncException, RMsisException;
	public Long syncLoggedInUser() throws JiraSyncException, RMsisException;
	@Deprecated
	public void syncJiraArtifactsByProjectId(Long projectId) throws RMsisException, JiraSyncException;
	public void syncJiraArtifacts(Long projectId, Long toTimestamp)  throws RMsisException, JiraSyncException;
	public Organization syncExternalOrganization()  throws JiraSyncException, RMsisException;
	public void forceSyncJiraUsers(boolean introspect)  throws JiraSyncException, RMsisException;
	/**
	 * Three boolean flags choose the behaviour: whether to introspect, whether to sync, and
	 * whether to save the users' JSON.
	 */
	public void syncJiraUsers(boolean introspect, boolean sync, boolean saveUsersJSON)  throws JiraSyncException, RMsisException;
	public void syncJiraProjects(boolean introspect, boolean sync)  throws JiraSyncException, RMsisException;
	public void syncJiraProjectByProjectId(Long projectId, Long orgId, boolean syncCustomFields) throws JiraSyncException, RMsisException;
	public void syncVersionsByProjectId(Long projectId, boolean getReleasedOnly)  throws RMsisException, JiraSyncException;
	/**
	 * Takes project ids and task maps together and returns the remote result as an untyped map.
	 */
	public Map createJiraIssuesByList(List<Long> projectIds, List<Map> tasks)  throws JiraSyncException;
	public Map createCustomIssueType(Long projectId, String typeName)  throws JiraSyncException;
	/**
	 * The parent and child lookups take collections of external ids, not internal ids, and return
	 * untyped maps.
	 */
	public Map getIssueChildrenMap(Collection<String> externalIds)  throws JiraSyncException;
	public Map getIssueParentMap(Collection<String> externalIds)  throws JiraSyncException;
	public Map getUsernameUserkeyMap(Collection<String> userNames)  throws JiraSyncException;
	public Map getCustomFieldAutoComplete(String fieldName, String cfName, String type)  throws JiraSyncException;
	public List<String> getLinkTypes() throws JiraSyncException; 
	public List<Map<String, Object>> getIssueLinks(String issueKey, String direction) throws JiraSyncException;
	/**
	 * Returns the links grouped under each issue key given in the list.
	 */
	public Map<String, List<Map<String, Object>>> getIssueListLinks(List<String> issueKey) throws JiraSyncException;
	public List<Map<String, Object>> getProjectIssueTypes(Long projectId) throws RMsisException, JiraSyncException;
}
