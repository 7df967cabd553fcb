/*
 * Generic manager for JiraUser entities: user id lookup by Jira id and principal, fillData from
 * key, email and name, and list save and removal.
 */
package com.bravevex.jira.service;

import com.bravevex.jira.model.JiraUser;
import com.bravevex.service.GenericManager;

import java.util.List;

public interface JiraUserManager extends GenericManager<JiraUser, Long> {
	Long getUserIdByJiraIdAndPrincipal(Long jiraId, String principal);

	JiraUser fillData(JiraUser ju, Long jiraId, String key, String email, String name);

	void saveOrUpdateAll(List<JiraUser> jus);

	void saveOrUpdateAll(List<JiraUser> jus, Boolean flush);

	void removeAll(List<JiraUser> jiraUsers);
}
