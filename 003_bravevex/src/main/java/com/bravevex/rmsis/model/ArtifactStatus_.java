/*
 * Static JPA metamodel for ArtifactStatus, adding only the color attribute to the inherited ones.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl_;
import com.bravevex.rmsis.model.enums.Color;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ArtifactStatus.class)
public abstract class ArtifactStatus_ extends ExternalNameDescriptionEntityImpl_ {
    /**
     * Matches the color property name, for criteria built from strings.
     */
    public static final String COLOR = "color";
	
	public static volatile SingularAttribute<ArtifactStatus, Color> color;
}
