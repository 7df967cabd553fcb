/*
 * Builds the shared GraphQL schema pieces with the graphql-java builders: output object types,
 * input object types for arguments, and enum types, each named by an ObjectTypes constant or a
 * literal. Each public method builds and returns a new instance on every call and keeps no state,
 * so a caller that needs one type in several places should build it once and pass it on, because
 * GraphQL requires type names to be unique within a schema. For that reason getReleaseType,
 * getRelationshipType, getCustomFieldDataType and getCustomFieldType take already-built option or
 * enum types as parameters. The id, externalId, createdAt and updatedAt fields that recur across
 * types come from the field-definition builders defined here.
 */
package com.bravevex.rmsis.graphql.type;

import com.bravevex.rmsis.graphql.helper.CustomScalars;
import com.bravevex.rmsis.graphql.helper.ObjectTypes;

import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLInt;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLNonNull.nonNull;

/**
 * Holds only static factory methods and no fields, so it needs no instance and its methods can be
 * called in any order.
 */
public class StaticObjectTypes {

    /**
     * Returns a generic id plus non-null name pair. It is used for values picked from a list:
     * getReleaseType uses it for releaseStatus, and getCustomFieldType uses it as the element type
     * of options. Both take it as a parameter, so one instance can be shared between them.
     */
    public static GraphQLObjectType getOptionFieldType() {

        // The id field comes from the shared builder, so it has the same non-null Long type as
        // every other entity id here.
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.Option.name())
                .description("Field containing id and name")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of field")
                        .type(nonNull(GraphQLString))
                )
                .build();

    }

    /**
     * Describes a project linked from outside; the id, externalId and name fields are all
     * non-null, so a resolver that leaves any of them null makes the field error for that object.
     */
    public static GraphQLObjectType getProjectType() {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.Project.name())
                .description("External Project")
                .field(getIdFieldDefinition())
                .field(getExternalIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of external project")
                        .type(nonNull(GraphQLString)))

                .build();
    }

    /**
     * Has the same shape as the project type (non-null id, externalId and name) but a different
     * type name, so the two stay distinct in the schema.
     */
    public static GraphQLObjectType getUserType() {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.User.name())
                .description("External User")
                .field(getIdFieldDefinition())
                .field(getExternalIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of external user")
                        .type(nonNull(GraphQLString)))

                .build();
    }


    /**
     * Differs from the project and user types only in exposing summary instead of name; summary is
     * also non-null.
     */
    public static GraphQLObjectType getArtifactType() {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.Artifact.name())
                .description("Jira Issues")
                .field(getIdFieldDefinition())
                .field(getExternalIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("summary")
                        .description("Jira issue summary")
                        .type(nonNull(GraphQLString)))

                .build();
    }

    /**
     * Returns an unbuilt builder rather than a built definition. The object builder's field method
     * accepts a builder and builds it, so each type gets its own definition of externalId.
     */
    private static GraphQLFieldDefinition.Builder getExternalIdFieldDefinition() {
        return GraphQLFieldDefinition.newFieldDefinition()
                .name("externalId")
                .description("Jira ID")
                .type(nonNull(GraphQLString));
    }

    /**
     * Public so that other type classes, such as the test case type, can reuse it. The id is a
     * non-null 64-bit GraphQLLong, so ids larger than the Int range still serialize.
     */
    public static GraphQLFieldDefinition.Builder getIdFieldDefinition() {
        return GraphQLFieldDefinition.newFieldDefinition()
                .name("id")
                .description("RMsis internal id")
                .type(nonNull(GraphQLLong));
    }

    /**
     * Nullable and typed as a plain String, so the schema places no rule on the date format;
     * whatever text the resolver returns is sent as is.
     */
    public static GraphQLFieldDefinition.Builder getCreatedAtDefinition() {
        return GraphQLFieldDefinition.newFieldDefinition()
                .name("createdAt")
                .description("Entity created date")
                .type(GraphQLString);
    }

    /**
     * Has the same shape as createdAt: a nullable String whose format is set by the resolver, not
     * by the schema.
     */
    public static GraphQLFieldDefinition.Builder getUpdatedAtDefinition() {
        return GraphQLFieldDefinition.newFieldDefinition()
                .name("updatedAt")
                .description("Entity updated date")
                .type(GraphQLString);
    }



    /**
     * Exposes only id and a non-null name; the filter criteria themselves are not part of this
     * type.
     */
    public static GraphQLObjectType getFilterType() {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.Filter.name())
                .description("Named filter container")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of filter")
                        .type(nonNull(GraphQLString)))

                .build();
    }


    /**
     * Both fields are required Ints, so a client must always send both. The zero-based start and
     * the maximum of 50 appear only in the descriptions; the schema accepts any Int, including
     * negative values or a pageSize of 500.
     */
    public static GraphQLInputObjectType getPaginationInputType() {
        return GraphQLInputObjectType.newInputObject()
                .name(ObjectTypes.Inputs.Pagination.name())
                .description("Pagination type for list data types")
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("startIndex")
                        .description("Starting index of page data, starts at 0")
                        .type(nonNull(GraphQLInt)))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("pageSize")
                        .description("Size of page data, max limit 50")
                        .type(nonNull(GraphQLInt)))
                .build();
    }



    /**
     * Has a non-null name and a nullable description, so an entity with no description returns
     * null instead of failing.
     */
    public static GraphQLObjectType getNameDescriptionType() {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.NameDescriptionEntity.name())
                .description("Entities with name and description entities")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of value")
                        .type(nonNull(GraphQLString)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("description")
                        .description("Description of value")
                        .type(GraphQLString))

                .build();
    }


    /**
     * Only id and name are non-null. The planned and actual dates are plain Strings, and
     * releaseStatus uses the option type passed in and may be null. Passing the option type in,
     * rather than calling getOptionFieldType, avoids building a second type with the Option name.
     */
    public static GraphQLObjectType getReleaseType(GraphQLObjectType optionType) {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.Release.name())
                .description("Release entity")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of release")
                        .type(nonNull(GraphQLString)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("description")
                        .description("Description of release")
                        .type(GraphQLString))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("plannedDate")
                        .description("Release planned date")
                        .type(GraphQLString))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("actualDate")
                        .description("Release actual date")
                        .type(GraphQLString))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("releaseStatus")
                        .description("Release status")
                        .type(optionType))
                .field(StaticObjectTypes.getCreatedAtDefinition())
                .field(StaticObjectTypes.getUpdatedAtDefinition())


                .build();
    }

    /**
     * Builds the EntityTypes enum locally on each call, so calling this method twice while
     * assembling one schema would define EntityTypes twice. Within one call, source and target
     * share the same enum instance. The relationship enum is passed in from getRelationshipEnum.
     */
    public static GraphQLObjectType getRelationshipType(GraphQLEnumType relationshipEnum) {
        // Each value's internal value is the same string as its name, so a resolver returns, for
        // example, "TEST_CASE" and the client sees TEST_CASE. A string not in this list cannot be
        // serialized.
        GraphQLEnumType entityTypes = GraphQLEnumType.newEnum()
                .name("EntityTypes")
                .value("PROJECT", "PROJECT")
                .value("REQUIREMENT", "REQUIREMENT")
                .value("ARTIFACT", "ARTIFACT")
                .value("TEST_CASE", "TEST_CASE")
                .value("TEST_RUN", "TEST_RUN")
                .value("RELEASE", "RELEASE")
                .value("BASELINE", "BASELINE")
                .build();

        // All four fields are non-null, so a relation missing a source or target fails that
        // object.
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.RelationType.name())
                .description("Relation types in system")
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of relationship")
                        .type(nonNull(relationshipEnum)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("description")
                        .description("Relationship description")
                        .type(nonNull(GraphQLString)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("source")
                        .description("Name of source entity")
                        .type(nonNull(entityTypes)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("target")
                        .description("Name of target entity")
                        .type(nonNull(entityTypes)))

                .build();
    }

    /**
     * Describes a custom field together with its value on one entity. The type field uses the enum
     * passed in, which is expected to be getCustomFieldTypesEnum. The value is nullable and typed
     * with the object scalar from CustomScalars rather than a fixed GraphQL type.
     */
    public static GraphQLObjectType getCustomFieldDataType(GraphQLEnumType type) {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.CustomFieldData.name())
                .description("Custom field with data related to entity")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of custom field")
                        .type(nonNull(GraphQLString)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("unit")
                        .description("Unit of custom field data")
                        .type(GraphQLString))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("type")
                        .description("Type of custom field")
                        .type(nonNull(type)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("value")
                        .description("value of custom field")
                        .type(CustomScalars.GraphQLObjectScalar))
                .build();
    }

    /**
     * Each value maps to the string of the same name. The DATE description tells clients its text
     * form follows the pattern dd MMM yyyy, which differs from the yyyy-MM-dd form stated for
     * release input dates.
     */
    public static GraphQLEnumType getCustomFieldTypesEnum() {
        return GraphQLEnumType.newEnum()
                .name(ObjectTypes.Enums.CustomFieldTypeEnum.name())
                .value("TEXT", "TEXT", "Text value")
                .value("INTEGER", "INTEGER", "Integer value")
                .value("DATE", "DATE", "Date value: dd MMM yyyy")
                .value("REAL", "REAL", "Real value")
                .value("RICH_TEXT", "RICH_TEXT", "Rich text value")
                .value("SINGLE_SELECT", "SINGLE_SELECT", "Single select list")
                .value("MULTI_SELECT", "MULTI_SELECT", "Multi select list")
                .value("HIERARCHICAL_MULTI_SELECT", "HIERARCHICAL_MULTI_SELECT", "Multi select hierarchical list").build();
    }


    /**
     * Holds the definition of a custom field rather than its value on an entity. The two booleans
     * are non-null, so a resolver must supply both. The options list and its elements are
     * nullable, so fields with no options can return null or an empty list.
     */
    public static GraphQLObjectType getCustomFieldType(GraphQLObjectType optionType, GraphQLEnumType type) {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.CustomField.name())
                .description("Custom field type")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of custom field")
                        .type(nonNull(GraphQLString)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("unit")
                        .description("Unit of custom field data")
                        .type(GraphQLString))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("type")
                        .description("Type of custom field")
                        .type(nonNull(type)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("isEditableAfterEntityCommit")
                        .description("If custom field editable after associated entity is committed")
                        .type(nonNull(GraphQLBoolean)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("isGlobal")
                        .description("If custom field is global and available in all projects")
                        .type(nonNull(GraphQLBoolean)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("options")
                        .description("Custom field options")
                        .type(GraphQLList.list(optionType)))
                .build();
    }


    /**
     * Every field is nullable, so a client may send any subset of them. The name is constrained by
     * the length-checking scalar from CustomScalars. releaseStatus takes a Long id instead of the
     * option object, because input types may only contain input types and scalars.
     */
    public static GraphQLInputObjectType getInputReleaseType() {
        return GraphQLInputObjectType.newInputObject()
                .name(ObjectTypes.Inputs.ReleaseInput.name())
                .description("Release Input entity")
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("name")
                        .description("Name of release")
                        .type(CustomScalars.GraphQLStringMin0Max255Scalar))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("description")
                        .description("Description of release")
                        .type(GraphQLString))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("plannedDate")
                        .description("Release planned date, in yyyy-MM-dd format")
                        .type(GraphQLString))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("actualDate")
                        .description("Release actual date, in yyyy-MM-dd format")
                        .type(GraphQLString))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("releaseStatus")
                        .description("Release status ID")
                        .type(GraphQLLong))

                .build();
    }

    /**
     * Differs from the name-description type by adding isCommitted, which is typed here as a
     * String.
     */
    public static GraphQLObjectType getBaselineType() {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.Baseline.name())
                .description("Baseline input")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("name")
                        .description("Name of value")
                        .type(nonNull(GraphQLString)))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("description")
                        .description("Description of value")
                        .type(GraphQLString))
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("isCommitted")
                        .description("Is Committed")
                        .type(GraphQLString))
                .build();
    }

    /**
     * Both fields are required, but the list elements are nullable and the list may be empty. For
     * example, {id: 12, values: [3, 7]} names custom field 12 and two values to filter on.
     */
    public static GraphQLInputObjectType getCustomFieldFilterInputType() {
        return GraphQLInputObjectType.newInputObject()
                .name(ObjectTypes.Inputs.CustomFieldFilterInput.name())
                .description("Custom field filter map {id: []}")
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("id")
                        .description("ID of custom field you want to apply filter on")
                        .type(nonNull(GraphQLLong)))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("values")
                        .description("Values, you want to filter in custom field")
                        .type(nonNull(GraphQLList.list(GraphQLLong))))
                .build();
    }

    /**
     * The internal values are Integers, so a resolver receiving this argument gets 0 for LATEST
     * and 1 for ALL, not the names.
     */
    public static GraphQLEnumType getTestCaseViewEnum() {
        return GraphQLEnumType.newEnum()
                .name(ObjectTypes.Enums.TestCaseViewEnum.name())
                .value("LATEST", 0, "Only latest version of test cases")
                .value("ALL", 1, "All version of test cases").build();
    }

    /**
     * The internal values are the non-contiguous Integers 0, 1, 4 and 5. A resolver must return
     * exactly one of these numbers for the enum to serialize; any other number, such as 2, fails.
     */
    public static GraphQLEnumType getBaselineStatusEnum() {
        return GraphQLEnumType.newEnum()
                .name(ObjectTypes.Enums.BaselineStatusEnum.name())
                .value("NOT_BASELINED", 0, "Not baselined")
                .value("BASELINED", 1, "Baselined")
                .value("MARKED_FOR_BASELINE", 4, "Marked for baseline")
                .value("MARKED_AND_MODIFIED", 5, "Marked and modified")
                .build();
    }


    /**
     * Both lists are optional, so a client can only add, only remove, or do both at once. For
     * example, {add: [4], remove: [2]} adds value 4 and removes value 2.
     */
    public static GraphQLInputObjectType getMultiSelectInputType() {
        return GraphQLInputObjectType.newInputObject()
                .name(ObjectTypes.Inputs.MultiSelectInput.name())
                .description("Multi Select input with add and remove lists")
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("add")
                        .description("Values to be added")
                        .type(GraphQLList.list(GraphQLLong)))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("remove")
                        .description("Values to be removed")
                        .type(GraphQLList.list(GraphQLLong)))
                .build();
    }

    /**
     * As in EntityTypes, each value's internal value equals its name. The names are formed as
     * source_target pairs built from the entity names used in getRelationshipType.
     */
    public static GraphQLEnumType getRelationshipEnum() {
        return GraphQLEnumType.newEnum()
                .name(ObjectTypes.Enums.RelationshipEnum.name())
                .value("PROJECT_REQUIREMENT", "PROJECT_REQUIREMENT")
                .value("PROJECT_TEST_CASE", "PROJECT_TEST_CASE")
                .value("PROJECT_TEST_RUN", "PROJECT_TEST_RUN")
                .value("PROJECT_ARTIFACT", "PROJECT_ARTIFACT")
                .value("PROJECT_RELEASE", "PROJECT_RELEASE")
                .value("PROJECT_BASELINE", "PROJECT_BASELINE")
                .value("RELEASE_REQUIREMENT", "RELEASE_REQUIREMENT")
                .value("RELEASE_TEST_RUN", "RELEASE_TEST_RUN")
                .value("BASELINE_REQUIREMENT", "BASELINE_REQUIREMENT")
                .value("REQUIREMENT_DEPENDENCY", "REQUIREMENT_DEPENDENCY")
                .value("REQUIREMENT_TEST_CASE", "REQUIREMENT_TEST_CASE")
                .value("REQUIREMENT_ARTIFACT", "REQUIREMENT_ARTIFACT")
                .value("TEST_CASE_DEPENDENCY", "TEST_CASE_DEPENDENCY")
                .value("TEST_CASE_ARTIFACT", "TEST_CASE_ARTIFACT")
                .value("TEST_RUN_TEST_CASE", "TEST_RUN_TEST_CASE")

                .build();
    }

    /**
     * Both fields are nullable; only name is length-limited, through the same scalar used by the
     * release input.
     */
    public static GraphQLInputObjectType getNameDescriptionInputType() {
        return GraphQLInputObjectType.newInputObject()
                .name(ObjectTypes.Inputs.NameDescriptionInput.name())
                .description("input entity with name and description field")
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("name")
                        .description("Name of entity")
                        .type(CustomScalars.GraphQLStringMin0Max255Scalar))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("description")
                        .description("Description of entity")
                        .type(GraphQLString))

                .build();
    }

    /**
     * Carries the content as one non-null String holding Base64 text, so binary data travels
     * inside the JSON response.
     */
    public static GraphQLObjectType getDocumentType() {
        return GraphQLObjectType.newObject()
                .name(ObjectTypes.Outputs.Document.name())
                .description("Document entity")
                .field(getIdFieldDefinition())
                .field(GraphQLFieldDefinition.newFieldDefinition()
                        .name("data")
                        .description("Base64 Encoded data")
                        .type(nonNull(GraphQLString)))


                .build();
    }

    /**
     * The value names are strings that match their labels, and TESTCASE and TESTSTEP have no
     * underscore, unlike TEST_CASE in the relationship enums.
     */
    public static GraphQLEnumType getEntityTypeEnum() {
        return GraphQLEnumType.newEnum()
                .name(ObjectTypes.Enums.AttachEntityEnum.name())
                .value("REQUIREMENT", "REQUIREMENT", "Requirement")
                .value("TESTCASE", "TESTCASE", "Test Case")
                .value("TESTSTEP", "TESTSTEP", "Test Step")
                .build();
    }
}
