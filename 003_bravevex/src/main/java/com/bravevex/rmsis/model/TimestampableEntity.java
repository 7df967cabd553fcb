/*
 * Mapped superclass that adds created_at and updated_at columns to any entity extending it, both
 * written on insert and on update. ignoreAutoTimestamp lives only in memory: its getter is
 * @Transient, so it is never persisted and reads false on every freshly loaded instance.
 */
package com.bravevex.rmsis.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public class TimestampableEntity {

    private Date createdAt;
    private Date updatedAt;
    private Boolean ignoreAutoTimestamp = false;

    @Column(name="created_at", updatable = true, insertable = true)
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Column(name="updated_at", updatable = true, insertable = true)
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setIgnoreAutoTimestamp(Boolean ignoreAutoTimestamp) {
        this.ignoreAutoTimestamp = ignoreAutoTimestamp;
    }

    @Transient
    public Boolean getIgnoreAutoTimestamp() {
        return ignoreAutoTimestamp;
    }
}
