/*
 * Groups three lists of RequirementField objects, named save, insert and delete, so they can be
 * handed around as one value. The constructor stores the given list references and the getters
 * return those same lists, so a change made through either side is seen by the other.
 */
package com.bravevex.rmsis.importer;

import com.bravevex.rmsis.model.RequirementField;

import java.util.List;

public class RequirementFieldStructure {

	private List<RequirementField> saveRequirementFields;
	private List<RequirementField> insertRequirementFields;
	private List<RequirementField> deleteRequirementFields;

	public RequirementFieldStructure(List<RequirementField> saveRequirementFields, List<RequirementField> insertRequirementFields, List<RequirementField> deleteRequirementFields){
		this.saveRequirementFields = saveRequirementFields;
		this.insertRequirementFields = insertRequirementFields;
		this.deleteRequirementFields = deleteRequirementFields;
	}

	public List<RequirementField> getSaveRequirementFields() {
		return saveRequirementFields;
	}

	public List<RequirementField> getInsertRequirementFields() {
		return insertRequirementFields;
	}

	public List<RequirementField> getDeleteRequirementFields() {
		return deleteRequirementFields;
	}
}
