/*
 * Queries and rewrites artifacts that belong to a project. Artifacts are read through the injected
 * stateless session and each change is written back through the inherited update, which also
 * refreshes the update timestamp. Project membership is a subquery from
 * Util.getLinkedEntityIdCriteriaByEntityId that yields artifact ids, and those ids are matched
 * against the artifact id column.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.Util;
import com.bravevex.jira.stateless.repo.ArtifactStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Project;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactStatelessRepoImpl extends BaseStatelessRepoImpl<Artifact> implements ArtifactStatelessRepo {
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Override
    public void updateArtifactKeyByProject(Project project) {
        // Loads every artifact linked to the project. For each one it keeps the part of the key
        // after the first dash, prefixes the project's current key and saves the artifact on its
        // own; for example, key "OLD-12" with project key "NEW" becomes "NEW-12".
        Criteria c = statelessSessionFactory.getSession().createCriteria(Artifact.class);
        DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(project.getId(), "PROJECT", "ARTIFACT", null);
        c.add(Property.forName("id").in(dc));
        List<Artifact> artifacts = c.list();
        String projectKey = project.getProjectKey();
        for (Artifact artifact : artifacts) {
            String key = artifact.getArtifactKey();
            String[] splitedKey = key.split("-");
            artifact.setArtifactKey(projectKey + "-" + splitedKey[1]);
            this.update(artifact);
        }
    }

    @Override
    public List<Artifact> getByAttributeAndProjectId(Long projectId, String attribute, List<Long> attributeIds) {
        // A missing attribute name or a null or empty id list returns an empty list without
        // running a query.
        if (attribute == null || attributeIds == null || attributeIds.isEmpty()) {
            return new ArrayList<Artifact>();
        }
        Criteria c = statelessSessionFactory.getSession().createCriteria(Artifact.class);
        // A null project id drops the project filter, so the search covers artifacts of every
        // project.
        if (projectId != null) {
            DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "ARTIFACT");
            c.add(Property.forName("id").in(dc));
        }
        // Only "priority", "status" and "type" add a filter. Any other attribute name leaves the
        // query without an attribute filter, so it returns every artifact the project filter
        // allows.
        if (attribute.equals("priority")) {
            c.add(Restrictions.in("artifactPriorityId", attributeIds));
        } else if (attribute.equals("status")) {
            c.add(Restrictions.in("artifactStatusId", attributeIds));
        } else if (attribute.equals("type")) {
            c.add(Restrictions.in("artifactTypeId", attributeIds));
        }
        return c.list();
    }
}
