/*
 * Wraps an Attachment as a domain event that carries an event type id and source code, hands all
 * of it to DomainEvent and casts it back on read.
 */
package com.bravevex.webapp.event;

import com.bravevex.rmsis.model.Attachment;

public class AttachmentEvent extends DomainEvent{

	public AttachmentEvent(Attachment entity, Long eventTypeId, Integer eventSource) {
		super(entity, eventTypeId, eventSource);
	}
	
	public AttachmentEvent(Attachment entity, Long eventTypeId, Integer eventSource, String description) {
		super(entity, eventTypeId, eventSource, description);
	}
	
	/**
	 * Returns null when no entity is stored; otherwise it casts the stored entity, which the
	 * constructors set to an Attachment.
	 */
	public Attachment getAttachment(){
		Object entity = getEntity();
		if(entity != null){
			return (Attachment)entity;
		}
		return null;
	}
}
