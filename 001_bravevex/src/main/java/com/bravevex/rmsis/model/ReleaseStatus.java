/*
 * Entity for table release_status, adding no fields to those it inherits.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="release_status")
public class ReleaseStatus extends NameEntity {

}
