/*
 * Builds the GraphQL output type for an attachment: an id, a required name, an optional url and a
 * document. The document type is passed in rather than built here. Only the document field has its
 * own data fetcher, DocumentOperation.getByAttachment, and the other fields rely on graphql-java's
 * default fetching from the source object.
 */
package com.bravevex.rmsis.graphql.type;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.DocumentOperation;

import graphql.Scalars;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

public class AttachmentObjectType {
	@Autowired DocumentOperation documentOperation;
	
	public GraphQLObjectType getOutputType(GraphQLObjectType documentType) {
		return GraphQLObjectType.newObject()
				.name(ObjectTypes.Outputs.Attachment.name())
				.description("Attachments of entities")
				.field(StaticObjectTypes.getIdFieldDefinition())
				.field(GraphQLFieldDefinition.newFieldDefinition()
						.name("name")
						.description("Name of file or link")
						.type(GraphQLNonNull.nonNull(Scalars.GraphQLString)))
				.field(GraphQLFieldDefinition.newFieldDefinition()
						.name("url")
						.description("URL value of attachment")
						.type(Scalars.GraphQLString)) 
				.field(GraphQLFieldDefinition.newFieldDefinition()
						.name("document")
						.description("Attached document")
						.type(documentType)
						.dataFetcher(documentOperation.getByAttachment()))
				.build();
	}
	
}
