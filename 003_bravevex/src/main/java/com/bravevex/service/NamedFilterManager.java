/*
 * Declares NamedFilter management scoped by project and table name: saving, deleting, and lookups
 * by name or by table.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.NamedFilter;

import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface NamedFilterManager extends GenericManager<NamedFilter, Long> {

    /**
     * Carries the filter query, the selected column names and a raw dynamicQueryMap, along with
     * the isShared flag and a userId; returns the saved NamedFilter.
     */
    NamedFilter saveOrUpdateNamedFilter(Long namedFilterId, Long projectId, String name, String entityType, boolean isShared, Long userId, String query, List<String> selectedColumns, Map dynamicQueryMap) throws RMsisException;

    void deleteNamedFilter(Long namedFilterId) throws RMsisException;
    
    Map getNamedFilterMapByTableName(Long userId, List<String> tableNames) throws RMsisException;
    
    NamedFilter getByProjectIdAndName(Long projectId, String namedFilterName, String tableName) throws RMsisException;

    /**
     * Unlike the other lookups, this one declares no checked exception.
     */
    List<NamedFilter> getNamedFilterByTableName(Long projectId, String tableName);
}
