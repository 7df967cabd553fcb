/*
 * Stores comments attached to other entities through EntityLink rows whose linked type is
 * "COMMENT", and publishes a Spring CommentEvent before and after each save and delete.
 * saveOrUpdateComment and removeComment are the request-level entry points. They check the link
 * and the user's rights, then write the comment; remove only hides it and records who deleted it.
 * They then call CommentService hooks and refill a result map with the threaded list and the
 * latest comment text. getOrderedComments turns comments into maps and walks the reply tree
 * depth-first. copyComments clones each entity's comment tree onto a copied entity and remaps the
 * reply ids.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.CommentService;
import com.bravevex.dao.UserDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.webapp.event.CommentEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("commentDao")
@SuppressWarnings("rawtypes")
public class CommentDaoHibernate extends BaseDaoHibernate<Comment, Long> implements CommentDao, ApplicationContextAware {
	@Autowired
	private EntityLinkManager entityLinkManager;
	@Autowired
	private SecurityHelper security;
	@Autowired
	private ChangeGroupManager changeGroupManager;
	
	/**
	 * Set by Spring through setApplicationContext. It publishes the comment events and supplies
	 * the UserDao bean, which is looked up by name at call time.
	 */
	private ApplicationContext ctx;

	public CommentDaoHibernate() {
		super(Comment.class);
	}
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * The comment is saved first so that its generated id exists for the entity link.
	 */
	public Comment create(Long projectId, String text, Long userId, Long replyToId, String entityName, Long entityId, Long changeGroupId, Integer eventSourceId)
			throws RMsisException {
		Comment comment = EntityFiller.fillComment(null, text, userId, replyToId);
		comment = save(comment, eventSourceId);
		entityLinkManager.create(projectId, entityId, entityName, comment.getId(), "COMMENT", true, changeGroupId);
		return comment;
	}

	/**
	 * A positive commentId loads that comment and keeps its old text; any other id creates a new
	 * one. A new comment gets an entity link. An edit that changes the text sets editedById and
	 * records a CHANGE group holding the old and new text. An edit that leaves the text unchanged
	 * does neither.
	 */
	public Comment saveOrUpdate(Long projectId, Long commentId, String text, Long userId, Long replyToId, String entityName, Long entityId, Long changeGroupId, Integer eventSourceId) throws RMsisException {
		Comment comment = null;
		String oldString = null;
		boolean isNew = true;
		
		if(commentId != null && commentId > 0) {
			comment = get(commentId);
			isNew = false;
			oldString = comment.getText();
		}
		
		// Only new comments are checked: replying to a comment that has a deletedById is refused.
		if(comment == null && replyToId != null && replyToId > 0) {
			Comment reply = get(replyToId);
			if(reply.getDeletedById() != null) {
				throw new RMsisException("You cannot reply to a deleted comment.");
			}
		}
		
		comment = EntityFiller.fillComment(comment, text, userId, replyToId);
		
		if(!isNew && !comment.getText().equals(oldString)) {
			comment.setEditedById(userId);
		}
		comment = save(comment, eventSourceId);
		
		if(isNew)
			entityLinkManager.create(projectId, entityId, entityName, comment.getId(), "COMMENT", true, changeGroupId);
		else if(!comment.getText().equals(oldString))
			changeGroupManager.create(userId, projectId, entityName, entityId, "COMMENT", "COMMENT", "CHANGE", null, null, oldString, comment.getText(), null, null, null, null, null);
		return comment;
	}
	
	public List<Comment> getByEntityId(String entityName, Long entityId) throws RMsisException {
		// The values bind in order: entity id, entity type name, the linked type "COMMENT", and
		// remove=false, so removed links are left out. The id-ascending order lets
		// getOrderedCommentsByEntityId pass isAlreadySortedOnId as true.
		Object[] values = new Object[]{entityId,entityName,"COMMENT",false};
		return (List<Comment>) getHibernateTemplate().find("from Comment c where c.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=? and el.linkedEntityType.name=? and el.remove=?) order by c.id asc", values);
	}

	public List<Comment> getByRequirementId(Long requirementId) throws RMsisException {
		return getByEntityId("REQUIREMENT", requirementId);
	}

	@SuppressWarnings("unchecked")
	public List<Map> getOrderedCommentsByEntityId(Long orgId, String entityType, Long entityId, Comment latestComment, Map<Long, User> idUserMap, Boolean canEditMainEntity, boolean isCommentFullName) throws RMsisException {
		List<Comment> comments = getByEntityId(entityType, entityId);
		return getOrderedComments(orgId, comments, latestComment, false, idUserMap, canEditMainEntity, true, isCommentFullName);
	}
	
	/**
	 * Builds "This comment has been deleted by " plus the deleter's first name or username. When
	 * the deleter is not found, it gives just "This comment has been deleted.".
	 */
	private String getDeletedCommentMsg(Comment comment, User deletedBy, boolean isCommentFullName) {
		String msg = "This comment has been deleted";
		if(deletedBy != null) {
			msg += " by ";
			if(isCommentFullName) {
				msg += deletedBy.getFirstName();
			} else {
				msg += deletedBy.getUsername();
			}
		}
		
		msg += ".";
		return msg;
	}

	/**
	 * Each comment becomes a map with these additions. The owner is a name string for export and
	 * the owner's map otherwise. Hidden comments get their text replaced. Editor details are added
	 * when present. Every comment gets a level. hasDeletePermission is added only when
	 * canEditMainEntity is non-null. Example: comments 1 (root), 2 (reply to 1), 3 (root) and 4
	 * (reply to 2) come out in the order 1, 2, 4, 3 with levels 0, 1, 2, 0.
	 */
	public List<Map> getOrderedComments(Long orgId, List<Comment> comments, Comment latestComment, boolean isExport, Map<Long, User> idUserMap, Boolean canEditMainEntity, boolean isAlreadySortedOnId, boolean isCommentFullName) throws RMsisException {
		if(!isAlreadySortedOnId) {
			Collections.sort(comments);
		}
		List commentList = new ArrayList();
		Long userId = security.getUserId();
		
		// Users of the organization are loaded only when the caller passed no map.
		if(idUserMap == null) {
			UserDao userDao = (UserDao) ctx.getBean("com.bravevex.dao.userDao");
			idUserMap = userDao.getIdUserMapByOrganizationId(orgId);
		}
		
		if(comments != null) {
			Map oComments = new HashMap();
			Map<Long, List<Long>> replies = new HashMap<Long, List<Long>>();
			List roots = new ArrayList();
			int size = comments.size();
			
			// latestComment receives the text of the last comment in the list, or a placeholder if
			// that comment is hidden.
			if(size > 0 && latestComment != null) {
				Comment comment = comments.get(size-1);
				if(comment.getIsHide()) {
					latestComment.setText("Last comment deleted.");
				} else {
					latestComment.setText(comment.getText());
				}	
			}
			
			for(Comment comment : comments) {
				replies.put(comment.getId(), new ArrayList<Long>());
				
				Map commentMap = comment.toMap();
				Long ownerId = comment.getUserId();
				User owner = idUserMap.get(ownerId);
				if(owner != null) {
					if(isExport) {
						if(isCommentFullName) {
							commentMap.put("owner", owner.getFirstName());
						} else {
							commentMap.put("owner", owner.getUsername());
						}
						
					} else {
						commentMap.put("owner", owner.toMap());
					}
					
				}
				
				if(comment.getIsHide()) {
					User deletedBy = idUserMap.get(comment.getDeletedById());
					String msg = getDeletedCommentMsg(comment, deletedBy, isCommentFullName);
					commentMap.put("text", msg);
				}
				
				if(comment.getEditedById() != null) {
					User editedBy = idUserMap.get(comment.getEditedById());
					if(editedBy != null) {
						if(isExport) {
							if(isCommentFullName) {
								commentMap.put("editedBy", editedBy.getFirstName());
							} else {
								commentMap.put("editedBy", editedBy.getUsername());
							}
							
						} else {
							commentMap.put("editedBy", editedBy.toMap());
						}
					}
					commentMap.put("editedOn", comment.getUpdatedAt());
				}
				
				if(comment.getReplyToId() == null) {
					commentMap.put("level", 0);
					roots.add(comment.getId());
				} else {
					// A parent must be processed before its replies, which sorting by id gives
					// when replies have higher ids. Otherwise the parent's reply list and level
					// map do not exist yet.
					replies.get(comment.getReplyToId()).add(comment.getId());
					commentMap.put("level", ((Integer) ((Map) oComments.get(comment.getReplyToId())).get("level")) + 1);
				}
				
				if(canEditMainEntity != null) {
					boolean hasDeletePermission = canEditMainEntity;
					
					// The comment's owner may delete it even without edit rights on the main
					// entity.
					if(!hasDeletePermission && ownerId.equals(userId)) {
						hasDeletePermission = true;
					}
					
					commentMap.put("hasDeletePermission", hasDeletePermission);
				}
				
				oComments.put(comment.getId(), commentMap);
			}
		
			getCommentList(roots, replies, oComments, commentList);
		}
		return commentList;
	}
	
	/**
	 * Recursive preorder walk: each root is followed by its whole reply subtree before the next
	 * sibling, which is what places replies under their parents.
	 */
	private void getCommentList(List roots, Map replies, Map oComments, List commentList) {
		for(Object root : roots) {
			commentList.add(oComments.get(root));
			getCommentList((List) replies.get(root), replies, oComments, commentList);
		}
	}
	
	@Override
	public Comment save(Comment comment) {
		return save(comment, null);
	}
	
	/**
	 * A null id selects the create event types and an existing id the update types. The pre event
	 * carries the unsaved comment and the post event the instance returned by the save.
	 * eventSourceId is passed through unchanged and is null when called from save(Comment).
	 */
	public Comment save(Comment comment, Integer eventSourceId) {
		Long preEventType = null;
		Long postEventType = null;
		String preDesc = null;
		String postDesc = null;
		if(comment.getId() == null) {
			preEventType = EventType.REQUIREMENT_COMMENT_PRE_CREATE;
			preDesc = "comment elfore creation";
			postEventType = EventType.REQUIREMENT_COMMENT_POST_CREATE;
			postDesc = "comment created";
		} else {
			preEventType = EventType.REQUIREMENT_COMMENT_PRE_UPDATE;
			preDesc = "comment elfore updation";
			postEventType = EventType.REQUIREMENT_COMMENT_POST_UPDATE;
			postDesc = "comment updated";
		}
		/*
		 * Publish pre-save event
		 */
		CommentEvent preEvent = new CommentEvent(comment, preEventType, eventSourceId, preDesc);
		ctx.publishEvent(preEvent);
		
		/*
		 * Save object
		 */
		comment = super.save(comment);
		
		/*
		 * Publish post-save event
		 */
		CommentEvent postEvent = new CommentEvent(comment, postEventType, eventSourceId, postDesc);
		ctx.publishEvent(postEvent);
		return comment;
	}
	
	@Override
	public void remove(Long id, Integer eventSourceId) {
		Comment comment = null;
		// A null or 0 id, or an id with no stored comment, deletes nothing and publishes no event.
		if(id != null && id != 0)
			comment = get(id);
		
		if(comment != null) {
			/*
			 * Publish pre-delete event
			 */
			CommentEvent preEvent = new CommentEvent(comment, EventType.REQUIREMENT_COMMENT_POST_DELETE, eventSourceId, "comment before deletion");
			ctx.publishEvent(preEvent);
			
			/*
			 * Delete from DB
			 */
			super.remove(id);
			
			/*
			 * Publish post-delete event
			 */
			CommentEvent postEvent = new CommentEvent(comment, EventType.REQUIREMENT_COMMENT_POST_DELETE, eventSourceId, "comment deleted");
			ctx.publishEvent(postEvent);
		}
	}
	
	@Override
	public void remove(Long id) {
		remove(id, null);
	}
	
	/**
	 * Counts every comment row, whatever entity it is linked to.
	 */
	public Integer getCommentsCount() {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Comment.class);
		return Util.getCriteriaCount(c);
	}
	
	public List<Comment> getCommentsByIds(Collection<Long> ids) {
		// A null or empty id collection returns an empty list without running a query.
		if(ids != null && !ids.isEmpty()) {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Comment.class).add(SQLRestrictions.in("id", ids));
			return c.list();
		} else {
			return new ArrayList<Comment>();
		}
	}
	
	/**
	 * A replyToId of 0 is turned into null so the comment is treated as a root. Blank text is
	 * rejected. When result is non-null, commentService must also be non-null, because it is then
	 * called without a check.
	 */
	public Comment saveOrUpdateComment(Long orgId, Long projectId, Long commentId, Long entityId, String entityType, String commentText, Long replyToId, Map result, CommentService commentService, boolean isCommentFullName) throws RMsisException {
		Long userId = security.getUserId();
		
		replyToId = (replyToId != null && replyToId == 0) ? null : replyToId;
		
		if(commentText == null || commentText.trim().equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Comment text");
		}
		
		if(commentId != null && commentId > 0) {
			// For an edit, the link must tie this comment to the given entity, and only the owner
			// or a user with edit rights on the entity may change it.
			EntityLink el = entityLinkManager.get(entityId, entityType, commentId, "COMMENT");
			if(el == null)
				throw new RMsisException(ET.INVALID_ARGS, null);
			
			Comment existing = get(commentId);
			boolean isOwner = existing.getUserId() != null && existing.getUserId().equals(userId);
			if(!isOwner && (commentService == null || !commentService.canEditEntity(projectId, entityId))) {
				throw new RMsisException("You are not authrized to edit this comment.");
			}
		}
		
		Comment comment = saveOrUpdate(projectId, commentId, commentText, userId, replyToId, entityType, entityId, null, EventSource.RMT);
		
		if(result != null) {
			boolean hasEditPermission = commentService.canEditEntity(projectId, entityId);
			
			UserDao userDao = (UserDao) ctx.getBean("com.bravevex.dao.userDao");
			User user = userDao.get(userId);
			comment.setUser(user);
			
			commentService.postCommentInsert(orgId, entityId, result);
			
			// This Comment is only a carrier that getOrderedComments fills with the latest text.
			Comment latestComment = new Comment();
			result.put("comments", getOrderedCommentsByEntityId(orgId, entityType, entityId, latestComment, null, hasEditPermission, isCommentFullName));
			result.put("latestComment", latestComment.getText());
		}
		
		return comment;
	}

	@SuppressWarnings("unchecked")
	public void removeComment(Long orgId, Long projectId, Long entityId, String entityType, Long commentId, Map result, CommentService commentService, boolean isCommentFullName) throws RMsisException {
		if(projectId == null || entityId == null || commentId == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		EntityLink el = entityLinkManager.get(entityId, entityType, commentId, "COMMENT");
		
		if(el == null)
			throw new RMsisException(ET.INVALID_ARGS, null);

		Long userId = security.getUserId();
		Comment comment = get(commentId);
		boolean hasEditPermission = commentService.canEditEntity(projectId, entityId);
		
		if(hasEditPermission || comment.getUserId().equals(userId)) {
			comment.setIsHide(true);
			comment.setDeletedById(userId);
			getHibernateTemplate().saveOrUpdate(comment);
		} else {
			throw new RMsisException("You are not authrized to delete this comment.");
		}
		
		commentService.postCommentRemove(orgId, entityId, result);
		
		Comment latestComment = new Comment();
		result.put("comments", getOrderedCommentsByEntityId(orgId, entityType, entityId, latestComment, null, hasEditPermission, isCommentFullName));
		result.put("latestComment", latestComment.getText());
	}

	public void copyComments(Long projectId, String entityType, Map<Long, Long> oldNewEntityIdMap) throws RMsisException {
		for(Map.Entry<Long, Long> entry : oldNewEntityIdMap.entrySet()) {
			Long originalId = entry.getKey();
			Long copyId = entry.getValue();
			List<Comment> comments = getByEntityId(entityType, originalId);
		
			Map<Long, Comment> orderMap = new LinkedHashMap<Long, Comment>();
			// Repeated passes add each comment only once its parent has been placed. For example,
			// with ids 5 (reply to 7) and 7 (root), the first pass places 7 and the second places
			// 5.
			while(comments.size() != orderMap.size()) {
				for(Comment comment : comments) {
					if(orderMap.get(comment.getId()) == null && (comment.getReplyToId() == null || orderMap.get(comment.getReplyToId()) != null)) {
						orderMap.put(comment.getId(), comment);
					}
				}
			}
			
			Map<Long, Long> oldNewCommentIdMap = new HashMap<Long, Long>();
			for(Map.Entry<Long, Comment> commentEntry : orderMap.entrySet()) {
				Comment comment = commentEntry.getValue();
				// For a root comment the lookup key is null and finds nothing, so the clone also
				// stays a root. For a reply, the parent's clone id is already in the map because
				// of the ordering above.
				Long replyToId = oldNewCommentIdMap.get(comment.getReplyToId());
				Comment clone = clone(comment, replyToId);
				oldNewCommentIdMap.put(comment.getId(), clone.getId());
				entityLinkManager.create(projectId, copyId, entityType, clone.getId(), "COMMENT", false, null);
			}
		}
	}
	
	/**
	 * Copies the text, owner, editor, deleter and hidden flag. The reply target is the remapped
	 * id. Saving publishes the create events and assigns the new id.
	 */
	private Comment clone(Comment comment, Long replyToId) {
		Comment clone = new Comment();
		clone.setText(comment.getText());
		clone.setUserId(comment.getUserId());
		clone.setReplyToId(replyToId);
		clone.setEditedById(comment.getEditedById());
		clone.setDeletedById(comment.getDeletedById());
		clone.setIsHide(comment.getIsHide());
		return save(clone);
	}
	
}
