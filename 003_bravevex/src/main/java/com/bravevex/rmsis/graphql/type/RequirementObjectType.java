/*
 * Builds the GraphQL output and input types for requirements in two variants, planned and
 * unplanned. One flag chooses both the type name and which fields are added. Shared object types
 * such as options, users, baselines and attachments are passed in by the caller rather than built
 * here. The injected operations supply data fetchers for the list-valued and related fields.
 * Fields without a fetcher are left to graphql-java's default fetching from the requirement
 * object.
 */
package com.bravevex.rmsis.graphql.type;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.AttachmentOperation;
import com.bravevex.rmsis.graphql.operation.BaselineOperation;
import com.bravevex.rmsis.graphql.operation.CustomFieldDataOperation;
import com.bravevex.rmsis.graphql.operation.ExternalSourceOperation;
import com.bravevex.rmsis.graphql.operation.RequirementCategoryOperation;
import com.bravevex.rmsis.graphql.operation.UserOperation;

import graphql.Scalars;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequirementObjectType {
	
	@Autowired RequirementCategoryOperation categoryOperation;
	@Autowired UserOperation userOperation;
	@Autowired ExternalSourceOperation externalSourceOperation;
	@Autowired BaselineOperation baselineOperation;
	@Autowired AttachmentOperation attachmentOperation;
	@Autowired CustomFieldDataOperation customFieldDataOperation;
	
	/**
	 * Returns a new type on each call. Every object type the fields reference must be built by the
	 * caller before this is called.
	 */
	public GraphQLObjectType getOutputType(boolean isPlanned, GraphQLObjectType optionType, GraphQLObjectType userType,GraphQLObjectType nameDescriptionType, GraphQLObjectType customFieldType,GraphQLObjectType baselineType,GraphQLObjectType attachmentType) {
		// The name starts as PlannedRequirement and switches to UnplannedRequirement only when
		// isPlanned is false.
		String name = ObjectTypes.Outputs.PlannedRequirement.name();
		if(!isPlanned) {
			name = ObjectTypes.Outputs.UnplannedRequirement.name();
		}
		GraphQLObjectType.Builder type  = GraphQLObjectType.newObject()
		.name(name)
		.description("Requirement type");
		
		// The id, createdAt and updatedAt definitions come from StaticObjectTypes rather than
		// being defined here.
		type.field(StaticObjectTypes.getIdFieldDefinition());

		type.field(GraphQLFieldDefinition.newFieldDefinition()
						.name("key")
						.description("Requirement key")
						.type(GraphQLNonNull.nonNull(Scalars.GraphQLString)));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
						.name("summary")
						.description("Requirement summary field")
						.type(GraphQLNonNull.nonNull(Scalars.GraphQLString)));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
						.name("description")
						.description("Requirement description field")
						.type(Scalars.GraphQLString));
		// Categories are resolved for each requirement by the category operation and returned as a
		// list of option objects.
		type.field(GraphQLFieldDefinition.newFieldDefinition() 
				.name("categories")
				.description("Requirement categories")
				.type(GraphQLList.list(optionType))
				.dataFetcher(categoryOperation.getRequirementBySource())); 
		
		
		// fields only present on planned requirements
		if(isPlanned) {
			// Baselines are fetched through the baseline operation. The other planned-only fields
			// have no fetcher and are read from the requirement object itself.
			type.field(GraphQLFieldDefinition.newFieldDefinition() 
				.name("baselines")
				.description("Requirement categories")
				.type(GraphQLList.list(baselineType)).dataFetcher(baselineOperation.getByRequirement())); 
			
			type.field(GraphQLFieldDefinition.newFieldDefinition()
					 .name("externalId")
					 .description("External requirement ID")
					 .type(Scalars.GraphQLString)); 
			type.field(GraphQLFieldDefinition.newFieldDefinition()
					.name("actualEffort")
					.type(Scalars.GraphQLBigDecimal));
		
			// The assignee is nullable, unlike the reporter, so a planned requirement with no
			// assignee returns null here.
			type.field(GraphQLFieldDefinition.newFieldDefinition()
					.name("assignee")
					.description("Requirement assignee")
					.type(userType));
			type.field(GraphQLFieldDefinition.newFieldDefinition()
					.name("parentId")
					.description("Requirement parent ID")
					.type(Scalars.GraphQLLong));
			type.field(GraphQLFieldDefinition.newFieldDefinition()
					.name("isCommitted")
					.description("Requirement is committed ")
					.type(Scalars.GraphQLBoolean));
			type.field(GraphQLFieldDefinition.newFieldDefinition()
					.name("isParent")
					.description("if requirement is a parent requirement")
					.type(Scalars.GraphQLBoolean));
		}
		// These five classification fields return option objects, while the input type takes each
		// of them as a plain Long id.
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("priority")
				.type(optionType));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("criticality")				
				.type(optionType));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("feasibility")
				.type(optionType));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("technicalRisk")
				.type(optionType));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("requirementStatus")
				.type(optionType));
		
		
		
		// The reporter is declared non-null in both variants, so a null reporter on the source
		// object becomes a GraphQL error rather than a null field.
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("reporter")
				.type(GraphQLNonNull.nonNull(userType)));
		// Watchers and internal sources use the same user operation and differ only in the source
		// string passed in, WATCHER or REQUIREMENT_USER_SOURCE.
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("watchers")
				.type(GraphQLList.list(userType))
				.dataFetcher(userOperation.getByRequirementSource("WATCHER")));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("internalSources")
				.type(GraphQLList.list(userType))
				.dataFetcher(userOperation.getByRequirementSource("REQUIREMENT_USER_SOURCE")));
		// External sources are returned as name-description objects from their own operation, not
		// as users.
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("externalSources")
				.type(GraphQLList.list(nameDescriptionType))
				.dataFetcher(externalSourceOperation.getByRequirementSource()));
		// Custom field values are fetched for each requirement and returned in whatever shape the
		// caller's customFieldType defines.
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("customFields")
				.description("Custom fields")
				.type(GraphQLList.list(customFieldType))
				.dataFetcher(customFieldDataOperation.getByRequirementSource()));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("size")
				.type(Scalars.GraphQLBigDecimal));
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("effort")
				.type(Scalars.GraphQLBigDecimal));
		// Attachments are fetched through the attachment operation and typed with the attachment
		// type the caller supplies.
		type.field(GraphQLFieldDefinition.newFieldDefinition()
				.name("attachments")
				.description("Requirement categories")
				.type(GraphQLList.list(attachmentType))
				.dataFetcher(attachmentOperation.getByRequirement()));
		
		type.field(StaticObjectTypes.getCreatedAtDefinition());
		type.field(StaticObjectTypes.getUpdatedAtDefinition());
		return type.build();
	}

	/**
	 * Builds the matching input type under PlannedRequirementInput or UnplannedRequirementInput.
	 * Every field is nullable, so a caller may send any subset of them. Key, externalId, parentId,
	 * isCommitted, isParent and the reporter appear only on the output type.
	 */
	public GraphQLInputObjectType getInputType(boolean isPlanned, GraphQLInputObjectType multiSelectType) {
		String name = ObjectTypes.Inputs.PlannedRequirementInput.name();
		if(!isPlanned) {
			name = ObjectTypes.Inputs.UnplannedRequirementInput.name();
		}
		GraphQLInputObjectType.Builder type  = GraphQLInputObjectType.newInputObject()
		.name(name)
		.description("Requirement input type");
		
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("summary")
						.description("Summary of requirement")
						.type(Scalars.GraphQLString));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("description")
						.description("Description of requirement")
						.type(Scalars.GraphQLString));
		// The multi-valued fields, namely categories, watchers, internal sources and external
		// sources, all take the one multiSelectType passed in rather than a plain list, matching
		// their add/remove map descriptions.
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("categoryMap")
						.description("Categories add/remove map")
						.type(multiSelectType));
		// Only actualEffort and assignee are planned-only on input. The assignee is sent as a user
		// id, while the output returns a user object.
		if(isPlanned) {
			type.field(GraphQLInputObjectField.newInputObjectField()
							.name("actualEffort")
							.description("Requirement actual effort")
							.type(Scalars.GraphQLBigDecimal));
			type.field(GraphQLInputObjectField.newInputObjectField()
							.name("assignee")
							.description("Requirement assignee ID")
							.type(Scalars.GraphQLLong));
		}
		// Each classification field takes the id of the chosen option, which the output then
		// returns as an option object.
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("priority")
						.description("Requirement priority ID")
						.type(Scalars.GraphQLLong));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("criticality")
						.description("Requirement criticality ID")
						.type(Scalars.GraphQLLong));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("feasibility")
						.description("Requirement feasibility ID")
						.type(Scalars.GraphQLLong));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("technicalRisk")
						.description("Requirement technical risk ID")
						.type(Scalars.GraphQLLong));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("requirementStatus")
						.description("Requirement status ID")
						.type(Scalars.GraphQLLong));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("watcherMap")
						.description("Watchers add/remove map")
						.type(multiSelectType));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("internalSourceMap")
						.description("Internal source add/remove map")
						.type(multiSelectType));
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("externalSourceMap")
						.description("External sources add/remove map")
						.type(multiSelectType));
		// Size and effort use BigDecimal on both input and output, so values can carry fractions.
		type.field(GraphQLInputObjectField.newInputObjectField()
						.name("size")
						.description("Requirement size")
						.type(Scalars.GraphQLBigDecimal));
		type.field(GraphQLInputObjectField.newInputObjectField()
				.name("effort")
				.description("Requirement effort")
				.type(Scalars.GraphQLBigDecimal));
		return type.build();
	}
	
}
