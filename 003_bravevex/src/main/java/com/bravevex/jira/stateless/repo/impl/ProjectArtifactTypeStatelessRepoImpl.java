/*
 * Links projects to artifact types. sync first creates or refreshes the artifact types from the
 * issue-type maps through the artifact type repository. It then ensures one link row per returned
 * type, so the types are written before their ids are read for the links. The id query uses HQL
 * over the join to the artifact type, while removal deletes link rows and leaves the artifact
 * types themselves in place.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.ArtifactTypeStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectArtifactTypeStatelessRepo;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.ProjectArtifactType;

import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectArtifactTypeStatelessRepoImpl extends BaseStatelessRepoImpl<ProjectArtifactType> implements ProjectArtifactTypeStatelessRepo {
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Autowired
    ArtifactTypeStatelessRepo artifactTypeStatelessRepo;

    @Override
    public List<ArtifactType> sync(Long projectId, List<Map> issueTypes) {
        // For example, project 7 with maps that yield types 3 and 5, where the link (7, 3) already
        // exists, inserts only the link (7, 5) and returns both types.
        List<ArtifactType> artifactTypes = artifactTypeStatelessRepo.sync(issueTypes);
        for (ArtifactType artifactType : artifactTypes) {
            createIfNotExists(projectId, artifactType.getId());
        }
        return artifactTypes;
    }

    @Override
    public List<Long> getIdsByProjectIdIgnoringIds(Long projectId, List<Long> ids) {
        // Only artifact types whose remove flag is false are returned, reached through the join
        // from each of the project's link rows.
        String query = "select at.id from ProjectArtifactType pat inner join pat.artifactType at where pat.projectId=:projectId and at.remove=:remove";
        // With a null or empty id list, every live type of the project is returned. Otherwise the
        // query gets an extra condition on at.id, built by SQLRestrictions.inQuery from the ids
        // and the true flag.
        if (ids != null && !ids.isEmpty()) {
            query += " and " + SQLRestrictions.inQuery("at.id", ids, true);
        }
        return statelessSessionFactory.getSession().createQuery(query)
                .setParameter("projectId", projectId)
                .setParameter("remove", false)
                .list();
    }

    @Override
    public void removeByArtifactTypeIds(Long projectId, List<Long> artifactTypeIds) {
        // A null project id or a null or empty id list returns before any query is built.
        if (projectId == null || artifactTypeIds == null || artifactTypeIds.isEmpty()) {
            return;
        }
        List<ProjectArtifactType> projectArtifactTypes = statelessSessionFactory.getSession().createCriteria(ProjectArtifactType.class)
                .add(Restrictions.eq("projectId", projectId))
                .add(Restrictions.in("artifactTypeId", artifactTypeIds))
                .list();
        for (ProjectArtifactType projectArtifactType : projectArtifactTypes) {
            delete(projectArtifactType);
        }
    }

    /**
     * Returns the existing link when get finds one and otherwise inserts a new one; sync ignores
     * the returned row.
     */
    private ProjectArtifactType createIfNotExists(Long projectId, Long artifactTypeId) {
        ProjectArtifactType projectArtifactType = get(projectId, artifactTypeId);
        if (projectArtifactType == null) {
            return create(projectId, artifactTypeId);
        } else {
            return projectArtifactType;
        }
    }

    private ProjectArtifactType create(Long projectId, Long artifactTypeId) {
        ProjectArtifactType projectArtifactType = new ProjectArtifactType();
        projectArtifactType.setProjectId(projectId);
        projectArtifactType.setArtifactTypeId(artifactTypeId);
        insert(projectArtifactType);
        return projectArtifactType;
    }

    /**
     * Returns the first matching link or null; duplicate rows for the same pair are not collapsed.
     */
    private ProjectArtifactType get(Long projectId, Long artifactTypeId) {
        List<ProjectArtifactType> projectArtifactTypes = statelessSessionFactory.getSession().createCriteria(ProjectArtifactType.class)
                .add(Restrictions.eq("projectId", projectId))
                .add(Restrictions.eq("artifactTypeId", artifactTypeId))
                .list();
        if (!projectArtifactTypes.isEmpty()) {
            return projectArtifactTypes.get(0);
        } else {
            return null;
        }
    }
}
