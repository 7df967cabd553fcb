/*
 * Keeps a test case counter per project. getByProject queries the current Hibernate session by
 * projectId. When no row exists, it creates and saves one seeded from the project's stored test
 * case count. Both create and update persist through the inherited save.
 */
package com.bravevex.service.counter.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectTestCaseCounter;
import com.bravevex.service.counter.ProjectTestCaseCounterManager;
import com.bravevex.service.impl.GenericManagerImpl;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectTestCaseCounterManagerImpl extends GenericManagerImpl<ProjectTestCaseCounter, Long> implements ProjectTestCaseCounterManager {

	@Autowired
	private SessionFactory sessionFactory;

	public ProjectTestCaseCounterManagerImpl(GenericDao<ProjectTestCaseCounter, Long> projectTestCaseCounterDao) {
		super(projectTestCaseCounterDao);
	}

	public ProjectTestCaseCounter create(Long projectId, Long count) {
		ProjectTestCaseCounter counter = new ProjectTestCaseCounter();
		counter.setProjectId(projectId);
		// A null count, as when getByProject cannot find the project, starts the counter at zero.
		counter.setCount(count != null ? count : 0L);
		return save(counter);
	}

	public ProjectTestCaseCounter getByProject(Long projectId) {
		List<ProjectTestCaseCounter> counters = sessionFactory.getCurrentSession()
				.createQuery("from ProjectTestCaseCounter c where c.projectId = :projectId").setParameter("projectId", projectId).list();
		if (!counters.isEmpty()) {
			// The first match is used if more than one row exists for the project; no ordering is
			// applied.
			return counters.get(0);
		}
		Project project = sessionFactory.getCurrentSession().get(Project.class, projectId);
		return create(projectId, project != null ? project.getNoOfTestCases() : null);
	}

	public ProjectTestCaseCounter update(ProjectTestCaseCounter counter, Long count) {
		counter.setCount(count);
		return save(counter);
	}
}
