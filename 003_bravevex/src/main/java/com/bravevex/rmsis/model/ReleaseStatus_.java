/*
 * JPA static metamodel for ReleaseStatus; it adds nothing beyond the inherited name attributes.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl_;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=ReleaseStatus.class) 
public abstract class ReleaseStatus_  extends NameEntityImpl_{
}
