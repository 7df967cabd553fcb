/*
 * JPA entity for the category table, with every column inherited.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "category")
public class Category extends NameDescriptionEntity {
}
