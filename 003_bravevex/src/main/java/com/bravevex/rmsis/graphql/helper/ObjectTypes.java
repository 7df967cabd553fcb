/*
 * Three nested enums list GraphQL type names, split into enum types, input object types and output
 * object types, with no behaviour of their own.
 */
package com.bravevex.rmsis.graphql.helper;

public class ObjectTypes {

    public enum Enums {
        CustomFieldTypeEnum,
        TestCaseViewEnum,
        BaselineStatusEnum,
        RelationshipEnum,
        AttachEntityEnum
    }

    public enum Inputs {
        Pagination,
        ReleaseInput,
        TestCaseInput,
        TestRunInput,
        TestStepInput,
        PlannedRequirementInput,
        UnplannedRequirementInput,
        CustomFieldFilterInput,
        MultiSelectInput,
        NameDescriptionInput
    }

    public enum Outputs {
        Option,
        Project,
        User,
        Artifact,
        Baseline,
        Filter,
        NameDescriptionEntity,
        Release,
        RelationType,
        CustomFieldData,
        CustomField,
        TestCase,
        TestRunLinkedTestCase,
        TestRun,
        TestStep,
        TestRunLinkedTestStep,
        PlannedRequirement,
        UnplannedRequirement,
        Attachment,
        Document
    }

}
