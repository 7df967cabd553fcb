/*
 * Contract for domain events: an initializer plus getters for the five event values.
 */
package com.bravevex.webapp.event;

public interface DomainEventInterface {
	/**
	 * Interface fields are implicitly static final, so these are constant nulls; DomainEvent's
	 * fields of the same names hide them.
	 */
	Object entity = null;
	Long eventTypeId = null;
	Integer eventSourceId = null;
	String description = null;
	Object otherData = null;

	public void initialize(Object entity, Long eventTypeId, Integer eventSource, String description, Object otherData);
	public Object getEntity();
	public Long getEventTypeId();
	public Integer getEventSourceId();
	public String getDescription();
	public Object getOtherData();
}
