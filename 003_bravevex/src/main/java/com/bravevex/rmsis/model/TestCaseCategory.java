/*
 * Maps a test case category that has only a name, and gives the change log that name as its
 * readable value.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ChangeLogActivity;
import com.bravevex.rmsis.model.base.NameEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "test_case_category")
public class TestCaseCategory extends NameEntityImpl implements ChangeLogActivity {

	@Transient
	public String getEntityStringValue() {
		return getName();
	}

	/**
	 * Returns null, so the change log gets no value or version for a category, only its name.
	 */
	@Transient
	public String getEntityValue() {
		return null;
	}

	@Transient
	public String getEntityVersion() {
		return null;
	}
}
