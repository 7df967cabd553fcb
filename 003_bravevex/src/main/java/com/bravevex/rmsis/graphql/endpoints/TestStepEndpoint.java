/*
 * Adds create, update and delete mutations for test steps to the shared mutation builder. Create
 * and update share the TestStepInput argument and the TestStep result type. They differ in what
 * their required Long ID means: the owning test case for create, the step itself for update.
 * Delete takes only the step ID and returns a Boolean instead of a step object.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.TestStepOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.Scalars;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

public class TestStepEndpoint implements MutationEndpoint {
    @Autowired
    private TypeRegistry typeRegistry;
    
    @Autowired
    private TestStepOperation testStepOperation;
    
    @Override
    public void mutation(GraphQLObjectType.Builder mutation) {
        // Both types are fetched once and shared by the create and update fields, so a change to
        // TestStepInput affects both mutations.
        GraphQLObjectType testStepOutputType = this.typeRegistry.getOutputType(ObjectTypes.Outputs.TestStep);
        GraphQLInputObjectType testStepInputType = this.typeRegistry.getInputType(ObjectTypes.Inputs.TestStepInput);

        // testCaseId identifies the parent case the new step is created under. The step has no ID
        // of its own until the fetcher returns it.
        mutation.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("createTestStep")
                .description("Create test step")
                .argument(GraphQLArgument.newArgument().name("testCaseId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test case ID for test step"))
                .argument(GraphQLArgument.newArgument().name("testStep").type(GraphQLNonNull.nonNull(testStepInputType)).description("Test step details"))
                .dataFetcher(this.testStepOperation.create())
                .type(testStepOutputType)
        );

        // Here the required id is the step's own ID, not the test case ID that createTestStep
        // takes.
        mutation.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("updateTestStep")
                .description("Update test step")
                .argument(GraphQLArgument.newArgument().name("id").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test step ID"))
                .argument(GraphQLArgument.newArgument().name("testStep").type(GraphQLNonNull.nonNull(testStepInputType)).description("Test step details"))
                .dataFetcher(this.testStepOperation.update())
                .type(testStepOutputType)
        );

        // The result is a plain Boolean, so callers get no step object back after a delete.
        mutation.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("deleteTestStep")
                .description("Delete test step")
                .argument(GraphQLArgument.newArgument().name("id").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Test step ID"))
                .dataFetcher(this.testStepOperation.delete())
                .type(Scalars.GraphQLBoolean)
        );
    }
}
