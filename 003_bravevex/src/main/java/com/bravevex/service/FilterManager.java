/*
 * Declares saving and lookup of Filter entities per project id and entity type string, including
 * copying a filter by id.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Filter;

import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface FilterManager extends GenericManager<Filter, Long> {
	/**
	 * This overload declares plain Exception, which is broader than the RMsisException of the
	 * others, so callers must catch Exception.
	 */
	Filter saveFilter(Long projectId, String entityType, Map params) throws Exception;

    Filter saveFilter(Long projectId, String entityType, String namedFilterType) throws RMsisException;

	Long getFilterId(Long projectId, String entityType) throws RMsisException;
	
	List<Filter> getFilters(Long projectId, List<String> entityTypes) throws RMsisException;

	Filter copyFilterIfNotLatest(Long filterId) throws RMsisException;
}
