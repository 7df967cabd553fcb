/*
 * JPA entity on table artifact_priority, adding no fields beyond those its superclass maps.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="artifact_priority")
public class ArtifactPriority extends ExternalNameDescriptionEntity {

}
