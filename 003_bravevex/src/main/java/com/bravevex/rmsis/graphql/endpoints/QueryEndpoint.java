/*
 * Contract for adding fields to a shared root query builder.
 */
package com.bravevex.rmsis.graphql.endpoints;

import graphql.schema.GraphQLObjectType;

public interface QueryEndpoint {
    void query(GraphQLObjectType.Builder query);
}
