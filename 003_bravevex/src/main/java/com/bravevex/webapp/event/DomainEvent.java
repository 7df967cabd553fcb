/*
 * Spring application event that carries a domain entity, a numeric event type, a source code, and
 * an optional description and extra data. Each constructor passes the entity to ApplicationEvent
 * as its source and then sets the same fields through initialize.
 */
package com.bravevex.webapp.event;

import org.springframework.context.ApplicationEvent;

public class DomainEvent extends ApplicationEvent implements DomainEventInterface {
	
	Object entity;
	Long eventTypeId;
	Integer eventSourceId;
	String description;
	Object otherData;
	
	/**
	 * The entity must not be null, because ApplicationEvent, like EventObject, rejects a null
	 * source.
	 */
	public DomainEvent(Object entity, Long eventTypeId, Integer eventSource) {
		super(entity);
		this.initialize(entity, eventTypeId, eventSource, null, null);
	}
	
	public DomainEvent(Object entity, Long eventTypeId, Integer eventSource, String description) {
		super(entity);
		this.initialize(entity, eventTypeId, eventSource, description, null);
	}
	
	public DomainEvent(Object entity, Long eventTypeId, Integer eventSource, String description, Object otherData) {
		super(entity);
		this.initialize(entity, eventTypeId, eventSource, description, otherData);
	}
	
	/**
	 * This method is public and can reset all five fields, but the ApplicationEvent source keeps
	 * the entity given at construction.
	 */
	public void initialize(Object entity, Long eventTypeId, Integer eventSource, String description, Object otherData){
		this.entity = entity;
		this.eventTypeId = eventTypeId;
		this.eventSourceId = eventSource;
		this.description = description;
		this.otherData = otherData;
	}
	
	public Object getEntity(){
		return entity;
	}

	public Long getEventTypeId(){
		return eventTypeId;
	}

	public Integer getEventSourceId(){
		return eventSourceId;
	}

	public String getDescription(){
		return description;
	}

	public Object getOtherData(){
		return otherData;
	}

}
