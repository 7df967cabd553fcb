/*
 * Maps the attachment table: file name, size, type and URL, plus links to an attachment type, a
 * document and a user. Each link is held both as a raw id column and as a lazy ManyToOne relation,
 * and exactly one of the two mappings of a column can write it. toMap flattens the row into a
 * plain map, with documentId falling back to the related document's id.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "attachment")
public class Attachment extends BaseEntityImpl implements EntityMap {
	private String fileName;
	private Long size;
	private String fileType;
	private String url;
	private Long attachmentTypeId;
	private AttachmentType attachmentType;
	private Long documentId;
	private Document document;
	private Long userId;
	private User user;

	/**
	 * Marked as a large object but read and written as a plain String. The same mapping is used
	 * for url.
	 */
	@Lob
	@Column(name = "file_name", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Column(name = "file_size")
	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	@Column(name = "file_type", length = 255)
	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	@Lob
	@Column(name = "url", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The raw id is the writable mapping of attachment_type_id. The relation below is read-only on
	 * the same column, so the type is changed by setting this id.
	 */
	@Column(name = "attachment_type_id", insertable = true, updatable = true)
	public Long getAttachmentTypeId() {
		return attachmentTypeId;
	}

	public void setAttachmentTypeId(Long attachmentTypeId) {
		this.attachmentTypeId = attachmentTypeId;
	}

	/**
	 * Lazy and read-only. Persisting a new attachment also persists a new AttachmentType set here.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "attachment_type_id", insertable = false, updatable = false)
	public AttachmentType getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(AttachmentType attachmentType) {
		this.attachmentType = attachmentType;
	}

	/**
	 * Unlike the other links, this id is read-only, and the document relation below writes
	 * document_id. Setting only documentId does not change the stored column.
	 */
	@Column(name = "document_id", insertable = false, updatable = false)
	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	/**
	 * The owning side of document_id, with cascade ALL, so saving or deleting an attachment
	 * carries the operation to its document.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.ALL })
	@JoinColumn(name = "document_id")
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	@Column(name = "user_id", insertable = true, updatable = true)
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * The column is written through userId. This relation only reads the user lazily.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "user_id", insertable = false, updatable = false)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("fileName", getFileName());
		map.put("size", getSize());
		map.put("fileType", getFileType());
		map.put("url", getUrl());
		map.put("attachmentTypeId", getAttachmentTypeId());
		// Before the row is reloaded, documentId may still be null while document is set. For
		// example, a new attachment with a saved document of id 12 reports documentId 12 instead
		// of null.
		map.put("documentId", documentId == null && document != null ? document.getId() : documentId);
		map.put("userId", getUserId());
		map.put("createdAt", getCreatedAt());
		return map;
	}
}
