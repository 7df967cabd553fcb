/*
 * Persists a named, described category in the category table and exposes it to change logging
 * through ChangeLogActivity.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ChangeLogActivity;
import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "category")
public class Category extends NameDescriptionEntityImpl implements ChangeLogActivity {

	/**
	 * The change-log text is the category name, while value and version stay null; all three are
	 * transient, so no column backs them.
	 */
	@Override
	@Transient
	public String getEntityStringValue() {
		return this.getName();
	}
	
	@Override
	@Transient
	public String getEntityValue() {
		return null;
	}

	@Override
	@Transient
	public String getEntityVersion() {
		return null;
	}
}
