/*
 * Resolves the document behind an attachment as a GraphQL field and returns its binary content
 * Base64-encoded as text, using Commons Codec. A null document id gives a null result, and any
 * failure during loading or encoding becomes a GraphQLException with a fixed message, with the
 * cause logged at debug level.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.rmsis.graphql.dto.AttachmentDTO;
import com.bravevex.rmsis.graphql.dto.DocumentDTO;
import com.bravevex.rmsis.model.Document;
import com.bravevex.service.DocumentManager;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DocumentOperation {
	private final Log log = LogFactory.getLog(getClass());

	@Autowired
	private DocumentManager documentManager;

	public DataFetcher<DocumentDTO> getByAttachment() {
		return new DataFetcher<DocumentDTO>() {
			@Override
			public DocumentDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
				AttachmentDTO attachment = dataFetchingEnvironment.getSource();

				return build(attachment.getDocumentId());
			}
		};
	}

	/**
	 * Catching Exception broadly also covers a null document from the manager, because the
	 * NullPointerException from getContent maps to the same client error.
	 */
	private DocumentDTO build(Long id) {
		DocumentDTO dto = null;

		if (id != null) {
			try {
				Document document = documentManager.get(id);
				String encoded = new String(Base64.encodeBase64(document.getContent()));
				dto = new DocumentDTO(document.getId(), encoded);
			} catch (Exception e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Unable to fetch document associated with attachment");
			}
		}

		return dto;
	}
}
