/*
 * Wraps a Comment as a domain event with type id, source and optional description, delegating
 * storage to DomainEvent.
 */
package com.bravevex.webapp.event;

import com.bravevex.rmsis.model.Comment;

public class CommentEvent extends DomainEvent{

	public CommentEvent(Comment entity, Long eventTypeId, Integer eventSource) {
		super(entity, eventTypeId, eventSource);
	}
	
	public CommentEvent(Comment entity, Long eventTypeId, Integer eventSource, String description) {
		super(entity, eventTypeId, eventSource, description);
	}
	
	/**
	 * Returns null when no entity is stored; otherwise it casts the stored entity, which the
	 * constructors set to a Comment.
	 */
	public Comment getComment(){
		Object entity = getEntity();
		if(entity != null){
			return (Comment)entity;
		}
		return null;
	}
}
