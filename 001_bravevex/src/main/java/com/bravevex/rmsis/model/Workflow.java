/*
 * JPA entity for the workflow table, declaring no fields beyond its superclass.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table (name = "workflow")
public class Workflow extends NameDescriptionEntity {
}
