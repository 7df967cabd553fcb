/*
 * Generic manager for JiraSync entities, adding create from a Jira id, time consumed and status.
 */
package com.bravevex.jira.service;

import com.bravevex.jira.model.JiraSync;
import com.bravevex.service.GenericManager;

public interface JiraSyncManager extends GenericManager<JiraSync, Long> {
	JiraSync create(Long jiraId, Long timeConsumed, String status);
}
