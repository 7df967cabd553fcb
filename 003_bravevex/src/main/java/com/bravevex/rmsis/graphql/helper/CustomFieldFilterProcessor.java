/*
 * Collects the raw custom-field filter maps from a GraphQL argument into one map keyed by Long,
 * building each entry through CustomFieldFilterInput, and stores the result in the caller's filter
 * map under "customFieldFilter".
 */
package com.bravevex.rmsis.graphql.helper;

import com.bravevex.rmsis.graphql.input.CustomFieldFilterInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomFieldFilterProcessor {

    public static void process(Map<String, Object> filter, List<Map<String, Object>> customFields) {

        Map<Long, List<String>> customFilters = new HashMap<Long, List<String>>();

        if(null != customFields && !customFields.isEmpty()) {
            for(Map<String, Object> customField : customFields) {
                CustomFieldFilterInput input = CustomFieldFilterInput.fromMap(customField);
                input.attachToFilterMap(customFilters);
            }
        }

        // The key is added only when at least one entry was attached, so a null or empty list
        // leaves filter unchanged.
        if(!customFilters.isEmpty()) {
            filter.put("customFieldFilter", customFilters);
        }
    }

}
