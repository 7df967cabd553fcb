/*
 * Read contract for Jira data in a sync: projects, users and issues come back as untyped maps or
 * lists of maps. Most methods throw JiraSyncException.
 */
package com.bravevex.rmsis.plugin.sync;

import com.bravevex.rmsis.plugin.exception.JiraSyncException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public interface JiraSync {
    
    public Map getJiraProjects(Boolean fullResponse, String projectIds) throws JiraSyncException;
        
    public Map getJiraUsers(Boolean fullResponse, Boolean active, String usernames) throws JiraSyncException;
            
    public Map getJiraUserByPrincipal(String principal) throws JiraSyncException;
    
    public HashMap getJiraProjectById(Long projectId) throws JiraSyncException;
	                                                       
    /**
     * Unlike the other methods, this one needs the servlet context and may throw any Exception. It
     * returns one map per issue for the project, narrowed by the type and filter strings.
     */
    public List<HashMap> getJiraIssues(ServletContext servletContext, Long jiraProjectId, String type, String filter) throws Exception;
	
    public HashMap getJiraIssueById(Long jiraIssueId) throws JiraSyncException;
	                                                   	                                          	    
}
