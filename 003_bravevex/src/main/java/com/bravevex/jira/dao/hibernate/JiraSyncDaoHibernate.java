/*
 * Records each Jira synchronisation run as a JiraSync row, holding the Jira instance, the time
 * taken and a status.
 */
package com.bravevex.jira.dao.hibernate;

import com.bravevex.jira.dao.JiraSyncDao;
import com.bravevex.jira.model.JiraSync;

import com.bravevex.dao.hibernate.GenericDaoHibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("jiraSyncDao")
public class JiraSyncDaoHibernate extends GenericDaoHibernate<JiraSync, Long> implements JiraSyncDao {

	public JiraSyncDaoHibernate() {	
		super(JiraSync.class);
	}
	
	@Autowired
	com.bravevex.jira.sync.JiraSync jiraSync;
	
	public JiraSync create(Long jiraId, Long timeConsumed, String status) {
		// The local jiraSync is a new entity that shadows the injected field of the same name.
		// saveOrUpdate stores it, and the same instance is returned.
		JiraSync jiraSync = new JiraSync();
		jiraSync.setJiraId(jiraId);
		jiraSync.setTimeConsumed(timeConsumed);
		jiraSync.setStatus(status);
		getHibernateTemplate().saveOrUpdate(jiraSync);
		return jiraSync;
	}
}
