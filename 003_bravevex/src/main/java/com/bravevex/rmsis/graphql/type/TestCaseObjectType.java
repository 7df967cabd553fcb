/*
 * Builds the test case output type and input type, attaching data fetchers from Spring-injected
 * operation beans to the fields whose data is loaded separately. Related types (option, test step,
 * user, custom field, attachment, multi-select) come in already built, so the caller controls how
 * instances are shared. One method produces two output types: with isExecuted false it builds
 * TestCase, and with true it builds TestRunLinkedTestCase, which adds status and assignee fields
 * and passes the flag to the test step fetcher. The fetcher lookups read the injected fields, so
 * they run only on a Spring-managed instance after injection; on an instance created with new they
 * are null.
 */
package com.bravevex.rmsis.graphql.type;

import com.bravevex.rmsis.graphql.helper.CustomScalars;
import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.AttachmentOperation;
import com.bravevex.rmsis.graphql.operation.CustomFieldDataOperation;
import com.bravevex.rmsis.graphql.operation.TestCaseCategoryOperation;
import com.bravevex.rmsis.graphql.operation.TestCaseOperation;
import com.bravevex.rmsis.graphql.operation.TestStepOperation;

import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLString;

public class TestCaseObjectType {
    /**
     * Each operation field is filled by field injection and read only when getOutputType asks it
     * for a data fetcher.
     */
    @Autowired
    TestCaseCategoryOperation testCaseCategoryOperation;
    @Autowired
    TestStepOperation testStepOperation;
    @Autowired
    TestCaseOperation testCaseOperation;
    @Autowired
    AttachmentOperation attachmentOperation;
    @Autowired
    CustomFieldDataOperation customFieldDataOperation;

    /**
     * Calling it once with each flag value gives two differently named types, so both variants can
     * exist in one schema. The customFieldType argument supplies the element type of customFields.
     */
    public GraphQLObjectType getOutputType(boolean isExecuted, GraphQLObjectType optionType, GraphQLObjectType testStepType, GraphQLObjectType userType, GraphQLObjectType customFieldType, GraphQLObjectType attachmentType) {

        String name = ObjectTypes.Outputs.TestCase.name();
        // The executed variant has a different field set, so it needs its own name to avoid a
        // duplicate-name clash with TestCase.
        if (isExecuted) {
            name = ObjectTypes.Outputs.TestRunLinkedTestCase.name();
        }
        GraphQLObjectType.Builder type = GraphQLObjectType.newObject()
                .name(name)
                .description("Test Case type");
        type.field(StaticObjectTypes.getIdFieldDefinition());
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("key")
                .description("Test Case key")
                .type(GraphQLNonNull.nonNull(GraphQLString)));
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("name")
                .description("Test Case name")
                .type(GraphQLNonNull.nonNull(GraphQLString)));
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("description")
                .description("description field")
                .type(GraphQLString));
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("externalId")
                .description("External test case ID")
                .type(GraphQLString));
        // The categories are resolved by a fetcher from the category operation rather than read
        // from the parent object.
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("categories")
                .description("Test Case categories")
                .type(GraphQLList.list(optionType))
                .dataFetcher(testCaseCategoryOperation.getByTestCaseSource()));
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("isCommitted")
                .description("if test case is committed ")
                .type(GraphQLBoolean));
        // Only executed test cases get status and assignee. Both fields are nullable and have no
        // description.
        if (isExecuted) {
            type.field(GraphQLFieldDefinition.newFieldDefinition()
                    .name("testCaseStatus")
                    .type(optionType).dataFetcher(testCaseOperation.getTestCaseStatus()));
            type.field(GraphQLFieldDefinition.newFieldDefinition()
                    .name("assignee")
                    .type(userType).dataFetcher(testCaseOperation.getAssigneeBySource()));
        }
        // The flag is forwarded, so the step fetcher can return step data for an executed test
        // case, which differs from the plain variant.
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("testSteps")
                .description("testSteps")
                .type(GraphQLList.list(testStepType))
                .dataFetcher(testStepOperation.getBySource(isExecuted)));
        // The list elements use the customFieldType passed in, and their data comes from the
        // custom field data operation.
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("customFields")
                .description("Custom fields")

                .type(GraphQLList.list(customFieldType))
        .dataFetcher(customFieldDataOperation.getByTestCaseSource()));

        // Attachments are fetched through the attachment operation for the parent test case.
        type.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("attachments")
                .description("Test Case attachments")
                .type(GraphQLList.list(attachmentType))
                .dataFetcher(attachmentOperation.getByTestCase()));

        type.field(StaticObjectTypes.getCreatedAtDefinition());
        type.field(StaticObjectTypes.getUpdatedAtDefinition());

        return type.build();
    }


    /**
     * Has no id, key or isCommitted, so clients cannot set them through this input. All fields are
     * nullable, so a client may send only the ones it changes.
     */
    public GraphQLInputObjectType getInputType(GraphQLInputObjectType multiSelectType) {
        GraphQLInputObjectType.Builder type = GraphQLInputObjectType.newInputObject()
                .name(ObjectTypes.Inputs.TestCaseInput.name())
                .description("Test case input type");


        type.field(GraphQLInputObjectField.newInputObjectField()
                .name("name")
                .description("Name of test case")
                .type(CustomScalars.GraphQLStringMin0Max255Scalar));
        type.field(GraphQLInputObjectField.newInputObjectField()
                .name("description")
                .description("Description of test case")
                .type(GraphQLString));
        type.field(GraphQLInputObjectField.newInputObjectField()
                .name("externalId")
                .description("External ID of test case")
                .type(GraphQLString));
        // Uses the shared multi-select input, so categories change by difference rather than by
        // replacement. For example, {add: [5], remove: [2]} adds 5 and removes 2 and leaves the
        // other categories unchanged.
        type.field(GraphQLInputObjectField.newInputObjectField()
                .name("categoryMap")
                .description("Categories add/remove map")
                .type(multiSelectType));


        return type.build();
    }
}
