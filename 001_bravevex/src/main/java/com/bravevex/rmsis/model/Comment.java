/*
 * Maps a threaded comment as a JPA entity. Its author and parent comment are each stored as a
 * writable id plus a read-only relationship on the same column. Replies are the comments whose
 * reply_to_id points back to this one, and removing a comment through the entity manager cascades
 * removal to its replies, level by level. toArray exposes the author's name, email and id.
 * compareTo orders comments by id, which lets collections of them be sorted.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;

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

@Entity
@Table(name="comment")
public class Comment extends BaseEntity implements ToArrayMethod, Comparable<Comment> {

	private String text;
	private Long userId;
	private User user;
	private Long replyToId;
	private Comment replyTo;
	private List<Comment> replies;

	@Column(name="text", length=65535)
	@Lob
	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Whitespace-only text is normalized to null. For example, "\t" becomes null, while
		// non-blank text is stored untrimmed.
		if(text != null && text.trim().equals("")){
			text = null;
		}
		this.text = text;
	}

	@Column(name="user_id", insertable=true, updatable=true)
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Column(name="reply_to_id", insertable=true, updatable=true)
	public Long getReplyToId() {
		return replyToId;
	}

	public void setReplyToId(Long replyToId) {
		this.replyToId = replyToId;
	}

	/**
	 * This side is lazy and read-only. Set replyToId to attach a reply; a null replyToId marks a
	 * top-level comment.
	 */
	@ManyToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
    @JoinColumn(name="reply_to_id", insertable=false, updatable=false)
	public Comment getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(Comment replyTo) {
		this.replyTo = replyTo;
	}

	@ManyToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="user_id", insertable=false, updatable=false)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/* (non-Javadoc)
	 * @see com.bravevex.ToArrayMethod#toArray()
	 */
	@Override
	public Map toArray() {
		Map commentMap = new HashMap();

		commentMap.put("id", getId());
		commentMap.put("text", getText());
		// When there is no user, "owner" and "ownerId" are put as null, but "ownerEmail" is left
		// out entirely. Callers must therefore handle a missing key, not only a null value.
		if(getUser() != null){
			commentMap.put("owner", getUser().getUsername());
			commentMap.put("ownerEmail", getUser().getEmail());
			commentMap.put("ownerId", getUserId());
		}else{
			commentMap.put("owner", null);
			commentMap.put("ownerId", null);
		}
		commentMap.put("replyToId", getReplyToId());
		commentMap.put("createdAt", getCreatedAt());
		commentMap.put("updatedAt", getUpdatedAt());

		return commentMap;
	}

	@OneToMany(fetch=FetchType.LAZY, mappedBy="replyToId", cascade=CascadeType.REMOVE)
	public List<Comment> getReplies() {
		return replies;
	}

	public void setReplies(List<Comment> replies) {
		this.replies = replies;
	}

	/**
	 * The Long ids are unboxed by the < and > operators, so they are compared by value. For
	 * example, ids 5 and 9 give -1, and 9 and 5 give 1. Both comments must have a non-null id, or
	 * unboxing throws a NullPointerException.
	 */
	public int compareTo(Comment comment) {
		if(this.getId() < comment.getId())
			return -1;
		
		if(this.getId() > comment.getId())
			return 1;
		
		return 0;
	}
}
