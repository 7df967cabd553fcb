/*
 * Named lookup entity for release states, with names unique across the table.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name="release_status", uniqueConstraints={@UniqueConstraint(columnNames={"name"})})
public class ReleaseStatus extends NameEntityImpl  {
	// Names of the expected rows; the unique constraint means a lookup by one of them matches at
	// most one row.
	public static String PLANNED = "Planned";
	public static String ONGOING = "On Going";
	public static String CLOSED = "Closed";
}
