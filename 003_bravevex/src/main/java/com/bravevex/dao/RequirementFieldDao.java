/*
 * Stores custom-field values for requirements through the generic entity-field contract.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.RequirementField;

public interface RequirementFieldDao extends EntityFieldDao<RequirementField, Long> {
}
