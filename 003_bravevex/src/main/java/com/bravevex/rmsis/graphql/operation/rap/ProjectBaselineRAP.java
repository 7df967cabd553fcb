/*
 * Answers the project–baseline relation from the baseline manager rather than the link store, and
 * rejects every create or delete. With bySource it lists the ids of the project's baselines;
 * otherwise it returns the owning project of the given baseline.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.rmsis.model.Baseline;
import com.bravevex.service.BaselineManager;
import com.bravevex.utils.EntityUtils;

import graphql.GraphQLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectBaselineRAP implements RelationRAP {

	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	BaselineManager baselineManager; 
	
	@Override
	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException {

		List<Long> list = new ArrayList<Long>();
		if(bySource) {
			try {
				List<Baseline> baselines = this.baselineManager.getBaselinesByProjectId(sourceId);
				// The raw Collection cast lets the baseline list go to the generic id extractor.
				return EntityUtils.getDomainIdList((Collection) baselines);
			} catch (Exception e) {
				// Any exception, not only the manager's, is logged and replaced by a fixed
				// message.
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching baselines ids by project");
			}
		} else {
			try {
				Baseline baseline = baselineManager.get(targetId);
				// A missing baseline yields an empty list rather than an error.
				if(baseline != null) {
					list.add(baseline.getProjectId());
				}
				return list;
			} catch (Exception e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching project id by baseline");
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
