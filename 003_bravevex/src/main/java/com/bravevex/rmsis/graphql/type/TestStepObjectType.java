/*
 * Builds graphql-java types for a test step, where one output builder serves two schema types
 * chosen by the isExecuted flag: the plain step and the step as executed within a test run. The
 * executed variant adds the actual result, a status and execution attachments. Both variants
 * expose custom fields and attachments through fetchers from the two injected operations. The
 * caller supplies the option, custom field and attachment types. The input type carries only
 * action and expected result.
 */
package com.bravevex.rmsis.graphql.type;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.helper.ObjectTypes.Inputs;
import com.bravevex.rmsis.graphql.operation.AttachmentOperation;
import com.bravevex.rmsis.graphql.operation.CustomFieldDataOperation;

import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLInputObjectField.newInputObjectField;
import static graphql.schema.GraphQLInputObjectType.newInputObject;
import static graphql.schema.GraphQLObjectType.newObject;

public class TestStepObjectType {

    /**
     * Both injected operations are dereferenced while the output type is built, so they must be
     * set before getOutputType runs.
     */
    @Autowired
    CustomFieldDataOperation customFieldDataOperation;

    @Autowired
    AttachmentOperation attachmentOperation;

    /**
     * Example: isExecuted=false gives TestStep with id, action, expectedResult, customFields and
     * attachments; true gives TestRunLinkedTestStep with those plus actualResult, testStepStatus
     * and executionAttachments. optionType is used only when isExecuted is true.
     */
    public GraphQLObjectType getOutputType(boolean isExecuted, GraphQLObjectType optionType, GraphQLObjectType customFieldType, GraphQLObjectType attachmentType) {
        String name = ObjectTypes.Outputs.TestStep.name();
        // The name has to differ between the two variants because GraphQL type names must be
        // unique within a schema.
        if(isExecuted)
            name = ObjectTypes.Outputs.TestRunLinkedTestStep.name();

        GraphQLObjectType.Builder type = newObject().name(name).description("Test Step type");

        type.field(StaticObjectTypes.getIdFieldDefinition());

        type.field(newFieldDefinition()
                .name("action")
                .description("Test Step action")
                .type(GraphQLNonNull.nonNull(GraphQLString)));

        type.field(newFieldDefinition()
                .name("expectedResult")
                .description("Test Step expected result")
                .type(GraphQLString));

        if(isExecuted) {
            type.field(newFieldDefinition()
                    .name("actualResult")
                    .description("Test Step actual result")
                    .type(GraphQLString));

            // testStepStatus has no fetcher or description, so it is read as a property of the
            // source object and typed by the caller's optionType.
            type.field(newFieldDefinition()
                    .name("testStepStatus")
                    .type(optionType));

            // executionAttachments and attachments share attachmentType but use different
            // fetchers, getByTestRunTestStep versus getByTestStep, which keeps files attached
            // during execution apart from the step's own files.
            type.field(newFieldDefinition()
                    .name("executionAttachments")
                    .description("TestStep Execution Attachments")
                    .type(GraphQLList.list(attachmentType))
                    .dataFetcher(attachmentOperation.getByTestRunTestStep()));
        }

        type.field(newFieldDefinition()
                .name("customFields")
                .description("Custom fields")
                .type(GraphQLList.list(customFieldType))
                .dataFetcher(customFieldDataOperation.getByTestStepSource()));

        type.field(newFieldDefinition()
                .name("attachments")
                .description("TestStep Attachments")
                .type(GraphQLList.list(attachmentType))
                .dataFetcher(attachmentOperation.getByTestStep()));

        return type.build();
    }

    /**
     * Unlike the output, action is nullable here, so the schema does not force it on input; none
     * of the executed-only fields can be written through this type.
     */
    public GraphQLInputObjectType getInputType() {
        GraphQLInputObjectType.Builder type = newInputObject()
                .name(Inputs.TestStepInput.name())
                .description("Test step input type");

        type.field(newInputObjectField()
                .name("action")
                .description("Test step action")
                .type(GraphQLString));

        type.field(newInputObjectField()
                .name("expectedResult")
                .description("Test step expected result")
                .type(GraphQLString));

        return type.build();
    }
}
