/*
 * Provides list, read, create, update and delete for external sources through GraphQL query and
 * mutation fields. Every field uses the generic name-and-description output type from the type
 * registry, and create and update take the matching input type, so the schema models an external
 * source as a name and description record. Each field hands resolution to a fetcher from the
 * injected external source operation bean.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.ExternalSourceOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

public class ExternalSourceEndpoint implements QueryEndpoint, MutationEndpoint {

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private ExternalSourceOperation externalSourceOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType outputType = typeRegistry.getOutputType(ObjectTypes.Outputs.NameDescriptionEntity);
        query.field(newFieldDefinition()
                .name("getExternalSources")
                .description("Get list of external sources for project")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)))
                .dataFetcher(externalSourceOperation.list())
                .type(GraphQLList.list(outputType)));

        // Non-null result: a missing source yields a field error, with the null propagating to the
        // parent rather than appearing as a null value.
        query.field(newFieldDefinition()
                .name("getExternalSourceById")
                .description("Get external source by ID")
                .argument(newArgument().name("id").type(GraphQLNonNull.nonNull(GraphQLLong)))
                .dataFetcher(externalSourceOperation.getById())
                .type(GraphQLNonNull.nonNull(outputType)));
    }

    @Override
    public void mutation(Builder mutation) {

        // Input and output types are fetched once and shared by create and update, keeping their
        // argument and result shapes identical.
        GraphQLInputObjectType inputType = typeRegistry.getInputType(ObjectTypes.Inputs.NameDescriptionInput);
        GraphQLObjectType outputType = typeRegistry.getOutputType(ObjectTypes.Outputs.NameDescriptionEntity);

        // createExternalSource needs the owning projectId, while update and delete address the
        // source by its own id only.
        mutation.field(newFieldDefinition()
                        .name("createExternalSource")
                        .description("Create external source")
                .argument(newArgument().name("projectId")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project ID for source"))
                .argument(newArgument().name("externalSource")
                        .type(GraphQLNonNull.nonNull(inputType)).description("External source values"))

                .dataFetcher(externalSourceOperation.create())
                .type(outputType));

        // Addressed by id and uses the same input object type as create; the result has the same
        // output type as the queries.
        mutation.field(newFieldDefinition()
                .name("updateExternalSource")
                .description("Update external source")
                .argument(newArgument().name("id")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("External source ID"))
                .argument(newArgument().name("externalSource")
                        .type(GraphQLNonNull.nonNull(inputType)).description("External source values"))

                .dataFetcher(externalSourceOperation.update())
                .type(outputType));

        // Returns a Boolean instead of the deleted record, so the client gets no copy of what was
        // removed.
        mutation.field(newFieldDefinition()
                .name("deleteExternalSource")
                .description("Delete external source")
                .argument(newArgument().name("id")
                        .type(GraphQLNonNull.nonNull(GraphQLLong)).description("External source ID"))

                .dataFetcher(externalSourceOperation.delete())
                .type(GraphQLBoolean));
    }
}
