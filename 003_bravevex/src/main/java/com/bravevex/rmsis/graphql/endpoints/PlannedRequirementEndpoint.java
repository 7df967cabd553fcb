/*
 * Adds planned requirement queries and mutations to the two shared root builders. query registers
 * a lookup by named filter, a lookup by ID and a wide multi-criteria search, while mutation
 * registers create, delete and update. Each method fetches the output, input and enum types it
 * needs from TypeRegistry, so both need those types registered first but do not depend on each
 * other. All fetchers come from RequirementOperation and are created once while the schema is
 * built. The filter lookup returns only IDs, whereas get, search, create and update return
 * requirement objects.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.RequirementOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLNonNull.nonNull;

/**
 * Implements both endpoint interfaces, so query and mutation must each be called with their own
 * builder for all six fields to appear.
 */
public class PlannedRequirementEndpoint implements QueryEndpoint, MutationEndpoint {

    /**
     * Supplies the PlannedRequirement output, the PlannedRequirementInput and
     * CustomFieldFilterInput inputs, and the BaselineStatusEnum enum.
     */
    @Autowired
    private TypeRegistry typeRegistry;

    /**
     * Shared by all six fields. Its factory methods run once per query or mutation call.
     */
    @Autowired
    private RequirementOperation requirementOperation;

    @Override
    public void query(GraphQLObjectType.Builder query) {
        // Reused as the result of getRequirementById and as the element type of the search
        // results.
        GraphQLObjectType requirementType = typeRegistry.getOutputType(ObjectTypes.Outputs.PlannedRequirement);
        // Element type of the customFields search argument; only the search field uses it.
        GraphQLInputObjectType customFieldFilterInput = typeRegistry.getInputType(ObjectTypes.Inputs.CustomFieldFilterInput);
        // Limits baselineStatuses to the enum's declared values, so an unknown status is rejected
        // during validation, before the fetcher runs.
        GraphQLEnumType baselineStatusTypes = typeRegistry.getEnumType(ObjectTypes.Enums.BaselineStatusEnum);

        // Returns a list of Long IDs rather than requirement objects, so loading details takes
        // another field such as getRequirementById or the ids argument of the search. Both
        // projectId and filterId are non-null, so a request missing either fails validation.
        query.field(newFieldDefinition()
                .name("getPlannedRequirementsByFilter")
                .description("List of planned requirement IDs by named filter")
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .type(nonNull(GraphQLLong))
                        .description("Project ID"))
                .argument(GraphQLArgument.newArgument()
                        .name("filterId")
                        .type(nonNull(GraphQLLong))
                        .description("Named filter ID"))
                .dataFetcher(requirementOperation.getPlannedList())
                .type(GraphQLList.list(GraphQLLong))
        );
        // Has no planned prefix and no project argument: the ID alone selects the requirement, and
        // the result is typed as PlannedRequirement.
        query.field(newFieldDefinition()
                .name("getRequirementById")
                .description("Get requirement by ID")
                .argument(GraphQLArgument.newArgument()
                        .name("id")
                        .type(GraphQLNonNull.nonNull(GraphQLLong))
                        .description("Requirement Id"))
                .dataFetcher(requirementOperation.getByID())
                .type(requirementType)
        );
        // Only projectId is required. Every other argument is nullable, and list elements are not
        // wrapped in non-null, so they may hold nulls. For example, projectId 5 with priorities
        // [1, 2] and nothing else passes validation, and all other criteria reach the fetcher as
        // absent. baseline is a single nullable Long, not a list. The fetcher comes from
        // getByArguments(true), the same flag value that create and update receive below.
        query.field(newFieldDefinition()
                .name("searchPlannedRequirements")
                .description("Search planned requirements")
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .type(nonNull(GraphQLLong))
                        .description("Project ID"))
                .argument(GraphQLArgument.newArgument()
                        .name("search")
                        .type(GraphQLString)
                        .description("Search string"))
                .argument(GraphQLArgument.newArgument()
                        .name("categories")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Category IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("priorities")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Priority IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("criticalities")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Criticality IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("feasibilities")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Feasibility IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("technicalRisks")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Technical Risk IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("requirementStatuses")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Requirement Status IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("baselineStatuses")
                        .type(GraphQLList.list(baselineStatusTypes))
                        .description("Requirement baseline statuses"))
                .argument(GraphQLArgument.newArgument()
                        .name("releases")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Release IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("watchers")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("User watcher IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("reporters")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("User reporter IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("assignees")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("User assignee IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("externalSources")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Requirement external source IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("internalSources")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Requirement internal source IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("baseline")
                        .type(GraphQLLong)
                        .description("Requirement baseline ID, send -1 for all version, and null for latest version"))
                .argument(GraphQLArgument.newArgument()
                        .name("ids")
                        .type(GraphQLList.list(GraphQLLong))
                        .description("Requirement IDs"))
                .argument(GraphQLArgument.newArgument()
                        .name("customFields")
                        .type(GraphQLList.list(customFieldFilterInput))
                        .description("List of custom field filter, by id and value map"))
                .dataFetcher(requirementOperation.getByArguments(true))
                .type(GraphQLList.list(requirementType))
        );
    }

    /**
     * Looks up its own copy of the output type instead of reusing the one from query, so it works
     * whether or not query has been called.
     */
    @Override
    public void mutation(GraphQLObjectType.Builder mutation) {
        // Return type of both create and update, so each answers with a requirement object.
        GraphQLObjectType requirementType = typeRegistry.getOutputType(ObjectTypes.Outputs.PlannedRequirement);
        // Used only by updatePlannedRequirement; create takes flat summary and description
        // arguments instead of this input object.
        GraphQLInputObjectType requirementInputType = typeRegistry.getInputType(ObjectTypes.Inputs.PlannedRequirementInput);

        // summary is non-null and description nullable, so a requirement can be created with a
        // project ID and a summary alone.
        mutation.field(newFieldDefinition()
                .name("createPlannedRequirement")
                .description("Create planned requirement")
                .argument(GraphQLArgument.newArgument()
                        .name("projectId")
                        .type(nonNull(GraphQLLong))
                        .description("Project ID"))
                .argument(GraphQLArgument.newArgument()
                        .name("summary")
                        .type(nonNull(GraphQLString))
                        .description("Requirement summary"))
                .argument(GraphQLArgument.newArgument()
                        .name("description")
                        .type(GraphQLString)
                        .description("Requirement description"))
                .dataFetcher(requirementOperation.create(true))
                .type(requirementType)
        );
        // Takes only an ID and returns a Boolean. Like getRequirementById, it has no planned
        // prefix.
        mutation.field(newFieldDefinition()
                .name("deleteRequirement")
                .description("Delete requirement")
                .argument(GraphQLArgument.newArgument()
                        .name("id")
                        .type(nonNull(GraphQLLong))
                        .description("Requirement ID"))
                .dataFetcher(requirementOperation.delete())
                .type(GraphQLBoolean)
        );
        // Both id and the whole requirement input object are non-null, so an update must send the
        // input object even to change one field. Which of its fields are required is set by
        // PlannedRequirementInput.
        mutation.field(newFieldDefinition()
                .name("updatePlannedRequirement")
                .description("Update planned requirement")
                .argument(GraphQLArgument.newArgument()
                        .name("id")
                        .type(nonNull(GraphQLLong))
                        .description("Requirement ID"))
                .argument(GraphQLArgument.newArgument()
                        .name("requirement")
                        .type(nonNull(requirementInputType))
                        .description("Requirement Object"))
                .dataFetcher(requirementOperation.update(true))
                .type(requirementType)
        );
    }
}
