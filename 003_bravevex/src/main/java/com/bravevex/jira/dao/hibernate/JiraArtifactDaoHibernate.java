/*
 * Persists links between a Jira instance, a Jira issue and an internal Artifact, on top of the
 * generic Hibernate DAO for JiraArtifact. Lookups return the first matching row or null. The
 * createIfNotExists methods use those lookups to choose between building a new link and reusing or
 * updating the one found. The long-signature create and update work on the linked Artifact's
 * timestamps with auto-timestamping switched off. Batch saving goes through the Hibernate
 * template, with an optional flush.
 */
package com.bravevex.jira.dao.hibernate;

import com.bravevex.jira.dao.JiraArtifactDao;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.model.JiraArtifact;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.service.PriorityManager;

import java.util.Date;
import java.util.List;

import com.bravevex.dao.hibernate.GenericDaoHibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("jiraArtifactDao")
public class JiraArtifactDaoHibernate extends GenericDaoHibernate<JiraArtifact, Long> implements JiraArtifactDao {

	public JiraArtifactDaoHibernate() {	
		super(JiraArtifact.class);
	}
	
	/**
	 * Used only by the create overload that takes priority as a name, to turn that name into an
	 * id.
	 */
	@Autowired
	private PriorityManager priorityManager;
	
	/**
	 * Get Jira Artifact object for the jiraId and issueId. This method will join Artifact in the jiraArtifact
	 * @Param jiraId Jira object id.
	 * @Param issueId Issue id.
	 */
    @SuppressWarnings("unchecked")
	public JiraArtifact getByJiraIdAndIssueIdJoinArtifact(Long jiraId, Long issueId) {
    	// A null jiraId or issueId skips the query entirely and yields null.
    	if(jiraId != null && issueId != null){
	    	Object[] values = new Object[2];
	    	values[0] = jiraId; values[1] = issueId;
	    	// The inner join fetch loads the Artifact in the same query, so update can read
	    	// ja.getArtifact() on the returned link. Links with no artifact row are dropped by the
	    	// inner join. If several rows match, only the first is returned.
	    	List<JiraArtifact> jas = (List<JiraArtifact>) getHibernateTemplate().find("from JiraArtifact ja inner join fetch ja.artifact where ja.jiraId=? and ja.issueId=?", values);
	    	if(jas != null && !jas.isEmpty()){
	    		return jas.get(0);
	    	}
    	}
    	return null;
    }
	
	
	
	@SuppressWarnings("unchecked")
	private JiraArtifact getByJiraIdAndArtifactId(Long jiraId, Long artifactId) {
		Object[] values = new Object[2];
		values[0] = jiraId;
		values[1] = artifactId;
		
		// Matches on artifactId rather than issueId, so createIfNotExists treats an artifact
		// already linked within this Jira instance as existing, whatever its issueId. When several
		// rows match, the first wins.
		List<JiraArtifact> jas = (List<JiraArtifact>) getHibernateTemplate().find("select ja from JiraArtifact ja where ja.jiraId=? and ja.artifactId=?", values);
		if(jas != null && !jas.isEmpty()){
			return jas.get(0);
		}
		
		return null;
	}
	
	
	
	public JiraArtifact create(Long jiraId, Long issueId, Long artifactId) {
	
		// Any null id returns null without saving anything.
		if(jiraId == null || issueId == null || artifactId == null){
			return null;
		}
		
		JiraArtifact ja = new JiraArtifact();
		ja.setJiraId(jiraId);
		ja.setIssueId(issueId);
		ja.setArtifactId(artifactId);
		
		return this.save(ja);
		
	}
	
	/**
	 * Returns the existing link for this jiraId and artifactId unchanged, even if it was stored
	 * with another issueId. Otherwise it delegates to create, which returns null when any id is
	 * null.
	 */
	public JiraArtifact createIfNotExists(Long jiraId, Long issueId, Long artifactId) {
		
		JiraArtifact ja = getByJiraIdAndArtifactId(jiraId, artifactId);
		if(ja != null){
			return ja;
		}else{
			return create(jiraId, issueId, artifactId);
		}
		
	}

	public JiraArtifact create(Long jiraId, Long issueId,
			String issueKey, String summary, Long artifactTypeId, Long statusId,
			Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt,
			Long updatedAt, Integer eventSourceId) throws Exception {
		
		Artifact artifact = new Artifact();
		// Auto-timestamping is switched off before the timestamps are set. createdAt and updatedAt
		// are epoch milliseconds wrapped in Date, and a null leaves that field untouched.
		artifact.setIgnoreAutoTimestamp(true);
		if(createdAt != null) artifact.setCreatedAt(new Date(createdAt));
		if(updatedAt != null) artifact.setUpdatedAt(new Date(updatedAt));
		return this.create(jiraId, issueId, artifact.getId());
		
	}


    public JiraArtifact fillData(JiraArtifact ja, Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt) {		
    	// A null ja gets a fresh, unsaved JiraArtifact with a new empty Artifact attached. A
    	// non-null ja is returned as passed.
    	if(ja == null){
    		ja = new JiraArtifact();
    		ja.setJiraId(jiraId);
    		ja.setIssueId(issueId);
    		
    		Artifact ar = new Artifact();    		
    		ja.setArtifact(ar);
    	}
    	return ja;
	}

	public JiraArtifact create(Long jiraId, Long issueId,
			String issueKey, String summary, Long artifactTypeId, String status,
			String priority, Long ownerId, Long projectId, Long dueDate, Long createdAt,
			Long updatedAt, Integer eventSourceId) throws Exception {
		
		// The priority name is resolved to an id through priorityManager before delegating to the
		// id-based overload.
		Long priorityId = priorityManager.getIdByName(priority);
		return create(jiraId, issueId,
				issueKey, summary, artifactTypeId, null,
				priorityId, ownerId, projectId, dueDate, createdAt,
				updatedAt, eventSourceId);

	}


	public JiraArtifact update(JiraArtifact ja, Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt, Integer eventSourceId) throws Exception {		
		// Requires a non-null ja; null raises JiraSyncException. The same instance is returned,
		// modified in place, and no save call is made here.
		if(ja != null){
			Artifact artifact = ja.getArtifact();
			artifact.setIgnoreAutoTimestamp(true);
			if(createdAt != null) artifact.setCreatedAt(new Date(createdAt));
			if(updatedAt != null) artifact.setUpdatedAt(new Date(updatedAt));
			return ja;
		}else{
			throw new JiraSyncException("Jira Artifact can not be null");
		}
	}


	public JiraArtifact createIfNotExists(Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt, Integer eventSourceId) throws Exception {		
		// Looks the link up by jiraId and issueId, with the artifact fetched, so update can reach
		// the Artifact. A miss falls through to create.
		JiraArtifact ja = getByJiraIdAndIssueIdJoinArtifact(jiraId, issueId);
		if(ja != null){
			return update(ja, jiraId, issueId, issueKey, summary, artifactTypeId, statusId, priorityId, ownerId, projectId, dueDate, createdAt, updatedAt, eventSourceId);
		}else{
			return create(jiraId, issueId, issueKey, summary, artifactTypeId, statusId, priorityId, ownerId, projectId, dueDate, createdAt, updatedAt, eventSourceId);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void saveOrUpdateAll(List<JiraArtifact> jas)
	{
		// Defaults to no flush.
		saveOrUpdateAll(jas, false);
	}

	@SuppressWarnings("unchecked")
	public void saveOrUpdateAll(List<JiraArtifact> jas, Boolean flush) 
	{
		// A null or empty list does nothing, including no flush. Each entity goes to saveOrUpdate,
		// which inserts or updates it depending on its state. A flush of true writes the pending
		// statements at once rather than at the session's normal flush.
		if(jas != null && !jas.isEmpty()){
			jas.forEach(getHibernateTemplate()::saveOrUpdate);
			if(flush) getHibernateTemplate().flush();
		}
	}

}
