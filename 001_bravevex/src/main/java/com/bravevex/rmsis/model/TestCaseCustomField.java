package com.bravevex.rmsis.model;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "test_case_custom_field")
@Deprecated
public class TestCaseCustomField extends CustomFieldEntity {
	
	List<TestCaseFieldOption> options;

	@OneToMany(fetch=FetchType.LAZY, mappedBy="fieldId")
	public List<TestCaseFieldOption> getFieldOptions() {
		return options;
	}

	public void setFieldOptions(List<TestCaseFieldOption> options) {
		this.options = options;
	}
}
