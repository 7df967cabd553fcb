/*
 * Wires test runs into the GraphQL schema with two queries and four mutations. It takes the
 * TestRun output and TestRunInput types from the injected TypeRegistry, and each resolver from the
 * injected TestRunOperation. The operation's factory methods are called during schema assembly,
 * and their data fetchers serve every later request. The injected fields must therefore be
 * populated before query(...) or mutation(...) is called.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.TestRunOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLNonNull.nonNull;

public class TestRunEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private TestRunOperation testRunOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType testRunType = typeRegistry.getOutputType(ObjectTypes.Outputs.TestRun);
        // Unlike the release and test case list fields, this list takes only projectId and no
        // pagination input, so the project's runs come back in one list.
        query.field(newFieldDefinition()
                .name("getTestRuns")
                .description("List of test runs of project")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .dataFetcher(testRunOperation.getList())
                .type(GraphQLList.list(testRunType)));

        // Looks a run up by its own ID, with no project argument.
        query.field(newFieldDefinition()
                .name("getTestRunById")
                .description("Get test run by ID")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Test run ID"))
                .dataFetcher(testRunOperation.getByID())
                .type(testRunType));
    }

    @Override
    public void mutation(Builder mutation) {
        GraphQLObjectType testRunType = typeRegistry.getOutputType(ObjectTypes.Outputs.TestRun);
        GraphQLInputObjectType testRunInputType = typeRegistry.getInputType(ObjectTypes.Inputs.TestRunInput);
        // Creation needs both the project and a full TestRunInput object. updateTestRun reuses
        // that input type but is addressed by the run's ID.
        mutation.field(newFieldDefinition()
                .name("createTestRun")
                .description("Create test run")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("testRun").type(nonNull(testRunInputType)).description("Test run values"))
                .dataFetcher(testRunOperation.create())
                .type(testRunType));

        mutation.field(newFieldDefinition()
                .name("updateTestRun")
                .description("Update test run")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Test run ID"))
                .argument(newArgument().name("testRun").type(nonNull(testRunInputType)).description("Test run values"))
                .dataFetcher(testRunOperation.update())
                .type(testRunType));

        // Here projectId is nullable, unlike in createTestRun, so a copy can be requested with
        // only the source testRunId and the new run's values. copyStatus and filterId are optional
        // too; when they are omitted the fetcher receives null and chooses the default itself.
        mutation.field(newFieldDefinition()
                .name("copyTestRun")
                .description("Copy test run with its test cases")
                .argument(newArgument().name("projectId").type(GraphQLLong).description("Project ID"))
                .argument(newArgument().name("testRunId").type(nonNull(GraphQLLong)).description("ID of test run to copy"))
                .argument(newArgument().name("copyStatus").type(GraphQLBoolean).description("Copy test case statuses"))
                .argument(newArgument().name("filterId").type(GraphQLLong).description("Named filter ID of test cases to copy"))
                .argument(newArgument().name("testRun").type(nonNull(testRunInputType)).description("Values of the new test run"))
                .dataFetcher(testRunOperation.copy())
                .type(testRunType));

        // Returns a Boolean only, like the other delete fields in these endpoints.
        mutation.field(newFieldDefinition()
                .name("deleteTestRun")
                .description("Delete test run")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Test run ID"))
                .dataFetcher(testRunOperation.delete())
                .type(GraphQLBoolean));
    }
}
