/*
 * Answers the release–test run relation from the test cycle manager and refuses every create or
 * delete. With bySource it lists the ids of the test cycles in the release; otherwise it returns
 * the release id of the given test cycle.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.service.TestCycleManager;
import com.bravevex.utils.EntityUtils;

import graphql.GraphQLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReleaseTestRunRAP implements RelationRAP {

	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	TestCycleManager testCycleManager;
	
	@Override
	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException {

		List<Long> list = new ArrayList<Long>();
		if(bySource) {
			try {
				// The cycles returned for the release are reduced to their ids through a raw
				// Collection cast.
				List<TestCycle> testCycles = this.testCycleManager.getByReleaseId(sourceId, null);
				return EntityUtils.getDomainIdList((Collection) testCycles);
			} catch (Exception e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching test runs ids by release");
			}
		} else {
			try {
				TestCycle testCycle = testCycleManager.get(targetId);
				// An unknown test cycle yields an empty list, while a found one contributes its
				// release id even if that id is null.
				if(testCycle != null) {
					list.add(testCycle.getProjectReleaseId());
				}
				return list;
			} catch (Exception e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching release id by test run");
			}
		}
		
	}

	@Override
	public void create(Long sourceId, Long targetId) {
		throw new GraphQLException("Editing for this relationship is not allowed");
	}

	@Override
	public void delete(Long sourceId, Long targetId) {
		throw new GraphQLException("Editing for this relationship is not allowed");
	}

}
