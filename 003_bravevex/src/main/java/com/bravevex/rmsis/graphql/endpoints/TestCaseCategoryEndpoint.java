/*
 * Registers GraphQL fields for test case categories: two queries and three mutations. Their
 * resolvers come from the injected TestCaseCategoryOperation, and their result type is the Option
 * output type from the TypeRegistry. The wiring matches the requirement category endpoint field
 * for field, differing only in names and the operation bean used. Each operation factory is
 * invoked during schema construction, so both injected fields must be set first.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.CustomScalars;
import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.TestCaseCategoryOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLNonNull.nonNull;

public class TestCaseCategoryEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private TestCaseCategoryOperation testCaseCategoryOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType optionType = typeRegistry.getOutputType(ObjectTypes.Outputs.Option);
        // The list is scoped by the required projectId and is not paged. The schema checks only
        // that a Long is supplied, so an unknown project still reaches the fetcher.
        query.field(newFieldDefinition()
                .name("getTestCaseCategories")
                .description("List of test case category entries of project")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .dataFetcher(testCaseCategoryOperation.list())
                .type(GraphQLList.list(optionType)));

        query.field(newFieldDefinition()
                .name("getTestCaseCategoryById")
                .description("Get test case category by ID")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Category ID"))
                .dataFetcher(testCaseCategoryOperation.getById())
                .type(optionType));
    }

    @Override
    public void mutation(Builder mutation) {
        GraphQLObjectType optionType = typeRegistry.getOutputType(ObjectTypes.Outputs.Option);
        // Create needs the owning projectId and a name. The name's custom scalar coerces the input
        // before the fetcher runs, and nonNull makes a missing name a validation error.
        mutation.field(newFieldDefinition()
                .name("createTestCaseCategory")
                .description("Create test case category")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("name").type(nonNull(CustomScalars.GraphQLStringMin0Max255Scalar)).description("Name of test case category"))
                .dataFetcher(testCaseCategoryOperation.create())
                .type(optionType));

        // Update identifies the category by its own ID and takes a new name, with the same custom
        // scalar applied to it.
        mutation.field(newFieldDefinition()
                .name("updateTestCaseCategory")
                .description("Update test case category")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Category ID"))
                .argument(newArgument().name("name").type(nonNull(CustomScalars.GraphQLStringMin0Max255Scalar)).description("Name of test case category"))
                .dataFetcher(testCaseCategoryOperation.update())
                .type(optionType));

        // Only a Boolean comes back, so a client that wants the remaining categories must query
        // getTestCaseCategories again.
        mutation.field(newFieldDefinition()
                .name("deleteTestCaseCategory")
                .description("Delete test case category")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Category ID"))
                .dataFetcher(testCaseCategoryOperation.delete())
                .type(GraphQLBoolean));
    }
}
