/*
 * Stores a single binary blob in the document table, mapped as a LOB with Hibernate's BinaryType.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "document")
public class Document extends BaseEntityImpl {
	private byte[] content;

	@Lob
	@Column(name = "content")
	@Type(type = "org.hibernate.type.BinaryType")
	public byte[] getContent() {
		// Returns the stored array itself, not a copy, so changing it alters this entity's
		// content.
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
