/*
 * Defines custom-field reads and writes for three entity kinds (requirements, test cases and test
 * steps) as GraphQL query and mutation fields. The queries share one operation method,
 * parameterised by an entity-type string, and return lists of the custom field output type. The
 * mutations use a separate data operation bean with one fetcher per entity kind and return a
 * Boolean. Only query reads the type registry; mutation types its values with the shared object
 * scalar instead.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.CustomScalars;
import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.CustomFieldDataOperation;
import com.bravevex.rmsis.graphql.operation.CustomFieldOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

public class CustomFieldEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private CustomFieldOperation customFieldOperation;

    /**
     * Separate bean from customFieldOperation: it supplies the write fetchers, while
     * customFieldOperation supplies the list fetchers.
     */
    @Autowired
    private CustomFieldDataOperation customFieldDataOperation;

    @Override
    public void query(Builder query) {

        GraphQLObjectType customFieldType = typeRegistry.getOutputType(ObjectTypes.Outputs.CustomField);

        // The string passed to getListByEntityType picks which entity's custom fields the fetcher
        // lists. The three queries differ only in their name and this string, so supporting
        // another entity kind means adding another field with its own string.
        query.field(newFieldDefinition()
                        .name("getRequirementCustomFields")
                        .description("List requirement custom fields")
                        .argument(newArgument().name("projectId")
                                .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project ID"))
                        .dataFetcher(customFieldOperation.getListByEntityType("REQUIREMENT"))
                        .type(GraphQLList.list(customFieldType)));

        // Same pattern as the requirement query, with the TESTCASE key.
        query.field(newFieldDefinition()
                .name("getTestCaseCustomFields")
                .description("List requirement custom fields")
                .argument(newArgument().name("projectId")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project ID"))
                .dataFetcher(customFieldOperation.getListByEntityType("TESTCASE"))
                .type(GraphQLList.list(customFieldType)));

        // TESTSTEP key; projectId again scopes the list.
        query.field(newFieldDefinition()
                .name("getTestStepCustomFields")
                .description("List requirement custom fields")
                .argument(newArgument().name("projectId")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project ID"))
                .dataFetcher(customFieldOperation.getListByEntityType("TESTSTEP"))
                .type(GraphQLList.list(customFieldType)));
    }

    @Override
    public void mutation(Builder mutation) {

        // value uses the custom object scalar rather than a fixed scalar, so one argument
        // declaration serves custom fields of any value kind. id names the requirement and
        // customFieldId the field on it.
        mutation.field(newFieldDefinition()
                .name("updateRequirementCustomField")
                .description("Update values of requirement custom field")
                .argument(newArgument().name("id")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Requirement ID"))
                .argument(newArgument().name("customFieldId")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Custom field ID"))
                .argument(newArgument().name("value")
                        .type(GraphQLNonNull.nonNull(CustomScalars.GraphQLObjectScalar)).description("Custom field value"))
                .dataFetcher(customFieldDataOperation.updateByRequirement())
                .type(GraphQLBoolean));

        // Same argument shape as the requirement update, with id naming a test case. Writes use a
        // distinct fetcher per entity kind rather than a string key as the queries do.
        mutation.field(newFieldDefinition()
                .name("updateTestCaseCustomField")
                .description("Update values of test case custom field")
                .argument(newArgument().name("id")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test case ID"))
                .argument(newArgument().name("customFieldId")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Custom field ID"))
                .argument(newArgument().name("value")
                        .type(GraphQLNonNull.nonNull(CustomScalars.GraphQLObjectScalar)).description("Custom field value"))
                .dataFetcher(customFieldDataOperation.updateByTestCase())
                .type(GraphQLBoolean));

        // Test step variant; the Boolean result is whatever outcome the fetcher reports.
        mutation.field(newFieldDefinition()
                .name("updateTestStepCustomField")
                .description("Update values of test step custom field")
                .argument(newArgument().name("id")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test step ID"))
                .argument(newArgument().name("customFieldId")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Custom field ID"))
                .argument(newArgument().name("value")
                        .type(GraphQLNonNull.nonNull(CustomScalars.GraphQLObjectScalar)).description("Custom field value"))
                .dataFetcher(customFieldDataOperation.updateByTestStep())
                .type(GraphQLBoolean));
    }
}
