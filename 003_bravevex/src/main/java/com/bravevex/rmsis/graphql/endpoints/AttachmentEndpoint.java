/*
 * Exposes attachments through a GraphQL schema: one query field reads an attachment by id, six
 * mutation fields upload files, add links or remove either, and an Upload scalar carries a
 * multipart file part as an argument. The mutations come in pairs. One of each pair is keyed by
 * entity id plus an entity-type enum, and the other by test run and test step ids. Each field is
 * bound to its own data fetcher on the attachment operation bean. Both query and mutation read
 * types from the injected type registry, so they work only after injection.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.AttachmentOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLObjectType.Builder;
import graphql.schema.GraphQLScalarType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLLong;
import static graphql.Scalars.GraphQLString;
import static graphql.schema.GraphQLArgument.newArgument;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLScalarType.newScalar;

public class AttachmentEndpoint implements QueryEndpoint {

    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    private TypeRegistry typeRegistry;

    @Autowired
    private AttachmentOperation attachmentOperation;

    @Override
    public void query(Builder query) {
        GraphQLObjectType attachmentType = typeRegistry.getOutputType(ObjectTypes.Outputs.Attachment);
        query.field(newFieldDefinition()
                .name("getAttachmentById")
                .description("Get attachment by ID")
                .argument(newArgument().name("id").type(GraphQLNonNull.nonNull(GraphQLLong)))
                .dataFetcher(attachmentOperation.getById())
                .type(attachmentType));
    }

    /**
     * Static and built when the class loads, so it does not depend on the injected beans; both
     * file arguments below reference this same instance. Upload values only travel inward.
     * serialize refuses every output and parseLiteral refuses inline literals, so parseValue on
     * variables is the only way to supply a file.
     */
    public final static GraphQLScalarType Upload = newScalar()
            .name("Upload")
            .description("A file part in a multipart request")
            .coercing(new Coercing<CommonsMultipartFile, Void>() {
                // Logger of the anonymous coercing class, used by parseValue to report unexpected
                // input types.
                private final Log log = LogFactory.getLog(getClass());

                @Override
                public Void serialize(Object dataFetcherResult) {
                    // Thrown for any result value, so a field that used Upload as its output type
                    // would fail when resolved.
                    throw new CoercingSerializeException("Upload is an input-only type");
                }

                @Override
                public CommonsMultipartFile parseValue(Object input) {
                    // A variable value that is already a CommonsMultipartFile is returned as is,
                    // with no content checks here.
                    if (input instanceof CommonsMultipartFile) {
                        return (CommonsMultipartFile) input;
                    } else if (input == null) {
                        throw new CoercingParseLiteralException("File data inconsistent");
                    } else {
                        // Any other type, for example a plain String sent where a file part was
                        // expected, is logged with its class name and then rejected; the client
                        // sees only the generic upload error message.
                        log.error("Expected type " + CommonsMultipartFile.class.getName() + " but was" +
                                " " + input.getClass().getName());
                        throw new CoercingParseValueException( "Error while uploading the attachment");
                    }
                }

                @Override
                public CommonsMultipartFile parseLiteral(Object input) {
                    // Thrown for every literal, so a query that writes the file inline instead of
                    // through a variable fails to coerce the argument.
                    throw new CoercingParseLiteralException(
                            "Must use variables to specify Upload values");
                }
            }).build();

    /**
     * Registers the upload, link and removal mutations; the entity-type enum and attachment output
     * type are looked up once and shared by the fields below.
     */
    public void mutation(Builder mutation) {
        GraphQLEnumType attachEntityEnum = typeRegistry.getEnumType(ObjectTypes.Enums.AttachEntityEnum);
        GraphQLObjectType attachmentType = typeRegistry.getOutputType(ObjectTypes.Outputs.Attachment);
        // The non-null Upload argument means the request must bind a variable to a multipart file
        // part, since literals are refused; the created attachment is returned with the shared
        // output type.
        mutation.field(newFieldDefinition()
                .name("attachDoc")
                .description("Attach Document")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project Id"))
                .argument(newArgument().name("entityId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Entity Id"))
                .argument(newArgument().name("entityType").type(GraphQLNonNull.nonNull(attachEntityEnum)).description("Entity Type"))
                .argument(newArgument().name("file").type(GraphQLNonNull.nonNull(Upload)).description("Data of file to be uploaded (base64 encoded)"))

                .dataFetcher(attachmentOperation.uploadAttachment())
                .type(attachmentType));

        // Same upload as attachDoc but aimed at a test step within a test run, so testRunId and
        // testStepId replace entityId and entityType.
        mutation.field(newFieldDefinition()
                .name("attachDocByTestRun")
                .description("Attach Document By Test Run")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project Id"))
                .argument(newArgument().name("testRunId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test Run Id"))
                .argument(newArgument().name("testStepId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test Step Id"))
                .argument(newArgument().name("file").type(GraphQLNonNull.nonNull(Upload)).description("Data of file to be uploaded (base64 encoded)"))

                .dataFetcher(attachmentOperation.uploadAttachmentForTestRunTestStep())
                .type(attachmentType));

        // Stores a named link instead of a file; name and link are both required strings, and the
        // schema places no format rule on the link.
        mutation.field(newFieldDefinition()
                .name("addLink")
                .description("Add Link")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project Id"))
                .argument(newArgument().name("entityId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Entity Id"))
                .argument(newArgument().name("entityType").type(GraphQLNonNull.nonNull(attachEntityEnum)).description("Entity Type"))
                .argument(newArgument().name("name").type(GraphQLNonNull.nonNull(GraphQLString)).description("Name"))
                .argument(newArgument().name("link").type(GraphQLNonNull.nonNull(GraphQLString)).description("Link"))

                .dataFetcher(attachmentOperation.uploadLink())
                .type(attachmentType));

        // Link counterpart of attachDocByTestRun, keyed by test run and test step ids.
        mutation.field(newFieldDefinition()
                .name("addLinkByTestRun")
                .description("Add Link By Test Run")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project Id"))
                .argument(newArgument().name("testRunId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test Run Id"))
                .argument(newArgument().name("testStepId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test Step Id"))
                .argument(newArgument().name("name").type(GraphQLNonNull.nonNull(GraphQLString)).description("Name"))
                .argument(newArgument().name("link").type(GraphQLNonNull.nonNull(GraphQLString)).description("Link"))

                .dataFetcher(attachmentOperation.uploadLinkForTestRunTestStep())
                .type(attachmentType));

        // The result is a Boolean rather than the attachment type; attachmentId selects the item,
        // and entityType with entityId identify what it is attached to.
        mutation.field(newFieldDefinition()
                .name("removeLinkOrDoc")
                .description("Remove Link Or Document")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project Id"))
                .argument(newArgument().name("attachmentId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Attachment Id"))
                .argument(newArgument().name("entityType").type(GraphQLNonNull.nonNull(attachEntityEnum)).description("Entity Type"))
                .argument(newArgument().name("entityId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Entity Id"))

                .dataFetcher(attachmentOperation.removeLinkOrDocument())
                .type(GraphQLBoolean));

        // Test run variant of the removal; unlike removeLinkOrDoc it takes no entity-type enum,
        // only the run and step ids.
        mutation.field(newFieldDefinition()
                .name("removeLinkOrDocByTestRun")
                .description("Remove Link Or Document By TestRun")
                .argument(newArgument().name("projectId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Project Id"))
                .argument(newArgument().name("testRunId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test Run Id"))
                .argument(newArgument().name("testStepId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Test Step Id"))
                .argument(newArgument().name("attachmentId").type(GraphQLNonNull.nonNull(GraphQLLong)).description("Attachment Id"))

                .dataFetcher(attachmentOperation.removeLinkOrDocumentByTestRun())
                .type(GraphQLBoolean));


    }
}
