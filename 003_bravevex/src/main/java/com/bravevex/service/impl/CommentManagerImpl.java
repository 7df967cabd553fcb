/*
 * Handles comments on project entities by passing each call to the CommentDao. Besides creation,
 * lookup and counting, it copies comments between entities using an id map. It also orders a list
 * of comments with a user map and flags for export, edit rights and full-name display. Removal and
 * save-or-update take a CommentService and a result map for the DAO to use.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.CommentDao;
import com.bravevex.dao.CommentService;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.CommentManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CommentManagerImpl extends GenericManagerImpl<Comment, Long> implements CommentManager {

	private final CommentDao commentDao;

	public CommentManagerImpl(CommentDao commentDao) {
		super(commentDao);
		this.commentDao = commentDao;
	}

	/**
	 * The map pairs entity ids as its parameter name gives them, old to new; the project and
	 * entity type scope the copy.
	 */
	public void copyComments(Long projectId, String entityType, Map<Long,Long> oldNewEntityIdMap) throws RMsisException {
		commentDao.copyComments(projectId, entityType, oldNewEntityIdMap);
	}

	/**
	 * Takes a replyToId and an eventSourceId with the text and entity, and returns the Comment the
	 * DAO creates.
	 */
	public Comment create(Long projectId, String text, Long userId, Long replyToId, String entityName, Long entityId, Long changeGroupId, Integer eventSourceId) throws RMsisException {
		return commentDao.create(projectId, text, userId, replyToId, entityName, entityId, changeGroupId, eventSourceId);
	}

	public List<Comment> getByRequirementId(Long requirementId) throws RMsisException {
		return commentDao.getByRequirementId(requirementId);
	}

	public List<Comment> getCommentsByIds(Collection<Long> ids) {
		return commentDao.getCommentsByIds(ids);
	}

	public Integer getCommentsCount() {
		return commentDao.getCommentsCount();
	}

	/**
	 * Returns raw Map entries. The user map, latest comment and flags, including
	 * isAlreadySortedOnId, reach the DAO unchanged.
	 */
	public List<Map> getOrderedComments(Long orgId, List<Comment> comments, Comment latestComment, boolean isExport, Map<Long,User> idUserMap, Boolean canEditMainEntity, boolean isAlreadySortedOnId, boolean isCommentFullName) throws RMsisException {
		return commentDao.getOrderedComments(orgId, comments, latestComment, isExport, idUserMap, canEditMainEntity, isAlreadySortedOnId, isCommentFullName);
	}

	public void removeComment(Long orgId, Long projectId, Long entityId, String entityType, Long commentId, Map result, CommentService commentService, boolean isCommentFullName) throws RMsisException {
		commentDao.removeComment(orgId, projectId, entityId, entityType, commentId, result, commentService, isCommentFullName);
	}

	/**
	 * Takes commentId alongside entityId and entityType, and returns the Comment the DAO saves or
	 * updates.
	 */
	public Comment saveOrUpdateComment(Long orgId, Long projectId, Long commentId, Long entityId, String entityType, String commentText, Long replyToId, Map result, CommentService commentService, boolean isCommentFullName) throws RMsisException {
		return commentDao.saveOrUpdateComment(orgId, projectId, commentId, entityId, entityType, commentText, replyToId, result, commentService, isCommentFullName);
	}
}
