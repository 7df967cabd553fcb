/*
 * Answers the project–requirement relation from the requirement manager and rejects every create
 * or delete. With bySource it returns the requirement ids of the project; otherwise it returns the
 * single project id of the given requirement, or an empty list.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.RequirementManager;

import graphql.GraphQLException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectRequirementRAP implements RelationRAP {

	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	InputValidators validators;
	
	@Autowired
	RequirementManager requirementManager; 
	 
	@Override
	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException {

		List<Long> list = new ArrayList<Long>();
		if(bySource) {
			// The project is validated outside the try, so its GraphQLException reaches the caller
			// unchanged instead of being replaced by the fetch message.
			Project project = validators.validateProject(sourceId);
			try { 
				return this.requirementManager.getByProject(project);  
			} catch (Exception e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching requirement ids by project");
			}
		} else {
			try {
				// Only RMsisException is caught here, unlike the bySource branch, which wraps any
				// exception.
				Long projectId = this.requirementManager.getProjectIdByRequirementId(targetId);
				// A requirement with no project id yields an empty list.
				if(projectId != null) {
					list.add(projectId);
				}
				return list;
			} catch (RMsisException e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching project id by requirement");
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
