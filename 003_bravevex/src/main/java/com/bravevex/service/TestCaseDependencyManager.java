/*
 * Service contract for dependency links between test cases. The links can be queried both ways as
 * TestCase lists, id lists, or for a batch as maps from id to id list.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseDependency;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TestCaseDependencyManager extends GenericManager<TestCaseDependency, Long> {
	/**
	 * Takes a map from old to new Long ids and two Boolean flags named for dependencies and
	 * dependents.
	 */
	void copy(Map<Long,Long> oldIdNewIdMap, Boolean copyDependency, Boolean copyDependents) throws RMsisException;

	void create(Long testCaseId, Long dependencyId) throws RMsisException;

	List<TestCase> getDependencies(Long id);

	List<Long> getDependentOf(Long id);

	/**
	 * Both batch map queries take the ids of interest plus a set of all ids.
	 */
	Map<Long,List<Long>> getDependentOfMap(List<Long> ids, Set<Long> allIds);

	List<TestCase> getDependents(Long id);

	List<Long> getDependsOn(Long id);

	Map<Long,List<Long>> getDependsOnMap(List<Long> ids, Set<Long> allIds);

	List<Long> getDisabled(Long id, Boolean way);

	void remove(Long testCaseId, Long dependencyId) throws RMsisException;

	/**
	 * Takes a collection of test case ids and returns a collection of Long ids.
	 */
	Collection<Long> removeAllLinks(Collection<Long> testCaseIds);
}
