/*
 * Adds two baseline query fields to a GraphQL query type: a per-project list and a lookup by id.
 * Both are resolved by data fetchers from the injected baseline operation bean, and both return
 * the baseline output type read from the type registry.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.BaselineOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

public class BaselineEndpoint implements QueryEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private BaselineOperation baselineOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType baselineType = typeRegistry.getOutputType(ObjectTypes.Outputs.Baseline);
        query.field(newFieldDefinition()
                .name("getBaselines")
                .description("Get list of baselines for project")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)))
                .dataFetcher(baselineOperation.list())
                .type(GraphQLList.list(baselineType)));

        // The result type is wrapped in non-null. If the fetcher returns null for an unknown id,
        // the request gets a field error and the null propagates to the enclosing parent instead
        // of appearing as a null field.
        query.field(newFieldDefinition()
                .name("getBaselineById")
                .description("Get baseline by ID")
                .argument(newArgument().name("id").type(GraphQLNonNull.nonNull(GraphQLLong)))
                .dataFetcher(baselineOperation.getById())
                .type(GraphQLNonNull.nonNull(baselineType)));
    }
}
