/*
 * Registers two mutation fields that record how a single test case or a single test step went
 * within a test run, and adds them to a shared mutation builder. Both result types come from the
 * injected TypeRegistry. Both resolvers are built by the injected operation beans when mutation
 * runs, so Spring must have filled all three fields before that call, or it fails with a
 * NullPointerException. Each field takes two required IDs that locate the run and the item, and
 * optional values that a caller may leave out to skip them.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.TestCaseOperation;
import com.bravevex.rmsis.graphql.operation.TestStepOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.Scalars;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

public class TestRunExecutionEndpoint implements MutationEndpoint {
    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private TestStepOperation testStepOperation;

    @Autowired
    private TestCaseOperation testCaseOperation;

    @Override
    public void mutation(GraphQLObjectType.Builder mutation) {
        // Both result types are looked up before either field is built. The test case result uses
        // the same registry key as the test run queries, so this mutation returns an object shaped
        // like one element of those query lists.
        GraphQLObjectType testRunTestCaseType = this.typeRegistry.getOutputType(ObjectTypes.Outputs.TestRunLinkedTestCase);
        GraphQLObjectType testRunTestStepType = this.typeRegistry.getOutputType(ObjectTypes.Outputs.TestRunLinkedTestStep);

        // testRunId and testCaseId are non-null, so graphql-java rejects a request missing either
        // one before the fetcher runs. The status and assignee IDs are nullable and may arrive
        // absent. updateTestCaseExecution() is called once here, at schema build time, and the
        // DataFetcher it returns serves every request for this field.
        mutation.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("updateTestCaseByTestRun")
                .description("Update status of test case associated with test run")
                .argument(GraphQLArgument.newArgument().name("testRunId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test run ID"))
                .argument(GraphQLArgument.newArgument().name("testCaseId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test Case ID"))
                .argument(GraphQLArgument.newArgument().name("testCaseStatusId").type(Scalars.GraphQLLong).description("Test case status ID"))
                .argument(GraphQLArgument.newArgument().name("assigneeId").type(Scalars.GraphQLLong).description("Test case assignee ID"))
                .dataFetcher(this.testCaseOperation.updateTestCaseExecution())
                .type(testRunTestCaseType)
        );

        // Same pattern as the test case field, with testStepId in place of testCaseId.
        // testStepStatusId and actualResult are optional, so one call can set the status, the
        // result text, or both.
        mutation.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("updateTestStepByTestRun")
                .description("Update test step execution values by associated with test run")
                .argument(GraphQLArgument.newArgument().name("testRunId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test run ID"))
                .argument(GraphQLArgument.newArgument().name("testStepId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test Step ID"))
                .argument(GraphQLArgument.newArgument().name("testStepStatusId").type(Scalars.GraphQLLong).description("Test step status ID"))
                .argument(GraphQLArgument.newArgument().name("actualResult").type(Scalars.GraphQLString).description("Test step actual result"))
                .dataFetcher(this.testStepOperation.updateTestStepExecution())
                .type(testRunTestStepType)
        );
    }
}
