/*
 * A custom field definition in custom_field, with lazy lists of its options and of its project
 * links, each owned by the child's fieldId.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.CustomFieldEntityImpl;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "custom_field")
public class CustomField extends CustomFieldEntityImpl {
	List<FieldOption> options;
	List<ProjectCustomField> projectCustomFields;
	
	/**
	 * Property access names this property fieldOptions after the getter, not options after the
	 * field, and the metamodel uses that name.
	 */
	@OneToMany(fetch=FetchType.LAZY, mappedBy="fieldId")
	public List<FieldOption> getFieldOptions() {
		return options;
	}

	public void setFieldOptions(List<FieldOption> options) {
		this.options = options;
	}

	@OneToMany(fetch=FetchType.LAZY, mappedBy="fieldId")
	public List<ProjectCustomField> getProjectCustomFields() {
		return projectCustomFields;
	}

	public void setProjectCustomFields(List<ProjectCustomField> projectCustomFields) {
		this.projectCustomFields = projectCustomFields;
	}
	
	
	
}
