/*
 * Defines the GraphQL schema shapes for a test run with graphql-java builders: an output object
 * type for reading and an input object type for writing. The output type nests the full release
 * object, resolved through a data fetcher taken from the injected ReleaseOperation. The input type
 * refers to a release only by its Long ID. The caller supplies the release output type, so no
 * release type is built here.
 */
package com.bravevex.rmsis.graphql.type;

import com.bravevex.rmsis.graphql.helper.CustomScalars;
import com.bravevex.rmsis.graphql.helper.ObjectTypes.Inputs;
import com.bravevex.rmsis.graphql.helper.ObjectTypes.Outputs;
import com.bravevex.rmsis.graphql.operation.ReleaseOperation;

import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLInputObjectField.newInputObjectField;
import static graphql.schema.GraphQLInputObjectType.newInputObject;
import static graphql.schema.GraphQLObjectType.newObject;

/**
 * Holds no state besides the injected operation, and each getter call builds a new type instance,
 * so calling one twice yields two distinct objects with the same type name.
 */
public class TestRunObjectType {

    /**
     * Filled by Spring field injection only when this class is a Spring-managed bean;
     * getOutputType dereferences it while building, so an instance created with new throws
     * NullPointerException there.
     */
    @Autowired
    ReleaseOperation releaseOperation;

    /**
     * Only name and release are non-null; description, version, environment and both dates are
     * nullable plain strings, read by graphql-java's default property fetching since they have no
     * fetcher. Id, createdAt and updatedAt come from the shared StaticObjectTypes definitions.
     */
    public GraphQLObjectType getOutputType(GraphQLObjectType releaseType) {
        // release is the only field with its own fetcher, obtained from
        // releaseOperation.getByTestRunSource() at build time; because it is non-null, a null
        // result from that fetcher becomes a field error that nulls the enclosing TestRun.
        return newObject()
                .name(Outputs.TestRun.name())
                .description("Test Run entity")
                .field(StaticObjectTypes.getIdFieldDefinition())
                .field(newFieldDefinition()
                        .name("name")
                        .description("Name of test run")
                        .type(GraphQLNonNull.nonNull(GraphQLString)))
                .field(newFieldDefinition()
                        .name("description")
                        .description("Description of test run")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("version")
                        .description("Test Run version information")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("environment")
                        .description("Test Run environment information")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("startDate")
                        .description("Test Run start date")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("endDate")
                        .description("Test Run end date")
                        .type(GraphQLString))
                .field(newFieldDefinition()
                        .name("release")
                        .description("Test Run release")
                        .type(GraphQLNonNull.nonNull(releaseType))
                        .dataFetcher(releaseOperation.getByTestRunSource()))
                .field(StaticObjectTypes.getCreatedAtDefinition())
                .field(StaticObjectTypes.getUpdatedAtDefinition())
                .build();
    }

    /**
     * Every input field is optional, unlike the output where name is non-null, so partial data can
     * be sent. Name, version and environment are validated by
     * CustomScalars.GraphQLStringMin0Max255Scalar, while description and the dates are plain
     * strings; the yyyy-MM-dd format in the date descriptions is not checked by this type.
     */
    public GraphQLInputObjectType getInputType() {
        return newInputObject()
                .name(Inputs.TestRunInput.name())
                .description("Test Run Input")
                .field(newInputObjectField()
                        .name("name")
                        .description("Name of test run")
                        .type(CustomScalars.GraphQLStringMin0Max255Scalar))
                .field(newInputObjectField()
                        .name("description")
                        .description("Description of test run")
                        .type(GraphQLString))
                .field(newInputObjectField()
                        .name("version")
                        .description("Version associated with test run")
                        .type(CustomScalars.GraphQLStringMin0Max255Scalar))
                .field(newInputObjectField()
                        .name("environment")
                        .description("Environment associated of test run")
                        .type(CustomScalars.GraphQLStringMin0Max255Scalar))
                .field(newInputObjectField()
                        .name("startDate")
                        .description("Test run start date, in yyyy-MM-dd format")
                        .type(GraphQLString))
                .field(newInputObjectField()
                        .name("endDate")
                        .description("Test run end date, in yyyy-MM-dd format")
                        .type(GraphQLString))
                .field(newInputObjectField()
                        .name("release")
                        .description("ID of Release associated with test run")
                        .type(GraphQLLong))
                .build();
    }
}
