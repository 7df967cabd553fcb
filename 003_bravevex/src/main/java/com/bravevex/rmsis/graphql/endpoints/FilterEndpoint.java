/*
 * Adds six list-returning query fields to a shared root query builder, one for each table
 * constant. Each field takes a required project ID and returns a list of the registered filter
 * output type. All six get their data fetcher from FilterOperation.getFilters and differ only in
 * the table constant passed in, so they share one resolution path. The filter type is looked up
 * from TypeRegistry once per call and reused for every field. Both injected collaborators must be
 * set before query runs, because it dereferences them directly.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.FilterOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

/**
 * Implements only QueryEndpoint, so it adds no mutation fields.
 */
public class FilterEndpoint implements QueryEndpoint {

    /**
     * Must already contain ObjectTypes.Outputs.Filter when query is called.
     */
    @Autowired
    private TypeRegistry typeRegistry;

    /**
     * getFilters is invoked while the schema is built, six times per query call. Each returned
     * fetcher then serves every later request to its field.
     */
    @Autowired
    private FilterOperation filterOperation;


    /**
     * Changes the given builder in place and returns nothing. Each call adds the same six field
     * names again, so it should run once per builder.
     */
    @Override
    public void query(GraphQLObjectType.Builder query) {
        // Resolved once and shared by all six fields, so every filter list has the same element
        // shape.
        GraphQLObjectType filterType = typeRegistry.getOutputType(ObjectTypes.Outputs.Filter);

        // projectId is wrapped in non-null, so GraphQL validation rejects a request that omits it
        // or sends null before the fetcher runs. The same holds for every field below.
        query.field(newFieldDefinition()
                .name("getPlannedRequirementFilters")
                .description("List planned requirement filters")
                .dataFetcher(filterOperation.getFilters(DT.PLANNED_TABLE))
                .type(GraphQLList.list(filterType))
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .description("Project ID")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)))
        );
        query.field(newFieldDefinition()
                .name("getUnplannedRequirementFilters")
                .description("List unplanned requirement filters")
                .dataFetcher(filterOperation.getFilters(DT.UNPLANNED_TABLE))
                .type(GraphQLList.list(filterType))
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .description("Project ID")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)))
        );
        query.field(newFieldDefinition()
                .name("getReleaseFilters")
                .description("List release filters")
                .dataFetcher(filterOperation.getFilters(DT.RELEASES_TABLE))
                .type(GraphQLList.list(filterType))
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .description("Project ID")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)))
        );
        // The public name says artifacts but the fetcher gets the reverse traceability table
        // constant. Renaming one without the other changes which filters this field serves.
        query.field(newFieldDefinition()
                .name("getArtifactFilters")
                .description("List artifacts filters")
                .dataFetcher(filterOperation.getFilters(DT.REVERSE_TRACEABILITY_TABLE))
                .type(GraphQLList.list(filterType))
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .description("Project ID")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)))
        );
        query.field(newFieldDefinition()
                .name("getTestCaseFilters")
                .description("List test case filters")
                .dataFetcher(filterOperation.getFilters(DT.TEST_CASES_TABLE))
                .type(GraphQLList.list(filterType))
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .description("Project ID")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)))
        );
        // Described as test cases linked with test runs, yet keyed only by the test runs table
        // constant.
        query.field(newFieldDefinition()
                .name("getTestRunFilters")
                .description("List test cases linked with test run filters")
                .dataFetcher(filterOperation.getFilters(DT.TEST_RUNS_TABLE))
                .type(GraphQLList.list(filterType))
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .description("Project ID")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)))
        );
    }
}
