/*
 * Wraps a RequirementDependency as a domain event with type id, source and optional description,
 * delegating storage to DomainEvent and casting back on read.
 */
package com.bravevex.webapp.event;

import com.bravevex.rmsis.model.RequirementDependency;

public class RequirementDependencyEvent extends DomainEvent{

	public RequirementDependencyEvent(RequirementDependency entity, Long eventTypeId, Integer eventSource) {
		super(entity, eventTypeId, eventSource);
	}
	
	public RequirementDependencyEvent(RequirementDependency entity, Long eventTypeId, Integer eventSource, String description) {
		super(entity, eventTypeId, eventSource, description);
	}
	
	/**
	 * Returns null when no entity is stored; otherwise it casts the stored entity, which the
	 * constructors set to a RequirementDependency.
	 */
	public RequirementDependency getRequirementDependency(){
		Object entity = getEntity();
		if(entity != null){
			return (RequirementDependency)entity;
		}
		return null;
	}
}
