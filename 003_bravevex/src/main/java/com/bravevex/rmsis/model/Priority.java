/*
 * Priority entity built on WeightageEntity; a name repeats only with different remove or
 * unique_key values.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name="priority",uniqueConstraints = @UniqueConstraint(columnNames = {"name", "remove", "unique_key"}))
public class Priority extends WeightageEntity {
}
