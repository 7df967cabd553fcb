/*
 * Manages attachment types by delegating to the AttachmentTypeDao, adding name-based
 * create-if-absent and id lookup to the generic manager.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.AttachmentTypeDao;
import com.bravevex.rmsis.model.AttachmentType;
import com.bravevex.service.AttachmentTypeManager;

public class AttachmentTypeManagerImpl extends GenericManagerImpl<AttachmentType, Long> implements AttachmentTypeManager {

	/**
	 * Kept with its specific type so the name-based calls can reach it.
	 */
	private final AttachmentTypeDao attachmentTypeDao;

	public AttachmentTypeManagerImpl(AttachmentTypeDao attachmentTypeDao) {
		super(attachmentTypeDao);
		this.attachmentTypeDao = attachmentTypeDao;
	}

	public AttachmentType createIfNotExists(String name) {
		return attachmentTypeDao.createIfNotExists(name);
	}

	public Long getIdByName(String name) {
		return attachmentTypeDao.getIdByName(name);
	}
}
