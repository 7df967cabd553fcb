/*
 * Entity for table resource_type, adding nothing to what it inherits.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="resource_type")
public class ResourceType extends NameEntity {
}
