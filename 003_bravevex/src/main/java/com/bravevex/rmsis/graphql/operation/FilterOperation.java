/*
 * Supplies a graphql-java DataFetcher that returns a project's named filters for one table, each
 * as a FilterDTO holding only the filter's id and name.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.rmsis.graphql.dto.FilterDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.service.NamedFilterManager;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class FilterOperation {

    @Autowired
    NamedFilterManager namedFilterManager;

    @Autowired
    InputValidators validators;

    /**
     * Lists the named filters of a project for the given table.
     * @param tableName table whose named filters are returned
     */
    public DataFetcher<List<FilterDTO>> getFilters(String tableName) {
        // The table name is fixed when the fetcher is built, while projectId is read again on
        // every request; so each table needs its own fetcher instance.
        return new DataFetcher<List<FilterDTO>>() {
            @Override
            public List<FilterDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                // Validation runs before the manager lookup, so an invalid project never reaches
                // NamedFilterManager.
                validators.validateProject(projectId);

                List<NamedFilter> filters = namedFilterManager.getNamedFilterByTableName(projectId, tableName);

                List<FilterDTO> list = new ArrayList<>();
                // The manager's order is kept; with no filters the result is an empty list, not
                // null.
                for (NamedFilter filter : filters) {
                    FilterDTO filterDTO = new FilterDTO(filter.getId(), filter.getName());
                    list.add(filterDTO);
                }

                return list;
            }
        };
    }
}
