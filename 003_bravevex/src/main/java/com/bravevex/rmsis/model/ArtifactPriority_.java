/*
 * Static JPA metamodel for ArtifactPriority; it declares nothing of its own beyond the inherited
 * attributes.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ArtifactPriority.class)
public abstract class ArtifactPriority_ extends ExternalNameDescriptionEntityImpl_ {

}
