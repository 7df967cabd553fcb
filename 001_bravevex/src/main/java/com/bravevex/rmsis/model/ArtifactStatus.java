/*
 * JPA entity for the artifact_status table, with every column inherited.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "artifact_status")
public class ArtifactStatus extends NameDescriptionEntity {
}
