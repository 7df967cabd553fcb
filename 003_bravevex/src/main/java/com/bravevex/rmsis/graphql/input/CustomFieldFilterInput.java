/*
 * Holds one custom-field filter, a field id and the ids of the values it selects, read from a
 * GraphQL argument map. It then writes that filter into a map keyed by field id with the values as
 * strings.
 */
package com.bravevex.rmsis.graphql.input;

import com.bravevex.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomFieldFilterInput {
    private final Long id;
    private final List<Long> values;

    public CustomFieldFilterInput(Long id, List<Long> values){
        this.id = id;
        this.values = values;
    }

    public static CustomFieldFilterInput fromMap(Map<String, Object> map){
        Long id = DataUtils.getLong(map.get("id"));
        List<Long> values = DataUtils.getListOfLongs(map.get("values"));
        return new CustomFieldFilterInput(id, values);
    }

    /**
     * Each Long is turned into its decimal string, so values [3, 7] become ["3", "7"]. put
     * replaces any entry already stored under the same id.
     */
    public void attachToFilterMap(Map<Long, List<String>> filters){
        List<String> stringValus = new ArrayList<>();
        for(Long value : values){
            stringValus.add(value.toString());
        }
        filters.put(id, stringValus);
    }
}
