/*
 * Keeps a requirement counter row per project, found by an HQL query on projectId and created on
 * first lookup when absent. A new counter is seeded from the project's stored requirement count,
 * or zero. There are two parallel paths. The session-bound path uses the current Hibernate session
 * and the inherited save. The stateless path calls insert and update directly on a
 * StatelessSession. A counter read that way is not tracked by a persistence context, so changes to
 * it are written only through updateStateless.
 */
package com.bravevex.service.counter.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRequirementCounter;
import com.bravevex.service.counter.ProjectRequirementCounterManager;
import com.bravevex.service.impl.GenericManagerImpl;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectRequirementCounterManagerImpl extends GenericManagerImpl<ProjectRequirementCounter, Long> implements ProjectRequirementCounterManager {

	private static final String BY_PROJECT = "from ProjectRequirementCounter c where c.projectId = :projectId";

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private StatelessSessionFactory statelessSessionFactory;

	public ProjectRequirementCounterManagerImpl(GenericDao<ProjectRequirementCounter, Long> projectRequirementCounterDao) {
		super(projectRequirementCounterDao);
	}

	private ProjectRequirementCounter newCounter(Long projectId, Long count) {
		ProjectRequirementCounter counter = new ProjectRequirementCounter();
		counter.setProjectId(projectId);
		// A null count becomes zero, which covers a project that was not found when getByProject
		// or getByProjectStateless seeds a counter.
		counter.setCount(count != null ? count : 0L);
		return counter;
	}

	public ProjectRequirementCounter create(Long projectId, Long count) {
		return save(newCounter(projectId, count));
	}

	public ProjectRequirementCounter getByProject(Long projectId) {
		List<ProjectRequirementCounter> counters = sessionFactory.getCurrentSession().createQuery(BY_PROJECT)
				.setParameter("projectId", projectId).list();
		if (!counters.isEmpty()) {
			// If several rows match the project, the first returned is used; the query applies no
			// ordering.
			return counters.get(0);
		}
		Project project = sessionFactory.getCurrentSession().get(Project.class, projectId);
		return create(projectId, project != null ? project.getNoOfRequirements() : null);
	}

	public ProjectRequirementCounter getByProjectStateless(Long projectId) {
		StatelessSession session = statelessSessionFactory.getSession();
		List<ProjectRequirementCounter> counters = session.createQuery(BY_PROJECT).setParameter("projectId", projectId).list();
		if (!counters.isEmpty()) {
			return counters.get(0);
		}
		// Runs only when no counter exists yet, so the project's stored count is read once to seed
		// it.
		Project project = (Project) session.get(Project.class, projectId);
		ProjectRequirementCounter counter = newCounter(projectId, project != null ? project.getNoOfRequirements() : null);
		// A stateless session has no save or dirty checking, so the new row is written explicitly
		// with insert.
		session.insert(counter);
		return counter;
	}

	public ProjectRequirementCounter update(ProjectRequirementCounter counter, Long count) {
		counter.setCount(count);
		return save(counter);
	}

	public void updateStateless(ProjectRequirementCounter counter, Long count) {
		counter.setCount(count);
		// Setting the count alone persists nothing on this path; the explicit update call is what
		// writes it.
		statelessSessionFactory.getSession().update(counter);
	}
}
