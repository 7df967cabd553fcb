/*
 * Holds the description of one importable column: its id, display name, field type, allowed
 * options and validator map, plus optional custom-field ids. It can also turn that description
 * into a plain map. The static toArray applies the instance toArray to each field of a list and
 * keeps their order.
 */
package com.bravevex.rmsis.importer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericImporterField {

	String id;
	String fieldName;
	String fieldType;
	/**
	 * These stay null when the five-argument constructor is used, as it is for every field built
	 * from the static column tables.
	 */
	Long cfId = null;
	Long cfTypeId = null;
	List<String> options;
	Map<String, Object[]> validators;

	public GenericImporterField(String id, String fieldName, String fieldType, List<String> options, Map<String, Object[]> validators) {
		this(id, fieldName, fieldType, options, validators, null, null);
	}

	public GenericImporterField(String id, String fieldName, String fieldType, List<String> options, Map<String, Object[]> validators, Long cfId, Long cfTypeId) {
		this.id = id;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.options = options;
		this.validators = validators;
		this.cfId = cfId;
		this.cfTypeId = cfTypeId;
	}

	public static List<Map> toArray(List<GenericImporterField> gifs) {
		List<Map> list = new ArrayList<Map>();
		for (GenericImporterField gif : gifs) {
			list.add(gif.toArray());
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public List<String> getOptions() {
		return options;
	}

	public Map<String, Object[]> getValidators() {
		return validators;
	}

	public Long getCustomFieldId() {
		return cfId;
	}

	public Long getCustomFieldTypeId() {
		return cfTypeId;
	}

	/**
	 * The custom-field ids are not put in the map, and the options list and validators map go in
	 * as the same object references.
	 */
	public Map toArray() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("fieldName", fieldName);
		map.put("fieldType", fieldType);
		map.put("options", options);
		map.put("validators", validators);
		return map;
	}
}
