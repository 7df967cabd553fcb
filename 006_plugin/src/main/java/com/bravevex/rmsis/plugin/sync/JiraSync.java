/*
 * Declares read operations that fetch Jira projects, users and issues, either by id or with
 * filters such as a project-id string, principal, issue keys or a query, returning raw maps or
 * lists of maps; five of the six declare JiraSyncException, while getJiraIssues may throw any
 * Exception.
 */
package com.bravevex.rmsis.plugin.sync;

import com.bravevex.rmsis.plugin.exception.JiraSyncException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public interface JiraSync {

	@SuppressWarnings("rawtypes")
	public Map getJiraProjects(Boolean isAPI, String pids) throws JiraSyncException;

	public HashMap getJiraProjectById(Long id) throws JiraSyncException;
	
	@SuppressWarnings("rawtypes")
	public Map getJiraUsers(Boolean isPublic, Boolean isAPI, Boolean fullResponse, String principal) throws JiraSyncException;

	@SuppressWarnings("rawtypes")
	public Map getJiraUserByPrincipal(String principal) throws JiraSyncException;
	
	@SuppressWarnings("rawtypes")
	public List<HashMap> getJiraIssues(ServletContext context,Long projectId, String keys, String query) throws Exception;

	public HashMap getJiraIssueById(Long id) throws JiraSyncException;
}
