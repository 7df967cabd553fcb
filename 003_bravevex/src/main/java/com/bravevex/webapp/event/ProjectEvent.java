/*
 * Wraps a Project as a domain event with type id, source and optional description, delegating
 * storage to DomainEvent.
 */
package com.bravevex.webapp.event;

import com.bravevex.rmsis.model.Project;

public class ProjectEvent extends DomainEvent{

	public ProjectEvent(Project entity, Long eventTypeId, Integer eventSource) {
		super(entity, eventTypeId, eventSource);
	}
	
	public ProjectEvent(Project entity, Long eventTypeId, Integer eventSource, String description) {
		super(entity, eventTypeId, eventSource, description);
	}
	
	/**
	 * Returns null when no entity is stored; otherwise it casts the stored entity, which the
	 * constructors set to a Project.
	 */
	public Project getProject(){
		Object entity = getEntity();
		if(entity != null){
			return (Project)entity;
		}
		return null;
	}
}
