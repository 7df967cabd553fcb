package com.bravevex.webapp.listener;

import com.bravevex.rmsis.model.base.TimestampableEntity;

import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;

public class MySaveOrUpdateEventListener implements
	PreInsertEventListener, PreUpdateEventListener {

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
	    }
	    if(!orig.getIgnoreAutoTimestamp() && orig.getUpdatedAt() == null) {
		orig.setUpdatedAt(new Date());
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
		orig.setUpdatedAt(new Date());
	    }
	}

	return false;
    }
}
