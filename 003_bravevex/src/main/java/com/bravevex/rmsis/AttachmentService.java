package com.bravevex.rmsis;

import com.bravevex.exception.RMsisException;

import java.util.Map;

/** An entity type that takes attachments: checks the right to attach and reacts after an attach or removal. */
public interface AttachmentService {

	void hasAttachPermission(Long projectId, Long entityId, String entityType, Long userId, String operationType) throws RMsisException;

	void postDocumentAttach(Long projectId, Long entityId, String entityType, Long userId, String operationType, Map result) throws RMsisException;
}
