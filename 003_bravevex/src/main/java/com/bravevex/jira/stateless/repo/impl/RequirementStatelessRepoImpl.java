/*
 * Rewrites the keys of all of a project's requirements to use its current project key, and saves
 * each one with the inherited update.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.RequirementStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class RequirementStatelessRepoImpl extends BaseStatelessRepoImpl<Requirement> implements RequirementStatelessRepo {

	@Autowired
	StatelessSessionFactory statelessSessionFactory;
	
	@Override
	public void updateRequirementKeyByProject(Project project) {
		Criteria criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
		criteria.add(Restrictions.eq("projectId", project.getId()));
		List<Requirement> requirements = (List<Requirement>)criteria.list();
		String projectKey = project.getProjectKey();
		for (Requirement requirement : requirements) {
			String key = requirement.getRequirementKey();
			// The part before the first dash is replaced and the second part is kept, so with
			// project key NEW the key OLD-12 becomes NEW-12. Each existing key must contain a
			// dash.
			String[] splitedKey = key.split("-");
			requirement.setRequirementKey(projectKey+"-"+splitedKey[1]);
			update(requirement);
		}
	}

}
