/*
 * Registers three user lookups on the shared query builder: a list of all users, one user by
 * numeric ID, and one user by external string ID. All three use the User output type from the
 * registry, and their resolvers are built once from the injected UserOperation.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.UserOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.Scalars;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

public class UserEndpoint implements QueryEndpoint {
    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private UserOperation userOperation;

    @Override
    public void query(GraphQLObjectType.Builder query) {
        GraphQLObjectType userType = this.typeRegistry.getOutputType(ObjectTypes.Outputs.User);

        // getUsers takes no arguments and no pagination, so the entire user list is returned in
        // one response.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("getUsers")
                .description("List of all users")
                .dataFetcher(this.userOperation.getUsers())
                .type(GraphQLList.list(userType))
        );

        // The internal id is a required Long. A request without it fails validation before
        // getById's fetcher runs.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("getUserById")
                .description("Get user by id")
                .argument(GraphQLArgument.newArgument().name("id").type(GraphQLNonNull.nonNull(Scalars.GraphQLLong)))
                .dataFetcher(this.userOperation.getById())
                .type(userType)
        );

        // The external identifier is a required String, not a Long, so it must be sent in quotes
        // as a GraphQL string.
        query.field(GraphQLFieldDefinition.newFieldDefinition()
                .name("getUserByExternalId")
                .description("Get user by Jira ID")
                .argument(GraphQLArgument.newArgument().name("externalId").type(GraphQLNonNull.nonNull(Scalars.GraphQLString)))
                .dataFetcher(this.userOperation.getByExternalId())
                .type(userType)
        );
    }
}
