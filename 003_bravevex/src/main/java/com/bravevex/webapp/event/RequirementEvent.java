/*
 * Wraps a Requirement as a domain event with type id, source and optional description, delegating
 * storage to DomainEvent.
 */
package com.bravevex.webapp.event;

import com.bravevex.rmsis.model.Requirement;

public class RequirementEvent extends DomainEvent{

	public RequirementEvent(Requirement entity, Long eventTypeId, Integer eventSource) {
		super(entity, eventTypeId, eventSource);
	}
	
	public RequirementEvent(Requirement entity, Long eventTypeId, Integer eventSource, String description) {
		super(entity, eventTypeId, eventSource, description);
	}
	
	/**
	 * Returns null when no entity is stored; otherwise it casts the stored entity, which the
	 * constructors set to a Requirement.
	 */
	public Requirement getRequirement(){
		Object entity = getEntity();
		if(entity != null){
			return (Requirement)entity;
		}
		return null;
	}
}
