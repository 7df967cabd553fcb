/*
 * Registers three read-only artifact fields on a GraphQL query type: a list filtered by project
 * and named filter, and single lookups by numeric id and by external string id. Each field reuses
 * the artifact output type taken once from the type registry and hands resolution to a data
 * fetcher supplied by the artifact operation bean. Both beans are field-injected, so query works
 * only after injection has set them.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.ArtifactOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

public class ArtifactEndpoint implements QueryEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private ArtifactOperation artifactOperation;

    @Override
    public void query(Builder query) {
        // Looked up once and shared by all three fields, so the list and the single lookups return
        // the same object shape.
        GraphQLObjectType artifactType = typeRegistry.getOutputType(ObjectTypes.Outputs.Artifact);

        // Both arguments are non-null, so validation rejects a request missing either one before
        // the fetcher runs; the list and its items are nullable.
        query.field(newFieldDefinition()
                        .name("getArtifactsByFilter")
                        .description("List of artifacts internal external ids map")
                        .argument(newArgument().name("projectId")
                                .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project ID"))
                        .argument(newArgument().name("filterId")
                                .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Named filter ID"))
                        .dataFetcher(artifactOperation.getArtifacts())
                        .type(GraphQLList.list(artifactType)));

        query.field(newFieldDefinition()
                .name("getArtifactById")
                .description("Get artifact by ID")
                .argument(newArgument().name("id").type(GraphQLNonNull.nonNull(GraphQLLong)))
                .dataFetcher(artifactOperation.getById())
                .type(artifactType));

        // Takes a String rather than a Long, making it the only lookup here keyed by text.
        query.field(newFieldDefinition()
                .name("getArtifactByExternalId")
                .description("Get artifact by Jira ID")
                .argument(newArgument().name("externalId").type(GraphQLNonNull.nonNull(GraphQLString)))
                .dataFetcher(artifactOperation.getByExternalId())
                .type(artifactType));
    }
}
