/*
 * Data access for comments attached to an entity, which is named by a type string plus an id. It
 * supports threaded replies through replyToId and copies comments from old entity ids to new ones.
 * It also orders comments for display or export, and offers save and remove calls that receive a
 * CommentService callback.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CommentDao extends BaseDao<Comment, Long> {
	void copyComments(Long projectId, String entityType, Map<Long,Long> oldNewEntityIdMap) throws RMsisException;
	Comment create(Long projectId, String text, Long userId, Long replyToId, String entityName, Long entityId, Long changeGroupId, Integer eventSourceId) throws RMsisException;
	List<Comment> getByRequirementId(Long requirementId) throws RMsisException;
	List<Comment> getCommentsByIds(Collection<Long> ids);
	Integer getCommentsCount();
	/**
	 * Flags tell the method whether the input is already sorted by id, whether the output is for
	 * export, and whether the main entity is editable; idUserMap supplies the users by id.
	 */
	List<Map> getOrderedComments(Long orgId, List<Comment> comments, Comment latestComment, boolean isExport, Map<Long,User> idUserMap, Boolean canEditMainEntity, boolean isAlreadySortedOnId, boolean isCommentFullName) throws RMsisException;
	void remove(Long id, Integer eventSourceId);
	void removeComment(Long orgId, Long projectId, Long entityId, String entityType, Long commentId, Map result, CommentService commentService, boolean isCommentFullName) throws RMsisException;
	Comment saveOrUpdateComment(Long orgId, Long projectId, Long commentId, Long entityId, String entityType, String commentText, Long replyToId, Map result, CommentService commentService, boolean isCommentFullName) throws RMsisException;
}
