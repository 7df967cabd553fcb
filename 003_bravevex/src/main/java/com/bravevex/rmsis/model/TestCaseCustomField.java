/*
 * Deprecated JPA entity for test-case custom fields, mapped to test_case_custom_field. Its common
 * columns come from CustomFieldEntityImpl, and it adds a lazily loaded list of TestCaseFieldOption
 * rows linked through their fieldId.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;
import com.bravevex.rmsis.model.base.CustomFieldEntityImpl;

import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "test_case_custom_field")
@Deprecated
public class TestCaseCustomField extends CustomFieldEntityImpl implements ToArrayMethod {
	
	List<TestCaseFieldOption> options;

	@OneToMany(fetch=FetchType.LAZY, mappedBy="fieldId")
	public List<TestCaseFieldOption> getFieldOptions() {
		return options;
	}

	public void setFieldOptions(List<TestCaseFieldOption> options) {
		this.options = options;
	}

	/**
	 * Delegates to the inherited toMap, so this class meets ToArrayMethod with the key set defined
	 * by CustomFieldEntityImpl.
	 */
	public Map toArray() {
		return toMap();
	}
}
