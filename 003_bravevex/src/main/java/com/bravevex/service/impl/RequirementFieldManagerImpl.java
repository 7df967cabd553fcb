/*
 * Service for requirement fields that adds no methods of its own; all behaviour comes from
 * EntityFieldManagerImpl, which receives the RequirementFieldDao through the constructor.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RequirementFieldDao;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.service.RequirementFieldManager;

public class RequirementFieldManagerImpl extends EntityFieldManagerImpl<RequirementField, Long> implements RequirementFieldManager {

	public RequirementFieldManagerImpl(RequirementFieldDao requirementFieldDao) {
		super(requirementFieldDao);
	}
}
