/*
 * Reads the links between projects and artifact types with HQL queries on the session of the
 * current context. The generic DAO given to the constructor serves only the inherited calls. Each
 * query leaves out artifact types or projects whose remove flag is true.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectArtifactType;
import com.bravevex.service.ProjectArtifactTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectArtifactTypeManagerImpl extends GenericManagerImpl<ProjectArtifactType, Long> implements ProjectArtifactTypeManager {

	/**
	 * Name that getAllArtifactTypesIncludingRequirement always returns, whether or not an
	 * ArtifactType row has it.
	 */
	private static final String REQUIREMENT = "Requirement";

	@Autowired
	private SessionFactory sessionFactory;

	public ProjectArtifactTypeManagerImpl(GenericDao<ProjectArtifactType, Long> projectArtifactTypeDao) {
		super(projectArtifactTypeDao);
	}

	public List<ArtifactType> getByProjectId(Long projectId) throws RMsisException {
		return sessionFactory.getCurrentSession().createQuery("select at from ProjectArtifactType pat, ArtifactType at "
				+ "where pat.artifactTypeId = at.id and pat.projectId = :projectId and at.remove = false order by at.id")
				.setParameter("projectId", projectId).list();
	}

	/**
	 * Built from getByProjectId, so removed artifact types are left out here too.
	 */
	public Map<Long, String> getIdNameHashByProjectId(Long projectId) throws RMsisException {
		Map<Long, String> hash = new HashMap<Long, String>();
		for (ArtifactType artifactType : getByProjectId(projectId)) {
			hash.put(artifactType.getId(), artifactType.getName());
		}
		return hash;
	}

	public List<String> getAllArtifactTypesIncludingRequirement() {
		List<String> names = new ArrayList<String>(sessionFactory.getCurrentSession()
				.createQuery("select distinct at.name from ArtifactType at where at.remove = false").list());
		// Requirement is added at the front only when it is missing. If a row already has that
		// name, it stays where the query put it and is not duplicated. Example: a query giving Bug
		// and Task returns Requirement, Bug, Task.
		if (!names.contains(REQUIREMENT)) {
			names.add(0, REQUIREMENT);
		}
		return names;
	}

	public List<Project> getProjectsByArtifactTypeIdAndUserId(Long artifactId, Long userId) throws RMsisException {
		// Only projects the user belongs to through ProjectUser are returned, sorted by name.
		return sessionFactory.getCurrentSession().createQuery("select p from Project p, ProjectArtifactType pat, ProjectUser pu "
				+ "where pat.projectId = p.id and pat.artifactTypeId = :artifactTypeId and pu.projectId = p.id and pu.userId = :userId "
				+ "and p.remove = false order by p.name")
				.setParameter("artifactTypeId", artifactId).setParameter("userId", userId).list();
	}
}
