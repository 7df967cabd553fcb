/*
 * JPA entity for the criticality table, with every column inherited.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="criticality")
public class Criticality extends NameDescriptionEntity { }
