/*
 * Stamps creation and update times on Hibernate entities that extend TimestampableEntity just
 * before they are inserted or updated. The bean registers itself when the session factory is
 * injected, so both callbacks run for inserts and updates through that factory. Each stamp is
 * written into the entity and into the event's state array, unless the entity asks to skip
 * auto-timestamping.
 */
package com.bravevex.webapp.listener;

import com.bravevex.rmsis.model.base.TimestampableEntity;

import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MySaveOrUpdateEventListener implements
	PreInsertEventListener, PreUpdateEventListener {

    /** Registers this listener with the session factory's pre-insert and pre-update events */
    @Autowired
    public void setSessionFactory(SessionFactory sessionFactory) {
	EventListenerRegistry registry = ((SessionFactoryImplementor) sessionFactory).getServiceRegistry().getService(EventListenerRegistry.class);
	registry.appendListeners(EventType.PRE_INSERT, this);
	registry.appendListeners(EventType.PRE_UPDATE, this);
    }

    /**
     * If the object is a TimestampableEntity without auto-timestamping
     * disabled, fill in missing "CreatedAt" and "UpdatedAt" fields.
     */
    @Override
    public boolean onPreInsert(PreInsertEvent event)
	    throws HibernateException {

	Object entity = event.getEntity();
	if (entity instanceof TimestampableEntity) {
	    TimestampableEntity orig = (TimestampableEntity) event.getEntity();
	    
	    if(!orig.getIgnoreAutoTimestamp() && orig.getCreatedAt() == null) {
	    	orig.setCreatedAt(new Date());
	    	// Hibernate writes from the state array it has already filled, so setting only the
	    	// entity field would leave this insert's column null; the slot is found by property
	    	// name.
	    	event.getState()[event.getPersister().getEntityMetamodel().getPropertyIndex("createdAt")] = orig.getCreatedAt();
	    }
	    if(!orig.getIgnoreAutoTimestamp() && orig.getUpdatedAt() == null) {
		orig.setUpdatedAt(new Date());
		event.getState()[event.getPersister().getEntityMetamodel().getPropertyIndex("updatedAt")] = orig.getUpdatedAt();
	    }
	}

	return false;
    }

    /**
     * If the object is a TimestampableEntity without auto-timestamping
     * disabled, update the existing entity's "UpdatedAt" field.
     */
    @Override
    public boolean onPreUpdate(PreUpdateEvent event)
	    throws HibernateException {
	Object entity = event.getEntity();
	if (entity instanceof TimestampableEntity) {
	    TimestampableEntity orig = (TimestampableEntity) event.getEntity();
	    
	    if(!orig.getIgnoreAutoTimestamp()) {
		// Unlike on insert, updatedAt is overwritten even when already set, so a caller's value is
		// replaced unless ignoreAutoTimestamp is true.
		orig.setUpdatedAt(new Date());
		event.getState()[event.getPersister().getEntityMetamodel().getPropertyIndex("updatedAt")] = orig.getUpdatedAt();
	    }
	}

	// Returning false lets Hibernate go on with the write; true would veto it.
	return false;
    }
}
