/*
 * JPA entity on table field_type; its mapped fields all come from NameEntity.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="field_type")
public class FieldType extends NameEntity {

}
