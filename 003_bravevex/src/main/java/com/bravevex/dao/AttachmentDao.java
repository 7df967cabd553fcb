/*
 * Declares persistence operations for attachments on top of the base DAO. An attachment is tied to
 * an entity by an id plus an entity-type string and holds either uploaded file content or a URL
 * link. Attachments can be read one at a time, in batches, or grouped by entity id, and can be
 * removed. The calls that change data also take an AttachmentService, a result map, and a
 * change-group or event-source id alongside the entity data.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.AttachmentService;
import com.bravevex.rmsis.model.Attachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public interface AttachmentDao extends BaseDao<Attachment, Long> {
	/**
	 * The content arrives as a whole byte array, so the caller holds the entire file in memory,
	 * and its size is passed as a separate value; attachmentTypeId classifies the file.
	 */
	Attachment attachDocument(Long projectId, Long entityId, String entityType, Long userId, String fileName, String fileType, Long size, Long attachmentTypeId, byte[] content, AttachmentService attachmentService, Long changeGroupId, Map<String,Object> result) throws RMsisException;
	Attachment createLink(Long projectId, Long entityId, String entityType, Long userId, String title, String url, Long changeGroupId, AttachmentService attachmentService, Map<String,Object> result) throws RMsisException;
	Attachment getAttachmentByEntityId(Long attachmentId, Long entityId, String entityType);
	Attachment getAttachmentById(Long attachmentId);
	/**
	 * Returns one string per entity id for CSV output, taking the current HTTP request and a
	 * Long-to-Integer map along with the ids.
	 */
	Map<Long,String> getAttachmentCSVMap(Long projectId, List<Long> entityIds, String entity, Map<Long,Integer> counts, HttpServletRequest request) throws RMsisException;
	Attachment getAttachmentWithAllAttributes(Long attachmentId);
	List<Attachment> getAttachmentsByIds(Collection<Long> ids);
	Integer getAttachmentsCount();
	List<Map<String,Object>> getAttachmentsMapByEntityId(Long entityId, String entityType) throws RMsisException;
	List<Attachment> getByEntityId(Long entityId, String entityType) throws RMsisException;
	List<Attachment> getByRequirementId(Long requirementId) throws RMsisException;
	List<Attachment> getByTestCaseId(Long testCaseId) throws RMsisException;
	Map<Long,List<Map<String,Object>>> getEntityIdAttachmentsMapByEntityIds(List<Long> entityIds, String entityType) throws RMsisException;
	/**
	 * These overloads of remove and save take an event-source id that the GenericDao versions
	 * lack.
	 */
	void remove(Long id, Integer eventSourceId) throws RMsisException;
	void removeDocumentLink(Long projectId, Long entityId, String entityType, Long userId, Long attachmentId, AttachmentService attachmentService, Map<String,Object> result) throws RMsisException;
	Attachment save(Attachment attachment, Integer eventSourceId);
}
