/*
 * Workflow entity with no fields of its own; it inherits name and description, and the table
 * enforces a unique name.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "workflow", uniqueConstraints = {@UniqueConstraint(columnNames={"name"})})
public class Workflow extends NameDescriptionEntityImpl {
}
