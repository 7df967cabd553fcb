/*
 * Static JPA metamodel for the Attachment entity, declaring typed attributes for file name, size,
 * file type, url, and the attachment type, document and user links. Each link comes as both an id
 * attribute and an entity attribute. Name constants mirror the attributes for string-based
 * criteria.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Attachment.class)
public abstract class Attachment_ extends BaseEntityImpl_ {
	/**
	 * Each constant equals the property name of the attribute of the same name below.
	 */
	public static final String FILE_NAME = "fileName";
	public static final String SIZE = "size";
	public static final String ATTACHMENT_TYPE = "attachmentType";
	public static final String ATTACHMENT_TYPE_ID = "attachmentTypeId";
	public static final String DOCUMENT = "document";
	public static final String DOCUMENT_ID = "documentId";
	public static final String USER_ID = "userId";
	public static final String USER = "user";
	public static final String FILE_TYPE = "fileType";
	public static final String URL = "url";
	
	public static volatile SingularAttribute<Attachment, String> fileName;
	public static volatile SingularAttribute<Attachment, Long> size;
	/**
	 * Entity links and their ids, such as attachmentType and attachmentTypeId, are separate paths,
	 * so a criteria query picks the raw column or a join.
	 */
	public static volatile SingularAttribute<Attachment, AttachmentType> attachmentType;
	public static volatile SingularAttribute<Attachment, Long> attachmentTypeId;
	public static volatile SingularAttribute<Attachment, Document> document;
	public static volatile SingularAttribute<Attachment, Long> documentId;
	public static volatile SingularAttribute<Attachment, Long> userId;
	public static volatile SingularAttribute<Attachment, User> user;
	public static volatile SingularAttribute<Attachment, String> fileType;
	public static volatile SingularAttribute<Attachment, String> url;
}
