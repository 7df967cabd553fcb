/*
 * Declares the test case part of the GraphQL schema: three queries and five mutations, each
 * binding its arguments to a data fetcher produced by the injected TestCaseOperation. All output,
 * input and enum types come from the injected TypeRegistry. They are looked up at the start of
 * each method and reused for that method's fields. Fetchers are created once while the schema is
 * assembled, not per request, so both injected fields must be set before query(...) or
 * mutation(...) runs.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.TestCaseOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLNonNull.nonNull;

public class TestCaseEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private TestCaseOperation testCaseOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType testCaseType = typeRegistry.getOutputType(ObjectTypes.Outputs.TestCase);
        GraphQLInputObjectType paginationInputType = typeRegistry.getInputType(ObjectTypes.Inputs.Pagination);
        GraphQLInputObjectType customFieldFilterInput = typeRegistry.getInputType(ObjectTypes.Inputs.CustomFieldFilterInput);
        // The view enum is fetched as an enum type, a third kind of registry lookup beside output
        // and input types, and only searchTestCases uses it.
        GraphQLEnumType testCaseViewEnum = typeRegistry.getEnumType(ObjectTypes.Enums.TestCaseViewEnum);
        // Both list queries call their operation factory with false, so each gets the fetcher
        // variant that flag selects. getTestCasesByFilter requires all three of its arguments.
        query.field(newFieldDefinition()
                .name("getTestCasesByFilter")
                .description("List of test cases by named filter")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("filterId").type(nonNull(GraphQLLong)).description("Named filter ID"))
                .argument(newArgument().name("pagination").type(nonNull(paginationInputType)))
                .dataFetcher(testCaseOperation.getTestCases(false))
                .type(GraphQLList.list(testCaseType)));

        query.field(newFieldDefinition()
                .name("getTestCaseById")
                .description("Get test case by ID")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Test case ID"))
                .dataFetcher(testCaseOperation.getByID())
                .type(testCaseType));

        // Only pagination, projectId and view are required. search, categories, ids and
        // customFields may be absent or null, and those lists may contain null items. view must be
        // one of the view enum's values, or validation fails before the fetcher runs.
        query.field(newFieldDefinition()
                .name("searchTestCases")
                .description("Search test cases")
                .argument(newArgument().name("pagination").type(nonNull(paginationInputType)))
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("search").type(GraphQLString).description("Search string"))
                .argument(newArgument().name("categories").type(GraphQLList.list(GraphQLLong)).description("Category IDs"))
                .argument(newArgument().name("ids").type(GraphQLList.list(GraphQLLong)).description("Test case IDs"))
                .argument(newArgument().name("view").type(nonNull(testCaseViewEnum)).description("LATEST OR ALL type for test case"))
                .argument(newArgument().name("customFields").type(GraphQLList.list(customFieldFilterInput)).description("List of custom field filter, by id and value map"))
                .dataFetcher(testCaseOperation.getByArguments(false))
                .type(GraphQLList.list(testCaseType)));
    }

    @Override
    public void mutation(Builder mutation) {
        GraphQLObjectType testCaseType = typeRegistry.getOutputType(ObjectTypes.Outputs.TestCase);
        GraphQLInputObjectType testCaseInputType = typeRegistry.getInputType(ObjectTypes.Inputs.TestCaseInput);
        mutation.field(newFieldDefinition()
                .name("createTestCase")
                .description("Create test case")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("testCase").type(nonNull(testCaseInputType)).description("Test case values"))
                .dataFetcher(testCaseOperation.create())
                .type(testCaseType));

        // Takes the same input type as createTestCase, but addresses an existing test case by ID
        // instead of naming a project.
        mutation.field(newFieldDefinition()
                .name("updateTestCase")
                .description("Update test case")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Test case ID"))
                .argument(newArgument().name("testCase").type(nonNull(testCaseInputType)).description("Test case values"))
                .dataFetcher(testCaseOperation.update())
                .type(testCaseType));

        // testCaseIds is a required list, but its item type is a nullable Long. An empty list or
        // one holding nulls therefore passes validation and reaches the fetcher.
        mutation.field(newFieldDefinition()
                .name("commitTestCases")
                .description("Commit test cases")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("testCaseIds").type(nonNull(GraphQLList.list(GraphQLLong))).description("Test case IDs"))
                .dataFetcher(testCaseOperation.commit())
                .type(GraphQLBoolean));

        // Each of the five copy flags is an optional Boolean. The fetcher can see true, false, or
        // null for an omitted flag, and must decide what null means. Because several IDs can be
        // passed, the result is a list of test cases rather than one.
        mutation.field(newFieldDefinition()
                .name("createTestCaseVersions")
                .description("Create new versions of committed test cases")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("testCaseIds").type(nonNull(GraphQLList.list(GraphQLLong))).description("Test case IDs"))
                .argument(newArgument().name("copyDependencies").type(GraphQLBoolean).description("Copy dependencies"))
                .argument(newArgument().name("copyDependents").type(GraphQLBoolean).description("Copy dependents"))
                .argument(newArgument().name("copyRequirements").type(GraphQLBoolean).description("Copy linked requirements"))
                .argument(newArgument().name("copyArtifacts").type(GraphQLBoolean).description("Copy linked artifacts"))
                .argument(newArgument().name("copySources").type(GraphQLBoolean).description("Copy sources"))
                .dataFetcher(testCaseOperation.createVersion())
                .type(GraphQLList.list(testCaseType)));

        // Deletion is by ID and answered with a Boolean; no test case fields are returned.
        mutation.field(newFieldDefinition()
                .name("deleteTestCase")
                .description("Delete test case")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Test case ID"))
                .dataFetcher(testCaseOperation.delete())
                .type(GraphQLBoolean));
    }
}
