/*
 * Type lookup entity for artifacts in artifact_type, with no fields of its own; it takes name,
 * description and external-id columns from its parent, a unique key on external_id, remove and
 * unique_key, and an index on name.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalEntity;
import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "artifact_type", 
uniqueConstraints = { @UniqueConstraint(columnNames = { "external_id", "remove", "unique_key" })})
@org.hibernate.annotations.Table(appliesTo = "artifact_type", 
	indexes = {
		@Index(name = "a_t_n_idx", columnNames = {"name"})
	}
)
public class ArtifactType extends ExternalNameDescriptionEntityImpl implements ExternalEntity {

	public ArtifactType() {
		
	}
}
