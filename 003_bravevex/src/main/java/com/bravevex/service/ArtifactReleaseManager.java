/*
 * Service contract for ArtifactRelease records. It answers batch queries both ways between
 * artifact ids and release ids, and the MultiValueMap results let one key carry several values.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.ArtifactRelease;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.List;

public interface ArtifactReleaseManager extends GenericManager<ArtifactRelease, Long> {
	MultiValueMap<Long, Long> getArtifactIdReleaseIdMap(List<Long> artifactIds);

	MultiValueMap<Long, ArtifactRelease> getArtifactIdReleaseMap(List<Long> artifactIds);

	List<Long> getArtifactIdsFromReleaseIds(List<Long> releaseIds);

	MultiValueMap<Long, Long> getReleaseIdArtifactIdMap(List<Long> releaseIds);
}
