/*
 * Exposes relationships between entities through the shared query and mutation builders. It offers
 * a list of relationship types, lookups of entity IDs along a named relationship in either
 * direction, and creation and deletion of a link. A link is addressed by a name from
 * RelationshipEnum plus a source ID and a target ID, all non-null. Lookups return plain Long ID
 * lists, and both mutations return a Boolean. Fetchers come from RelationshipOperation and are
 * built once while the schema is assembled.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.RelationshipOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLNonNull.nonNull;

public class RelationshipEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    /**
     * getList is called twice per query call with opposite flags, yielding two separate fetchers.
     */
    @Autowired
    private RelationshipOperation relationshipOperation;

    @Override
    public void query(GraphQLObjectType.Builder query) {
        // Used only by the type-listing field; the two lookups return bare IDs.
        GraphQLObjectType relationshipType = typeRegistry.getOutputType(ObjectTypes.Outputs.RelationType);
        // Limits every name argument to the enum's values, so an unknown relationship name is
        // rejected during validation.
        GraphQLEnumType relationshipEnum = typeRegistry.getEnumType(ObjectTypes.Enums.RelationshipEnum);

        // Takes no arguments and lists the relationship types themselves, not links between
        // entities.
        query.field(newFieldDefinition()
                .name("getRelationships")
                .description("List of relationships is system")
                .dataFetcher(relationshipOperation.getTypes())
                .type(GraphQLList.list(relationshipType))
        );
        // true is paired with the sourceId argument here, while the sibling field pairs false with
        // targetId, so the flag and the argument name must change together. For example, sourceId
        // 10 with a given name asks for the target IDs linked from entity 10.
        query.field(newFieldDefinition()
                .name("getTargetRelationshipEntities")
                .description("List of target entities ids by source id and relationship name")
                .argument(GraphQLArgument.newArgument()
                        .name("name")
                        .type(nonNull(relationshipEnum))
                        .description("Relationship name"))
                .argument(GraphQLArgument.newArgument()
                        .name("sourceId")
                        .type(nonNull(GraphQLLong))
                        .description("Source Entity ID"))
                .dataFetcher(relationshipOperation.getList(true))
                .type(GraphQLList.list(GraphQLLong))
        );
        // Mirror of the field above: false with targetId asks for the source IDs whose link points
        // at that target.
        query.field(newFieldDefinition()
                .name("getSourceRelationshipEntities")
                .description("List of source entities ids by target id and relationship name")
                .argument(GraphQLArgument.newArgument()
                        .name("name")
                        .type(nonNull(relationshipEnum))
                        .description("Relationship name"))
                .argument(GraphQLArgument.newArgument()
                        .name("targetId")
                        .type(nonNull(GraphQLLong))
                        .description("Target Entity ID"))
                .dataFetcher(relationshipOperation.getList(false))
                .type(GraphQLList.list(GraphQLLong))
        );
    }

    /**
     * Needs only the enum, because both mutations return a Boolean rather than a relationship
     * object.
     */
    @Override
    public void mutation(GraphQLObjectType.Builder mutation) {
        GraphQLEnumType relationshipEnum = typeRegistry.getEnumType(ObjectTypes.Enums.RelationshipEnum);

        // All three arguments are required, so a link is identified by the full name, source and
        // target triple.
        mutation.field(newFieldDefinition()
                .name("createRelationship")
                .description("Create new relationship")
                .argument(GraphQLArgument.newArgument()
                        .name("name")
                        .type(nonNull(relationshipEnum))
                        .description("Relationship Name"))
                .argument(GraphQLArgument.newArgument()
                        .name("sourceId")
                        .type(nonNull(GraphQLLong))
                        .description("Source ID"))
                .argument(GraphQLArgument.newArgument()
                        .name("targetId")
                        .type(nonNull(GraphQLLong))
                        .description("Target ID"))
                .dataFetcher(relationshipOperation.create())
                .type(GraphQLBoolean)
        );
        // Takes the same three non-null arguments as createRelationship, so a link is deleted by
        // repeating the values it was created with.
        mutation.field(newFieldDefinition()
                .name("deleteRelationship")
                .description("Delete relationship")
                .argument(GraphQLArgument.newArgument()
                        .name("name")
                        .type(nonNull(relationshipEnum))
                        .description("Relationship Name"))
                .argument(GraphQLArgument.newArgument()
                        .name("sourceId")
                        .type(nonNull(GraphQLLong))
                        .description("Source ID"))
                .argument(GraphQLArgument.newArgument()
                        .name("targetId")
                        .type(nonNull(GraphQLLong))
                        .description("Target ID"))
                .dataFetcher(relationshipOperation.delete())
                .type(GraphQLBoolean)
        );
    }
}
