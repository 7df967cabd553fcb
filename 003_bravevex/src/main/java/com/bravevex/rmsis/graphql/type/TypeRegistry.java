/*
 * Builds GraphQL output, enum and input types on demand and keeps each one, once built, in a
 * per-kind map. Each getter checks its map, builds a missing type in a switch from either a static
 * factory or an injected builder, and stores it. Later calls for the same kind then return the
 * same instance. Composite types get their parts through these same getters, so the parts are
 * built and cached before the type that uses them.
 */
package com.bravevex.rmsis.graphql.type;

import com.bravevex.rmsis.graphql.helper.ObjectTypes.Enums;
import com.bravevex.rmsis.graphql.helper.ObjectTypes.Inputs;
import com.bravevex.rmsis.graphql.helper.ObjectTypes.Outputs;

import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLObjectType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class TypeRegistry {
	/**
	 * An entry is stored only when the switch produced a non-null type, so a kind with no matching
	 * case is never cached and its getter returns null.
	 */
	private final Map<Outputs, GraphQLObjectType> outputRegistry = new HashMap<>();
	private final Map<Enums, GraphQLEnumType> enumRegistry = new HashMap<>();
	private final Map<Inputs, GraphQLInputObjectType> inputRegistry = new HashMap<>();

	/**
	 * Injected builders used by the composite kinds; the TestCase, TestRun, TestStep, requirement
	 * and Attachment branches call through these fields and so need injection to have happened.
	 */
	@Autowired TestCaseObjectType testCaseObjectType;
	@Autowired TestRunObjectType testRunObjectType;
	@Autowired TestStepObjectType testStepObjectType;
	@Autowired RequirementObjectType requirementObjectType;
	@Autowired AttachmentObjectType attachmentObjectType;
	
	public GraphQLObjectType getOutputType(Outputs type) {
		// The store happens only after the whole switch, including any recursive dependency calls,
		// so dependencies land in the map first; the dependency graph must have no cycle, because
		// a kind is not in the map while it is still being built.
		if (!outputRegistry.containsKey(type)) {
			GraphQLObjectType objectType = null;
			
			switch (type) {
				case Option:
					objectType = StaticObjectTypes.getOptionFieldType();
					break;
				case Project:
					objectType = StaticObjectTypes.getProjectType();
					break;
				case User:
					objectType = StaticObjectTypes.getUserType();
					break;
				case Artifact:
					objectType = StaticObjectTypes.getArtifactType();
					break;
				case Baseline:
					objectType = StaticObjectTypes.getBaselineType();
					break;
				case Filter:
					objectType = StaticObjectTypes.getFilterType();
					break;
				case NameDescriptionEntity:
					objectType = StaticObjectTypes.getNameDescriptionType();
					break;
				case Release:
					// Release and CustomField both ask for Option, so after the first build they
					// share one cached Option instance.
					objectType = StaticObjectTypes.getReleaseType(getOutputType(Outputs.Option));
					break;
				case RelationType:
					objectType = StaticObjectTypes.getRelationshipType(getEnumType(Enums.RelationshipEnum));
					break;
				case CustomFieldData:
					objectType = StaticObjectTypes.getCustomFieldDataType(getEnumType(Enums.CustomFieldTypeEnum));
					break;
				case CustomField:
					objectType = StaticObjectTypes.getCustomFieldType(getOutputType(Outputs.Option), getEnumType(Enums.CustomFieldTypeEnum));
					break;
				case TestCase:
					// TestCase passes false with TestStep, while the linked variant below passes
					// true with TestRunLinkedTestStep; the other four dependencies are the same.
					objectType = testCaseObjectType.getOutputType(
						false, 
						getOutputType(Outputs.Option),
						getOutputType(Outputs.TestStep), 
						getOutputType(Outputs.User), 
						getOutputType(Outputs.CustomFieldData), 
						getOutputType(Outputs.Attachment)
					);
					break;
				case TestRunLinkedTestCase:
					objectType = testCaseObjectType.getOutputType(
						true, 
						getOutputType(Outputs.Option),
						getOutputType(Outputs.TestRunLinkedTestStep), 
						getOutputType(Outputs.User), 
						getOutputType(Outputs.CustomFieldData), 
						getOutputType(Outputs.Attachment)
					);
					break;
				case TestRun:
					// TestRun needs only Release, which in turn pulls in Option.
					objectType = testRunObjectType.getOutputType(
						getOutputType(Outputs.Release)
					);
					break;
				case TestStep:
					objectType = testStepObjectType.getOutputType(
						false, 
						getOutputType(Outputs.Option),
						getOutputType(Outputs.CustomFieldData), 
						getOutputType(Outputs.Attachment)
					);
					break;
				case TestRunLinkedTestStep:
					objectType = testStepObjectType.getOutputType(
						true, 
						getOutputType(Outputs.Option),
						getOutputType(Outputs.CustomFieldData), 
						getOutputType(Outputs.Attachment)
					);
					break;
				case PlannedRequirement:
					// Planned and unplanned requirements differ only in the leading flag, true
					// here and false below, and share all six dependency types.
					objectType = requirementObjectType.getOutputType(
						true, 
						getOutputType(Outputs.Option),
						getOutputType(Outputs.User), 
						getOutputType(Outputs.NameDescriptionEntity), 
						getOutputType(Outputs.CustomFieldData), 
						getOutputType(Outputs.Baseline),
						getOutputType(Outputs.Attachment)
					);
					break;
				case UnplannedRequirement:
					objectType = requirementObjectType.getOutputType(
						false, 
						getOutputType(Outputs.Option),
						getOutputType(Outputs.User), 
						getOutputType(Outputs.NameDescriptionEntity), 
						getOutputType(Outputs.CustomFieldData), 
						getOutputType(Outputs.Baseline),
						getOutputType(Outputs.Attachment)
					);
					break;
				case Attachment:
					// Attachment wraps Document, so building TestCase, for example, runs TestCase,
					// then Attachment, then Document, and Document is cached first.
					objectType = attachmentObjectType.getOutputType(
						getOutputType(Outputs.Document)
					);
					break;
				case Document:
					objectType = StaticObjectTypes.getDocumentType();
					break;
			}
		
			// A null here means the type matched no case; nothing is stored and the lookup below
			// returns null.
			if (objectType != null) outputRegistry.put(type, objectType);
		}
		return outputRegistry.get(type);
	}
	
	/**
	 * Enum types have no dependencies, and each comes from a static factory, so a lookup never
	 * recurses.
	 */
	public GraphQLEnumType getEnumType(Enums type) {
		if (!enumRegistry.containsKey(type)) {
			GraphQLEnumType enumType = null;
			
			switch (type) {
				case CustomFieldTypeEnum:
					enumType = StaticObjectTypes.getCustomFieldTypesEnum();
					break;
				case TestCaseViewEnum:
					enumType = StaticObjectTypes.getTestCaseViewEnum();
					break;
				case BaselineStatusEnum:
					enumType = StaticObjectTypes.getBaselineStatusEnum();
					break;
				case RelationshipEnum:
					enumType = StaticObjectTypes.getRelationshipEnum();
					break;
				case AttachEntityEnum:
					enumType = StaticObjectTypes.getEntityTypeEnum();
					break;
			}
		
			if (enumType != null) enumRegistry.put(type, enumType);
		}
		// Returns the cached enum, or null for a kind not handled by the switch.
		return enumRegistry.get(type);
	}
	
	public GraphQLInputObjectType getInputType(Inputs type) {
		if (!inputRegistry.containsKey(type)) {
			GraphQLInputObjectType inputObjectType = null;
			
			switch (type) {
				case Pagination:
					inputObjectType = StaticObjectTypes.getPaginationInputType();
					break;
				case ReleaseInput:
					inputObjectType = StaticObjectTypes.getInputReleaseType();
					break;
				case TestCaseInput:
					// TestCaseInput and both requirement inputs get MultiSelectInput through this
					// getter, so all three use the one cached instance.
					inputObjectType = testCaseObjectType.getInputType(getInputType(Inputs.MultiSelectInput));
					break;
				case TestRunInput:
					inputObjectType = testRunObjectType.getInputType();
					break;
				case TestStepInput:
					inputObjectType = testStepObjectType.getInputType();
					break;
				case PlannedRequirementInput:
					inputObjectType = requirementObjectType.getInputType(
						true, 
						getInputType(Inputs.MultiSelectInput)
					);
					break;
				case UnplannedRequirementInput:
					inputObjectType = requirementObjectType.getInputType(
						false, 
						getInputType(Inputs.MultiSelectInput)
					);
					break;
				case CustomFieldFilterInput:
					inputObjectType = StaticObjectTypes.getCustomFieldFilterInputType();
					break;
				case MultiSelectInput:
					inputObjectType = StaticObjectTypes.getMultiSelectInputType();
					break;
				case NameDescriptionInput:
					inputObjectType = StaticObjectTypes.getNameDescriptionInputType();
					break;
			}
		
			if (inputObjectType != null) inputRegistry.put(type, inputObjectType);
		}
		// Returns the cached input type, or null when the kind has no case above.
		return inputRegistry.get(type);
	}
}
