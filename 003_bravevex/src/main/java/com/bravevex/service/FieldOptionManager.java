/*
 * Declares FieldOption management: options are saved per field and project, deleted by field and
 * enumeration, and exposed through lookup maps from option ids to text and from field ids to
 * option lists.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.FieldOption;

import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface FieldOptionManager extends GenericManager<FieldOption, Long> {
	FieldOption saveOrUpdateFieldOption(Long fieldId, Long optionId, String option, Long projectId) throws RMsisException;
	/**
	 * Both takes and returns a raw Map; includeDeleted also appears as the argument of the second
	 * getIdOptionHash overload.
	 */
	Map deleteFieldOption(Long fieldId, String enumeration, Map enumerations, boolean includeDeleted) throws RMsisException;
	Map<String, String> getIdStringOptionHash();
	Map<Long, List<Map>> getFieldIdOptionsHash();
	Map<Long, String> getIdOptionHash();
	Map<Long, String> getIdOptionHash(boolean includeDeleted);
	List<FieldOption> getByFieldId(Long fieldId);
}
