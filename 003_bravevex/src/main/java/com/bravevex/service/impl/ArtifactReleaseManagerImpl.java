/*
 * Reads artifact-to-release link rows and reshapes them into lookups in either direction. Every
 * public method goes through getBy, which runs a Criteria IN query on the current Hibernate
 * session against artifactId or releaseId. The rows are then grouped into a MultiValueMap or a
 * distinct id list.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.GenericDao;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.ArtifactRelease;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactReleaseManager;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactReleaseManagerImpl extends GenericManagerImpl<ArtifactRelease, Long> implements ArtifactReleaseManager {

	@Autowired
	private SessionFactory sessionFactory;

	public ArtifactReleaseManagerImpl(GenericDao<ArtifactRelease, Long> artifactReleaseDao) {
		super(artifactReleaseDao);
	}

	private List<ArtifactRelease> getBy(String property, List<Long> ids) {
		// Null or empty id lists return an empty list at once, so no query is built with an empty
		// IN clause.
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<ArtifactRelease>();
		}
		return sessionFactory.getCurrentSession().createCriteria(ArtifactRelease.class)
				.add(SQLRestrictions.in(property, ids)).list();
	}

	public MultiValueMap<Long, Long> getArtifactIdReleaseIdMap(List<Long> artifactIds) {
		// The true flag is given to the id-to-id maps here and below; the map holding whole
		// ArtifactRelease rows uses the no-argument constructor.
		MultiValueMap<Long, Long> map = new MultiValueMap<Long, Long>(true);
		for (ArtifactRelease ar : getBy("artifactId", artifactIds)) {
			map.put(ar.getArtifactId(), ar.getReleaseId());
		}
		return map;
	}

	public MultiValueMap<Long, ArtifactRelease> getArtifactIdReleaseMap(List<Long> artifactIds) {
		MultiValueMap<Long, ArtifactRelease> map = new MultiValueMap<Long, ArtifactRelease>();
		for (ArtifactRelease ar : getBy("artifactId", artifactIds)) {
			map.put(ar.getArtifactId(), ar);
		}
		return map;
	}

	public List<Long> getArtifactIdsFromReleaseIds(List<Long> releaseIds) {
		List<Long> ids = new ArrayList<Long>();
		for (ArtifactRelease ar : getBy("releaseId", releaseIds)) {
			// Keeps each artifact id once, in the order first seen in the query result; for
			// example, rows with artifact ids 4, 2, 4 give [4, 2].
			if (!ids.contains(ar.getArtifactId())) {
				ids.add(ar.getArtifactId());
			}
		}
		return ids;
	}

	public MultiValueMap<Long, Long> getReleaseIdArtifactIdMap(List<Long> releaseIds) {
		MultiValueMap<Long, Long> map = new MultiValueMap<Long, Long>(true);
		for (ArtifactRelease ar : getBy("releaseId", releaseIds)) {
			map.put(ar.getReleaseId(), ar.getArtifactId());
		}
		return map;
	}
}
