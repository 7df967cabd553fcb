/*
 * Persists a user comment in comment_tbl with its text, author, optional parent comment, editor,
 * deleter and hide flag, and its replies as a lazy inverse list. Each user or comment reference is
 * held both as a writable Long id column and as a read-only lazy association on the same column,
 * so the ids must be set to change what is stored. toMap flattens the comment into a map of plain
 * values, compareTo orders comments by id, and the ChangeLogActivity methods expose the text for
 * change logging.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;
import com.bravevex.rmsis.model.base.ChangeLogActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "comment_tbl")
public class Comment extends BaseEntityImpl implements EntityMap, Comparable<Comment>, ChangeLogActivity {
	private String text;
	private Long userId;
	private User user;
	private Long replyToId;
	private Comment replyTo;
	private List<Comment> replies;
	private Long editedById;
	private User editedBy;
	private Long deletedById;
	private User deletedBy;
	/**
	 * New comments start visible, because isHide is false unless it is set.
	 */
	private Boolean isHide = false;

	public Comment(){}
	
	/**
	 * Stored as a large object but read and written as an ordinary String through the Hibernate
	 * StringType mapping, with the column length set to 65535.
	 */
	@Column(name = "text", length = 65535)
	@Lob
	@Type(type = "org.hibernate.type.StringType")
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	@Column(name="user_id", insertable = true, updatable = true)
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	@Column(name="reply_to_id", insertable = true, updatable = true)
	public Long getReplyToId() {
		return replyToId;
	}
	
	public void setReplyToId(Long replyToId) {
		this.replyToId = replyToId;
	}
	/**
	 * With the PERSIST cascade, persisting this comment also persists a new, unsaved parent
	 * Comment assigned here. The reply_to_id column is still written only from replyToId.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name="reply_to_id", insertable = false, updatable = false)
	public Comment getReplyTo() {
		return this.replyTo;
	}
	
	public void setReplyTo(Comment replyTo) {
		this.replyTo = replyTo;
	}
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name="user_id", insertable = false, updatable = false)
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	
	@Column(name="deleted_by_id", insertable = true, updatable = true)
	public Long getDeletedById() {
		return deletedById;
	}
	public void setDeletedById(Long deletedById) {
		this.deletedById = deletedById;
	}
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name="deleted_by_id", insertable = false, updatable = false)
	public User getDeletedBy() {
		return deletedBy;
	}
	public void setDeletedBy(User user) {
		this.deletedBy = user;
	}
	
	@Column(name="edited_by_id", insertable = true, updatable = true)
	public Long getEditedById() {
		return editedById;
	}
	public void setEditedById(Long editedById) {
		this.editedById = editedById;
	}
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name="edited_by_id", insertable = false, updatable = false)
	public User getEditedBy() {
		return editedBy;
	}
	public void setEditedBy(User user) {
		this.editedBy = user;
	}
	
	@Column(name="is_hide")
	public Boolean getIsHide() {
		return isHide;
	}
	public void setIsHide(Boolean isHide) {
		this.isHide = isHide;
	}
	
	@Override
	public Map<String, Object> toMap() {
		// Only ids and plain fields go into the map, with no associations, so building it touches
		// no lazy proxy. The author id goes under the key ownerId.
		Map<String,Object> commentMap = new HashMap<String,Object>();
		commentMap.put("id", this.getId());
		commentMap.put("text", this.getText());
		commentMap.put("ownerId", this.getUserId());
		commentMap.put("replyToId", this.getReplyToId());
		commentMap.put("createdAt", this.getCreatedAt());
		commentMap.put("updatedAt", this.getUpdatedAt());
		
		commentMap.put("deletedById", deletedById);
		commentMap.put("editedById", editedById);
		commentMap.put("isHide", isHide);
		
		return commentMap;
	}
	
	/**
	 * The replies are the Comment rows whose replyToId equals this id. This side only reads them,
	 * so adding to the list does not set a reply's parent.
	 */
	@OneToMany(fetch=FetchType.LAZY, mappedBy="replyToId")
	public List<Comment> getReplies() {
		return replies;
	}
	
	public void setReplies(List<Comment> replies) {
		this.replies = replies;
	}

	@Override
	public int compareTo(Comment comment) {
		// Orders ascending by id; for example, ids 3 and 7 give -1. Both ids must be non-null,
		// since the comparison unboxes the Long values.
		if(this.getId() < comment.getId()) {
			return -1;
		} else if(this.getId() > comment.getId()) {
			return 1;
		}

		return 0;
	}

	@Override
	@Transient
	public String getEntityStringValue() {
		return this.getText();
	}

	@Override
	@Transient
	public String getEntityValue() {
		return null;
	}

	@Override
	@Transient
	public String getEntityVersion() {
		return null;
	}
}
