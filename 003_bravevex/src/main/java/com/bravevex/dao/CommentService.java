/*
 * Callback that CommentDao's save and remove methods receive, used to check edit rights on the
 * parent entity and to react after a comment is inserted or removed.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;

import java.util.Map;

public interface CommentService {
	boolean canEditEntity(Long projectId, Long entityId) throws RMsisException;
	void postCommentInsert(Long orgId, Long entityId, Map result) throws RMsisException;
	void postCommentRemove(Long orgId, Long entityId, Map result) throws RMsisException;
}
