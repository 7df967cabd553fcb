/*
 * Contract for adding fields to a shared root mutation builder.
 */
package com.bravevex.rmsis.graphql.endpoints;

import graphql.schema.GraphQLObjectType;

public interface MutationEndpoint {
    void mutation(GraphQLObjectType.Builder mutation);
}
