/*
 * Exposes requirement categories through GraphQL as list and get-by-ID queries plus create, update
 * and delete mutations, each backed by a data fetcher from the injected
 * RequirementCategoryOperation. Categories have no type of their own: every read and write returns
 * the generic Option output type taken from the TypeRegistry. The operation's factory methods run
 * once while the schema is built, so the injected fields must be in place before query(...) or
 * mutation(...) is called.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.CustomScalars;
import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.RequirementCategoryOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLNonNull.nonNull;

public class RequirementCategoryEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private RequirementCategoryOperation requirementCategoryOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType optionType = typeRegistry.getOutputType(ObjectTypes.Outputs.Option);
        // Takes only a projectId and has no pagination argument, so the fetcher's result comes
        // back as one list.
        query.field(newFieldDefinition()
                .name("getRequirementCategories")
                .description("List of requirement category entries of project")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .dataFetcher(requirementCategoryOperation.list())
                .type(GraphQLList.list(optionType)));

        // Addressed by category ID alone; no projectId is needed to read a single entry.
        query.field(newFieldDefinition()
                .name("getRequirementCategoryById")
                .description("Get requirement category by ID")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Category ID"))
                .dataFetcher(requirementCategoryOperation.getById())
                .type(optionType));
    }

    @Override
    public void mutation(Builder mutation) {
        GraphQLObjectType optionType = typeRegistry.getOutputType(ObjectTypes.Outputs.Option);
        // The name goes through the custom scalar GraphQLStringMin0Max255Scalar rather than plain
        // String, so that scalar's input coercion runs before the fetcher sees the value. Wrapping
        // it in nonNull also rejects a null or absent name.
        mutation.field(newFieldDefinition()
                .name("createRequirementCategory")
                .description("Create requirement category")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("name").type(nonNull(CustomScalars.GraphQLStringMin0Max255Scalar)).description("Name of requirement category"))
                .dataFetcher(requirementCategoryOperation.create())
                .type(optionType));

        mutation.field(newFieldDefinition()
                .name("updateRequirementCategory")
                .description("Update requirement category")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Category ID"))
                .argument(newArgument().name("name").type(nonNull(CustomScalars.GraphQLStringMin0Max255Scalar)).description("Name of requirement category"))
                .dataFetcher(requirementCategoryOperation.update())
                .type(optionType));

        // Reports the outcome as a Boolean only; the deleted category is not returned.
        mutation.field(newFieldDefinition()
                .name("deleteRequirementCategory")
                .description("Delete requirement category")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Category ID"))
                .dataFetcher(requirementCategoryOperation.delete())
                .type(GraphQLBoolean));
    }
}
