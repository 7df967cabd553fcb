/*
 * Forwards each attachment operation to the AttachmentDao, which is also passed to the generic
 * manager base. Uploads, link creation and removal take an AttachmentService, a change group id
 * and a result map, all handed to the DAO as given. Anything written into the result map therefore
 * comes from the DAO.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.AttachmentDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.AttachmentService;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.service.AttachmentManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AttachmentManagerImpl extends GenericManagerImpl<Attachment, Long> implements AttachmentManager {

	private final AttachmentDao attachmentDao;

	public AttachmentManagerImpl(AttachmentDao attachmentDao) {
		super(attachmentDao);
		this.attachmentDao = attachmentDao;
	}

	/**
	 * Carries the file bytes, size and type along with the owning entity and user. Every argument
	 * reaches the DAO in the same order.
	 */
	public Attachment attachDocument(Long projectId, Long entityId, String entityType, Long userId, String fileName, String fileType, Long size, Long attachmentTypeId, byte[] content, AttachmentService attachmentService, Long changeGroupId, Map<String,Object> result) throws RMsisException {
		return attachmentDao.attachDocument(projectId, entityId, entityType, userId, fileName, fileType, size, attachmentTypeId, content, attachmentService, changeGroupId, result);
	}

	public Attachment createLink(Long projectId, Long entityId, String entityType, Long userId, String title, String url, Long changeGroupId, AttachmentService attachmentService, Map<String,Object> result) throws RMsisException {
		return attachmentDao.createLink(projectId, entityId, entityType, userId, title, url, changeGroupId, attachmentService, result);
	}

	public Attachment getAttachmentById(Long attachmentId) {
		return attachmentDao.getAttachmentById(attachmentId);
	}

	/**
	 * Takes a counts map and the servlet request alongside the entity ids, and returns the
	 * Long-to-String map built by the DAO.
	 */
	public Map<Long,String> getAttachmentCSVMap(Long projectId, List<Long> entityIds, String entity, Map<Long,Integer> counts, HttpServletRequest request) throws RMsisException {
		return attachmentDao.getAttachmentCSVMap(projectId, entityIds, entity, counts, request);
	}

	public List<Attachment> getAttachmentsByIds(Collection<Long> ids) {
		return attachmentDao.getAttachmentsByIds(ids);
	}

	public Integer getAttachmentsCount() {
		return attachmentDao.getAttachmentsCount();
	}

	public List<Attachment> getByRequirementId(Long requirementId) throws RMsisException {
		return attachmentDao.getByRequirementId(requirementId);
	}

	public void removeDocumentLink(Long projectId, Long entityId, String entityType, Long userId, Long attachmentId, AttachmentService attachmentService, Map<String,Object> result) throws RMsisException {
		attachmentDao.removeDocumentLink(projectId, entityId, entityType, userId, attachmentId, attachmentService, result);
	}

	/**
	 * Backed by the DAO's getAttachmentByEntityId, so the lookup uses both the attachment id and
	 * the owning entity's id and type.
	 */
	public Attachment getAttachment(Long attachmentId, Long entityId, String entityType) {
		return attachmentDao.getAttachmentByEntityId(attachmentId, entityId, entityType);
	}

	/**
	 * Backed by the DAO's getByEntityId despite the different name here.
	 */
	public List<Attachment> getAttachmentsByEntityId(Long entityId, String entityType) throws RMsisException {
		return attachmentDao.getByEntityId(entityId, entityType);
	}
}
