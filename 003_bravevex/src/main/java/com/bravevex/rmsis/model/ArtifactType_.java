/*
 * Static JPA metamodel for ArtifactType; it declares nothing beyond the inherited attributes.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ArtifactType.class)
public abstract class ArtifactType_ extends ExternalNameDescriptionEntityImpl_ {

}
