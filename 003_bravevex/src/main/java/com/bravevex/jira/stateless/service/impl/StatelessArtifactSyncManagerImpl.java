/*
 * Wraps artifact and project artifact type repository calls in one transaction each, and copies
 * externally synced attribute values onto artifacts. Every method begins a transaction on the
 * session from statelessSessionFactory, commits and closes it on success, and on any exception
 * logs, rolls back and closes without rethrowing. syncIssueAttribute resolves each artifact's
 * external attribute value to an internal id through the supplied hash, writes it with
 * setArtifactAttribute and then updates the artifact.
 */
package com.bravevex.jira.stateless.service.impl;

import com.bravevex.Util;
import com.bravevex.jira.stateless.repo.ArtifactStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectArtifactTypeStatelessRepo;
import com.bravevex.jira.stateless.service.StatelessArtifactSyncManager;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Artifact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StatelessArtifactSyncManagerImpl implements StatelessArtifactSyncManager {

	protected final Log log = LogFactory.getLog(getClass());

	@Autowired
	StatelessSessionFactory statelessSessionFactory;

	@Autowired
	ArtifactStatelessRepo artifactStatelessRepo;

	@Autowired
	ProjectArtifactTypeStatelessRepo projectArtifactTypeStatelessRepo;

	/**
	 * On failure the empty list created before the try is returned, so a failed read gives the
	 * same result as a read with no matches.
	 */
	@Override
	public List<Artifact> getByAttributeAndProjectId(Long projectId, String attribute,List<Long> attributeIds) {
		statelessSessionFactory.getSession().beginTransaction();
		List<Artifact> artifacts = new ArrayList<Artifact>();
		try {
			artifacts = artifactStatelessRepo.getByAttributeAndProjectId(projectId, attribute, attributeIds);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
		return artifacts;
	}

	@Override
	public void removeByArtifactTypeIds(Long projectId, List<Long> artifactTypeIds) {
		statelessSessionFactory.getSession().beginTransaction();
		try {
			projectArtifactTypeStatelessRepo.removeByArtifactTypeIds(projectId, artifactTypeIds);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
	}

	/**
	 * Example: artifactAttributeMap {"A-1" -> "3"}, artifactMap holding "A-1", attribute "status"
	 * and hash {"3" -> 42} set that artifact's status id to 42 and update it. All updates share
	 * one transaction, so one failing update rolls back the others.
	 */
	@Override
	public void syncIssueAttribute(Map<String, Artifact> artifactMap,
			Map artifactAttributeMap, String attribute, Map<String, Long> attributeExternalInternalHash) {
		statelessSessionFactory.getSession().beginTransaction();
		try {
			// A null attribute map commits an empty transaction and changes nothing.
			if (artifactAttributeMap != null) {
	             for (Iterator<?> it = artifactAttributeMap.entrySet().iterator(); it.hasNext();) {
	                 Map.Entry pairs = (Map.Entry) it.next();

	                 String artifactExternalId = Util.getString(pairs.getKey());
	                 String attributeExternalId = Util.getString(pairs.getValue());
	                 // Entries with a null key or value, or whose artifact is not in artifactMap,
	                 // are skipped.
	                 if (artifactExternalId != null && attributeExternalId != null && artifactMap.get(artifactExternalId)!=null) {
	                	 Artifact artifact = artifactMap.get(artifactExternalId);
	                	 // An external value absent from the hash passes a null id, which clears
	                	 // the chosen attribute.
	                	 setArtifactAttribute(artifact, attribute, attributeExternalId, attributeExternalInternalHash.get(attributeExternalId));
	                	 artifactStatelessRepo.update(artifact);
	                 }
	              }
	        }
			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
	}

	/**
	 * Only "priority", "status" and "type" are matched, case-sensitively; any other name leaves
	 * the artifact unchanged, although syncIssueAttribute still updates it.
	 */
	private void setArtifactAttribute(Artifact artifact, String attribute, String fieldOptionValue, Long fieldOptionId) {
		if(attribute.equals("priority"))
			artifact.setArtifactPriorityId(fieldOptionId);
		else if(attribute.equals("status"))
			artifact.setArtifactStatusId(fieldOptionId);
		else if(attribute.equals("type"))
			artifact.setArtifactTypeId(fieldOptionId);
	}
}
