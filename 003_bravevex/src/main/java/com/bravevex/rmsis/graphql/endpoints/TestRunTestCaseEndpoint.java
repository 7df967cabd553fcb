/*
 * Registers four read-only query fields that return test cases as they appear inside a test run.
 * All four use the TestRunLinkedTestCase output type. Three return lists and one returns a single
 * object. The two paged fields require the shared Pagination input. Every resolver is obtained
 * once from the injected TestCaseOperation while query builds the schema, so each request reuses
 * the same DataFetcher instances.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.TestCaseOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.Scalars;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

public class TestRunTestCaseEndpoint implements QueryEndpoint {
    @Autowired
    private TypeRegistry typeRegistry;
    
    @Autowired
    private TestCaseOperation testCaseOperation;
    
    @Override
    public void query(GraphQLObjectType.Builder query) {
        // All registry lookups come first because the field definitions below take these types as
        // arguments and result types. The search field's customFields argument reuses the same
        // CustomFieldFilterInput as the unplanned requirement search.
        GraphQLInputObjectType paginationInputType = this.typeRegistry.getInputType(ObjectTypes.Inputs.Pagination);
        GraphQLObjectType testRunTestCaseType = this.typeRegistry.getOutputType(ObjectTypes.Outputs.TestRunLinkedTestCase);
        GraphQLInputObjectType customFieldFilterInput = this.typeRegistry.getInputType(ObjectTypes.Inputs.CustomFieldFilterInput);

        GraphQLEnumType testCaseViewEnum = this.typeRegistry.getEnumType(ObjectTypes.Enums.TestCaseViewEnum);

        // The test cases are chosen by a saved filter (filterId) within a project, not by a test
        // run ID. The fetcher is built with the flag set to true.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("getTestCasesByTestRunFilter")
                .description("List of test cases linked with test run by filter")
                .argument(GraphQLArgument.newArgument().name("projectId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Project ID"))
                .argument(GraphQLArgument.newArgument().name("filterId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Named filter ID"))
                .argument(GraphQLArgument.newArgument().name("pagination").type(GraphQLNonNull.nonNull(paginationInputType)))
                .dataFetcher(this.testCaseOperation.getTestCases(true))
                .type(GraphQLList.list(testRunTestCaseType))
        );
        
        // This field has no pagination argument, so every test case linked to the run is requested
        // in one response.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("getTestCasesByTestRun")
                .description("List of test cases by given test run")
                .argument(GraphQLArgument.newArgument().name("projectId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Project ID"))
                .argument(GraphQLArgument.newArgument().name("testRunId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test Run ID"))
                .dataFetcher(this.testCaseOperation.getTestCasesByTestRun())
                .type(GraphQLList.list(testRunTestCaseType))
        );

        // Both IDs are required and the result is a single object rather than a list, so it
        // returns one run/case pairing.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("getTestRunTestCaseById")
                .description("Get test case associate with test run by")
                .argument(GraphQLArgument.newArgument().name("testRunId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test Run ID"))
                .argument(GraphQLArgument.newArgument().name("testCaseId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test Case ID"))
                .dataFetcher(this.testCaseOperation.getTestRunCaseByIds())
                .type(testRunTestCaseType)
        );

        // Only pagination, projectId, testRunId and view are required. search, categories,
        // statuses, assignees and customFields are nullable, so a caller can omit them or send
        // empty lists. Because view is a non-null enum, values outside TestCaseViewEnum fail
        // validation before getByArguments(true) is reached.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("searchTestCasesByTestRun")
                .description("Search test cases by test run")
                .argument(GraphQLArgument.newArgument().name("pagination").type(GraphQLNonNull.nonNull(paginationInputType)))
                .argument(GraphQLArgument.newArgument().name("projectId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Project ID"))
                .argument(GraphQLArgument.newArgument().name("testRunId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test Run ID"))
                .argument(GraphQLArgument.newArgument().name("search").type(Scalars.GraphQLString).description("Search string"))
                .argument(GraphQLArgument.newArgument().name("categories").type(GraphQLList.list(Scalars.GraphQLLong)).description("Category IDs"))
                .argument(GraphQLArgument.newArgument().name("statuses").type(GraphQLList.list(Scalars.GraphQLLong)).description("Test case status IDs"))
                .argument(GraphQLArgument.newArgument().name("assignees").type(GraphQLList.list(Scalars.GraphQLLong)).description("Test case assignee IDs"))
                .argument(GraphQLArgument.newArgument().name("view").type(GraphQLNonNull.nonNull(testCaseViewEnum)).description("LATEST OR ALL type for test case"))
                .argument(GraphQLArgument.newArgument().name("customFields").type(GraphQLList.list(customFieldFilterInput)).description("List of custom field filter, by id and value map"))
                .dataFetcher(this.testCaseOperation.getByArguments(true))
                .type(GraphQLList.list(testRunTestCaseType))
        );
        
    }
}
