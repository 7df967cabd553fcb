/*
 * Declares getter and setter pairs for two Date properties, createdAt and updatedAt, and a Boolean
 * ignoreAutoTimestamp property.
 */
package com.bravevex.rmsis.model.base;

import java.util.Date;

public interface TimestampableEntity {
	public Date getCreatedAt();
	public void setCreatedAt(Date createdAt);
	public Date getUpdatedAt();
	public void setUpdatedAt(Date updatedAt);
	public Boolean getIgnoreAutoTimestamp();
	public void setIgnoreAutoTimestamp(Boolean ignoreAutoTimestamp);
}
