/*
 * Project repository built on the external-id base bound to Project, adding queries over the
 * parent link and the remove flag. Projects are soft-deleted by setting remove to true, and every
 * query here except get by id skips such rows.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.ProjectStatelessRepo;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Project;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectStatelessRepoImpl extends ExternalStatelessRepoImpl<Project> implements ProjectStatelessRepo {
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    public ProjectStatelessRepoImpl() {
        super(Project.class);
    }

    @Override
    public List<Long> getSubProjectsIds(List<Long> projectIds) {
        // Null or empty input returns an empty list. Only direct children are found: the distinct
        // ids of live projects whose parentId is in the list. Grandchildren need another call with
        // these ids.
        if (projectIds == null || projectIds.isEmpty()) {
            return new ArrayList<Long>();
        }

        Criteria criteria = statelessSessionFactory.getSession().createCriteria(Project.class);
        criteria.setProjection(Projections.distinct(Projections.property("id")));
        criteria.add(SQLRestrictions.in("parentId", projectIds));
        criteria.add(Restrictions.eq("remove", false));
        return criteria.list();
    }

    @Override
    public List<String> getAllExternalIdsExceptDeletedIgnoreSubProject() {
        // Top-level projects are those with a null parentId, and the distinct projection returns
        // each live external id once.
        Criteria criteria = statelessSessionFactory.getSession().createCriteria(Project.class);
        criteria.setProjection(Projections.distinct(Projections.property("externalId")));
        criteria.add(Restrictions.isNull("parentId"));
        criteria.add(Restrictions.eq("remove", false));
        return criteria.list();
    }

    @Override
    public Project create(String name, String description, String key, Long organizationId, String externalId, boolean status) {
        Project project = new Project();
        project.setName(name);
        project.setDescription(description);
        project.setProjectKey(key);
        // A null organization id leaves that field at the Project default rather than setting it.
        if (organizationId != null) {
            project.setOrganizationId(organizationId);
        }
        project.setExternalId(externalId);
        // The status flag is stored as isEnabled.
        project.setIsEnabled(status);

        insert(project);

        return project;
    }

    @Override
    public void removeByExternalIds(List<String> externalIds) {
        // The list must not be null. Ids with no live project are skipped, and because
        // getByExternalId ignores removed rows, projects that are already removed are not touched
        // again.
        for (String externalId : externalIds) {
            Project project = getByExternalId(externalId);
            if (project != null) {
                project.setRemove(true);
                update(project);
            }
        }
    }

    @Override
    public Project get(Long id) {
        // Unlike the external-id lookups, this does not filter on remove, so a removed project is
        // still returned; the result is null when no row has this id.
        Criteria criteria = statelessSessionFactory.getSession().createCriteria(Project.class);
        criteria.add(Restrictions.eq("id", id));

        List<Project> projects = criteria.list();
        if (!projects.isEmpty()) {
            return projects.get(0);
        }
        return null;
    }
}
