/*
 * Exposes unplanned requirements through both the query and the mutation builders. The class
 * implements both endpoint interfaces, so one bean supplies both halves. The queries offer a list
 * by saved filter and a multi-criteria search. The mutations create and update a requirement. All
 * four fields return the UnplannedRequirement output type, and every resolver comes from the
 * injected RequirementOperation, with search, create and update built with the flag set to false.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.RequirementOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.Scalars;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

public class UnplannedRequirementEndpoint implements QueryEndpoint, MutationEndpoint {
    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private RequirementOperation requirementOperation;

    @Override
    public void query(GraphQLObjectType.Builder query) {
        // These types are method locals, so mutation below performs its own registry lookups
        // rather than reusing these.
        GraphQLInputObjectType paginationInputType = this.typeRegistry.getInputType(ObjectTypes.Inputs.Pagination);
        GraphQLObjectType requirementType = this.typeRegistry.getOutputType(ObjectTypes.Outputs.UnplannedRequirement);
        GraphQLInputObjectType customFieldFilterInput = this.typeRegistry.getInputType(ObjectTypes.Inputs.CustomFieldFilterInput);

        // This field works like the test run filter query: projectId, filterId and Pagination are
        // all required. It returns a list of unplanned requirements instead of test cases.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("getUnplannedRequirementsByFilter")
                .description("List of unplanned requirements by named filter")
                .argument(GraphQLArgument.newArgument().name("projectId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Project ID"))
                .argument(GraphQLArgument.newArgument().name("filterId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Named filter ID"))
                .argument(GraphQLArgument.newArgument().name("pagination").type(GraphQLNonNull.nonNull(paginationInputType)))
                .dataFetcher(this.requirementOperation.getUnplannedList())
                .type(GraphQLList.list(requirementType))
        );

        // Of the sixteen arguments, only pagination and projectId are non-null. Each criterion
        // list is optional and accepts Long IDs, except customFields, which takes
        // CustomFieldFilterInput objects. Unlike the test run search, this field has no view
        // argument.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("searchUnplannedRequirements")
                .description("Search unplanned requirements")
                .argument(GraphQLArgument.newArgument().name("pagination").type(GraphQLNonNull.nonNull(paginationInputType)))
                .argument(GraphQLArgument.newArgument().name("projectId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Project ID"))
                .argument(GraphQLArgument.newArgument().name("search").type(Scalars.GraphQLString).description("Search string"))
                .argument(GraphQLArgument.newArgument().name("categories").type(GraphQLList.list(Scalars.GraphQLLong)).description("Category IDs"))
                .argument(GraphQLArgument.newArgument().name("priorities").type(GraphQLList.list(Scalars.GraphQLLong)).description("Priority IDs"))
                .argument(GraphQLArgument.newArgument().name("criticalities").type(GraphQLList.list(Scalars.GraphQLLong)).description("Criticality IDs"))
                .argument(GraphQLArgument.newArgument().name("feasibilities").type(GraphQLList.list(Scalars.GraphQLLong)).description("Feasibility IDs"))
                .argument(GraphQLArgument.newArgument().name("technicalRisks").type(GraphQLList.list(Scalars.GraphQLLong)).description("Technical Risk IDs"))
                .argument(GraphQLArgument.newArgument().name("requirementStatuses").type(GraphQLList.list(Scalars.GraphQLLong)).description("Requirement Status IDs"))
                .argument(GraphQLArgument.newArgument().name("releases").type(GraphQLList.list(Scalars.GraphQLLong)).description("Release IDs"))
                .argument(GraphQLArgument.newArgument().name("watchers").type(GraphQLList.list(Scalars.GraphQLLong)).description("User watcher IDs"))
                .argument(GraphQLArgument.newArgument().name("reporters").type(GraphQLList.list(Scalars.GraphQLLong)).description("User reporter IDs"))
                .argument(GraphQLArgument.newArgument().name("externalSources").type(GraphQLList.list(Scalars.GraphQLLong)).description("Requirement external source IDs"))
                .argument(GraphQLArgument.newArgument().name("internalSources").type(GraphQLList.list(Scalars.GraphQLLong)).description("Requirement internal source IDs"))
                .argument(GraphQLArgument.newArgument().name("ids").type(GraphQLList.list(Scalars.GraphQLLong)).description("Requirement IDs"))
                .argument(GraphQLArgument.newArgument().name("customFields").type(GraphQLList.list(customFieldFilterInput)).description("List of custom field filter, by id and value map"))
                .dataFetcher(this.requirementOperation.getByArguments(false))
                .type(GraphQLList.list(requirementType))
        );
    }

    /**
     * mutation looks up the output type again because the query method's locals are out of scope
     * here. The input type is needed only by the update field.
     */
    @Override
    public void mutation(GraphQLObjectType.Builder mutation) {
        GraphQLObjectType requirementType = this.typeRegistry.getOutputType(ObjectTypes.Outputs.UnplannedRequirement);
        GraphQLInputObjectType requirementInputType = this.typeRegistry.getInputType(ObjectTypes.Inputs.UnplannedRequirementInput);

        // Create takes flat arguments, with summary required and description optional, instead of
        // the UnplannedRequirementInput object. A field added to that input type therefore reaches
        // updateUnplannedRequirement but not this mutation.
        mutation.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("createUnplannedRequirement")
                .description("Create unplanned requirement")
                .argument(GraphQLArgument.newArgument().name("projectId").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Project ID"))
                .argument(GraphQLArgument.newArgument().name("summary").type(GraphQLNonNull.nonNull(Scalars.GraphQLString)).description("Requirement summary"))
                .argument(GraphQLArgument.newArgument().name("description").type(Scalars.GraphQLString).description("Requirement description"))
                .dataFetcher(this.requirementOperation.create(false))
                .type(requirementType)
        );

        // The update field takes the requirement's id plus a required UnplannedRequirementInput
        // object, and its fetcher is built by update(false).
        mutation.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("updateUnplannedRequirement")
                .description("Update unplanned requirement")
                .argument(GraphQLArgument.newArgument().name("id").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)).description("Requirement ID"))
                .argument(GraphQLArgument.newArgument().name("requirement").type(GraphQLNonNull.nonNull(requirementInputType)).description("Requirement Object"))
                .dataFetcher(this.requirementOperation.update(false))
                .type(requirementType)
        );
    }
}
