/*
 * Adds three read-only project query fields: the full list, a lookup by numeric ID and a lookup by
 * an external string ID. All three resolve to the shared project output type. Their fetchers come
 * from ProjectOperation and are created once while the schema is built.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.ProjectOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

public class ProjectEndpoint implements QueryEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private ProjectOperation projectOperation;

    @Override
    public void query(GraphQLObjectType.Builder query) {
        // Shared by all three fields, so the list and the single-item lookups return the same
        // shape.
        GraphQLObjectType projectType = typeRegistry.getOutputType(ObjectTypes.Outputs.Project);

        query.field(newFieldDefinition()
                .name("getProjects")
                .description("List of all projects")
                .dataFetcher(projectOperation.getProjects())
                .type(GraphQLList.list(projectType))
        );
        // id is a non-null Long, so a missing or null id fails validation before the fetcher runs.
        query.field(newFieldDefinition()
                .name("getProjectById")
                .description("Get project by id")
                .argument(GraphQLArgument.newArgument()
                        .name("id")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)))
                .dataFetcher(projectOperation.getById())
                .type(projectType)
        );
        // externalId is a non-null String, not a Long, so GraphQL input coercion rejects a bare
        // integer literal here; the value must be sent as text.
        query.field(newFieldDefinition()
                .name("getProjectByExternalId")
                .description("Get project by Jira ID")
                .argument(GraphQLArgument.newArgument()
                        .name("externalId")
                        .type(GraphQLNonNull.nonNull(GraphQLString)))
                .dataFetcher(projectOperation.getByExternalId())
                .type(projectType)
        );
    }
}
