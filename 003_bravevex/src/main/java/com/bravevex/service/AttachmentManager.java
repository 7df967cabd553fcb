/*
 * Service contract for Attachment entities on top of GenericManager. An attachment is addressed by
 * an entity id paired with an entity type string. Uploading, linking and removing each take the
 * AttachmentService, a user id and a result map supplied by the caller. Upload and link also take
 * a change-group id.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.AttachmentService;
import com.bravevex.rmsis.model.Attachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface AttachmentManager extends GenericManager<Attachment, Long> {
	/**
	 * Takes the whole file as a byte array along with its name, type, size and attachment type id,
	 * so the content must already be in memory.
	 */
	Attachment attachDocument(Long projectId, Long entityId, String entityType, Long userId, String fileName, String fileType, Long size, Long attachmentTypeId, byte[] content, AttachmentService attachmentService, Long changeGroupId, Map<String,Object> result) throws RMsisException;

	Attachment createLink(Long projectId, Long entityId, String entityType, Long userId, String title, String url, Long changeGroupId, AttachmentService attachmentService, Map<String,Object> result) throws RMsisException;

	/**
	 * Takes the attachment id together with the owning entity's id and type string.
	 */
	Attachment getAttachment(Long attachmentId, Long entityId, String entityType);

	Attachment getAttachmentById(Long attachmentId);

	/**
	 * Takes a counts map and the servlet request along with the entity ids, and returns one String
	 * per Long key.
	 */
	Map<Long,String> getAttachmentCSVMap(Long projectId, List<Long> entityIds, String entity, Map<Long,Integer> counts, HttpServletRequest request) throws RMsisException;

	List<Attachment> getAttachmentsByEntityId(Long entityId, String entityType) throws RMsisException;

	List<Attachment> getAttachmentsByIds(Collection<Long> ids);

	Integer getAttachmentsCount();

	List<Attachment> getByRequirementId(Long requirementId) throws RMsisException;

	void removeDocumentLink(Long projectId, Long entityId, String entityType, Long userId, Long attachmentId, AttachmentService attachmentService, Map<String,Object> result) throws RMsisException;
}
