/*
 * JPA entity for the priority table, with every column inherited.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "priority")
public class Priority extends NameEntity {
}
