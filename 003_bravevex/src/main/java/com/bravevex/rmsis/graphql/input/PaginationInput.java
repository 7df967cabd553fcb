/*
 * Reads paging arguments from a GraphQL input map and checks their range. It then copies them into
 * a filter map under the keys startIndex and maxResults.
 */
package com.bravevex.rmsis.graphql.input;

import com.bravevex.utils.DataUtils;

import graphql.GraphQLException;

import java.util.Map;

public class PaginationInput {
    /**
     * This is an inclusive upper bound: a pageSize of 50 passes and a pageSize of 51 is rejected.
     */
    private static final int MAX_PAGE_SIZE=50;
    private final Integer startIndex;
    private final Integer pageSize;

    public PaginationInput(Integer startIndex, Integer pageSize){
        this.startIndex = startIndex;
        this.pageSize = pageSize;
    }
    /**
     * Both checks run before construction, so every PaginationInput built through this method has
     * a non-negative startIndex and a pageSize no greater than MAX_PAGE_SIZE.
     */
    public static PaginationInput fromMap(Map<String, Object> map) throws GraphQLException {
        Integer startIndex = DataUtils.getInteger(map.get("startIndex"));
        Integer pageSize = DataUtils.getInteger(map.get("pageSize"));
        if(startIndex < 0){
            throw new GraphQLException("startIndex cannot be less than 0");
        }
        if(pageSize < 0|| MAX_PAGE_SIZE < pageSize ){
            throw new GraphQLException("pageSize must be greater than 0 and less than "+MAX_PAGE_SIZE);
        }
        return new PaginationInput(startIndex, pageSize);
    }

    public Integer getStartIndex(){
        return startIndex;
    }

    public Integer getPageSize(){
        return pageSize;
    }

    /**
     * pageSize is stored under "maxResults" rather than under its own name. Any existing values
     * under either key are overwritten.
     */
    public void attachToFilter(Map<String, Object> filter){
        filter.put("startIndex", startIndex);
        filter.put("maxResults", pageSize);
    }


}
