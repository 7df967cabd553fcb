/*
 * Adds the release fields to the GraphQL schema: query(...) registers three read fields and
 * mutation(...) three write fields on the builders it is given. Each field takes its types from
 * the injected TypeRegistry and its resolver from a factory method of the injected
 * ReleaseOperation. That factory method is called once while the schema is built, and the data
 * fetcher it returns runs on each request. Both injected fields must be set before either method
 * is called, or the first lookup throws a NullPointerException.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.ReleaseOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLNonNull.nonNull;

public class ReleaseEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private ReleaseOperation releaseOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType releaseType = typeRegistry.getOutputType(ObjectTypes.Outputs.Release);
        GraphQLInputObjectType paginationInputType = typeRegistry.getInputType(ObjectTypes.Inputs.Pagination);
        // Every argument is non-null, so graphql-java rejects a request missing projectId,
        // filterId or pagination during validation, and the fetcher never runs for it.
        query.field(newFieldDefinition()
                .name("getReleasesByFilter")
                .description("List of releases by named filter")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("filterId").type(nonNull(GraphQLLong)).description("Named filter ID"))
                .argument(newArgument().name("pagination").type(nonNull(paginationInputType)))
                .dataFetcher(releaseOperation.getByFilter())
                .type(GraphQLList.list(releaseType)));

        query.field(newFieldDefinition()
                .name("getReleaseById")
                .description("Get release by ID")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Release ID"))
                .dataFetcher(releaseOperation.getByID())
                .type(releaseType));

        // Only pagination and projectId are required. search, statuses and ids may be absent or
        // null, and the two lists may also hold null elements because their item type is nullable,
        // so the fetcher must accept all of these.
        query.field(newFieldDefinition()
                .name("searchReleases")
                .description("Search releases")
                .argument(newArgument().name("pagination").type(nonNull(paginationInputType)))
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("search").type(GraphQLString).description("Search string"))
                .argument(newArgument().name("statuses").type(GraphQLList.list(GraphQLLong)).description("Release status IDs"))
                .argument(newArgument().name("ids").type(GraphQLList.list(GraphQLLong)).description("Release IDs"))
                .dataFetcher(releaseOperation.getByArguments())
                .type(GraphQLList.list(releaseType)));
    }

    @Override
    public void mutation(Builder mutation) {
        // Uses the same registry key as query(...) for the output type, plus a separate input type
        // for the release values.
        GraphQLObjectType releaseType = typeRegistry.getOutputType(ObjectTypes.Outputs.Release);
        GraphQLInputObjectType releaseInputType = typeRegistry.getInputType(ObjectTypes.Inputs.ReleaseInput);
        mutation.field(newFieldDefinition()
                .name("createRelease")
                .description("Create release")
                .argument(newArgument().name("projectId").type(nonNull(GraphQLLong)).description("Project ID"))
                .argument(newArgument().name("release").type(nonNull(releaseInputType)).description("Release values"))
                .dataFetcher(releaseOperation.create())
                .type(releaseType));

        // createRelease is addressed by the owning projectId, but the update is addressed by
        // release ID alone. The non-null input object carries the new values.
        mutation.field(newFieldDefinition()
                .name("updateRelease")
                .description("Update release")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Release ID"))
                .argument(newArgument().name("release").type(nonNull(releaseInputType)).description("Release values"))
                .dataFetcher(releaseOperation.update())
                .type(releaseType));

        // Returns a bare Boolean instead of the release, so clients get only the fetcher's result
        // flag.
        mutation.field(newFieldDefinition()
                .name("deleteRelease")
                .description("Delete release")
                .argument(newArgument().name("id").type(nonNull(GraphQLLong)).description("Release ID"))
                .dataFetcher(releaseOperation.delete())
                .type(GraphQLBoolean));
    }
}
