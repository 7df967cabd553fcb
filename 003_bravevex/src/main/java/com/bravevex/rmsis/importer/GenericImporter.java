/*
 * Keeps the state of a multi-step import from source columns into a table's target fields, with
 * subclasses supplying the rows and the validation hooks. setSourceFields checks for duplicate
 * column names. setFieldMapping builds the reverse mapping, runs the basic checks, and only then
 * scans every row to collect the values seen in list-type columns. setSourceTargetValueMap checks
 * those value mappings, and getTransformedRows turns each row into target values and option ids.
 * Error state is reset at the start of each setter step and accumulates until the next one.
 * toArray exposes everything to the caller.
 */
package com.bravevex.rmsis.importer;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.util.MultiValueMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class GenericImporter {

	/**
	 * The creation time in milliseconds joined with a random string, set once in the constructor.
	 */
	String id;
	String tableName;
	/**
	 * Keyed by target field name; addCustomFieldConf adds an entry for each custom field.
	 */
	Map<String, GenericImporterField> fieldConf;
	List<GenericImporterField> fields = new ArrayList<GenericImporterField>();
	List<String> sourceFields;
	/**
	 * Maps a source column name to a target field name; it stays null until setFieldMapping is
	 * called.
	 */
	Map<String, String> fieldMapping = null;
	/**
	 * Maps a target field name to every source column mapped to it, and is rebuilt from
	 * fieldMapping on each setFieldMapping.
	 */
	MultiValueMap<String, String> reverseFieldMapping = new MultiValueMap<String, String>();
	Map<String, String> extraConf = new HashMap<String, String>();
	/**
	 * Filled by validateFieldMapping with the values found in each list-type source column.
	 */
	MultiValueMap<String, String> sourceFieldValueMap = new MultiValueMap<String, String>(true);
	Map<String, List<Map>> targetFieldValueMap = new HashMap<String, List<Map>>();
	/**
	 * For each target field, maps an option's nestedOption text to its option id;
	 * getTransformedRows uses it to turn mapped values into ids.
	 */
	Map<String, Map<String, Long>> targetFieldHash = new HashMap<String, Map<String, Long>>();
	/**
	 * For each target field, maps a source value to a target value, or to COPY_SOURCE_VALUE to
	 * keep the source text.
	 */
	Map<String, Map<String, String>> sourceTargetValueMap = new HashMap<String, Map<String, String>>();
	Map<Long, String> fieldTypeHash = new HashMap<Long, String>();
	/**
	 * Per-line value errors, each held as a map built by addErrorLog.
	 */
	List<Map> errorLogs = new ArrayList<Map>();
	boolean hasErrors = false;
	String error = null;
	MultiValueMap<String, String> fieldErrors = new MultiValueMap<String, String>();

	public GenericImporter(String tableName) throws RMsisException {
		this.tableName = tableName;
		// The fields list is passed together with the table name when the field configuration is
		// loaded.
		this.fieldConf = GenericImporterFieldsConfiguration.getFieldConfigurationMap(tableName, fields);
		this.id = (new Date().getTime() + com.bravevex.Util.getRandomString());

	}

	abstract void postValidateFieldMapping();

	abstract void basicFieldMappingValidation();

	abstract void preValidateFieldMapping(List<List<String>> rows) throws RMsisException;

	abstract void postValidateFieldValueMapping() throws RMsisException;

	abstract boolean validateField(int lineNo, String sourceFieldName, GenericImporterField gif, String value, List<String> row);

	abstract List<List<String>> extractRows() throws RMsisException;

	public String getId() {
		return this.id;
	}

	public GenericImporterField getFieldConf(String fieldName) {
		return this.fieldConf.get(fieldName);
	}

	public List<String> getSourceFields() {
		return this.sourceFields;
	}

	/**
	 * Validation runs at once, so a duplicate header name sets the global error straight after
	 * upload.
	 */
	public void setSourceFields(List<String> sourceFields) {
		this.sourceFields = sourceFields;
		validateSourceFields();
	}

	public Map<Long, String> getFieldTypeHash() {
		return this.fieldTypeHash;
	}

	public Map<String, String> getFieldMapping() {
		return this.fieldMapping;
	}

	/**
	 * The full row scan runs only when basicGenericFieldMappingValidation reports no errors,
	 * because that method returns hasErrors.
	 */
	public void setFieldMapping(Map<String, String> fieldMapping) throws RMsisException {
		this.resetErrors();

		this.fieldMapping = fieldMapping;
		setReverseFieldMapping();
		if(!basicGenericFieldMappingValidation())
			validateFieldMapping();
	}

	public MultiValueMap<String, String> getReverseFieldMapping() {
		return this.reverseFieldMapping;
	}

	/**
	 * Entries with a null key or value are skipped. For example, {Title: name, Summary: name}
	 * gives name → [Title, Summary], in the map's iteration order.
	 */
	public void setReverseFieldMapping() {
		this.reverseFieldMapping.clear();
		if(fieldMapping != null) {
			Set<Entry<String, String>> set = fieldMapping.entrySet();
			for (Entry<String, String> entry : set)  {
				String key = entry.getKey();
				String value = entry.getValue();
				if(key != null && value != null){
					this.reverseFieldMapping.put(value, key);
				}
			}
		}
	}

	public void setExtraConfiguration(Map<String, String> extraConf) {
		this.extraConf = extraConf;
	}

	public Map<String, Map<String, String>> getSourceTargetValueMap() {
		return this.sourceTargetValueMap;
	}

	public void setSourceTargetValueMap(Map<String, Map<String, String>> sourceTargetValueMap) throws RMsisException {
		this.resetErrors();

		this.sourceTargetValueMap = sourceTargetValueMap;
		// Runs against the new map right after the errors are cleared.
		validateFieldValueMapping();
	}

	public Set<String> getFieldNames() {
		return this.fieldConf.keySet();
	}

	public Map<String, Map<String, Long>> getTargetFieldHash() {
		return this.targetFieldHash;
	}

	public void resetErrors() {
		this.error = null;
		this.hasErrors = false;
		this.fieldErrors.clear();
		this.errorLogs.clear();
	}

	public void setGlobalError(String error) {
		this.error = error;
		this.hasErrors = true;
	}

	public void setFieldError(String sourceFieldName, String error) {
		this.hasErrors = true;
		fieldErrors.put(sourceFieldName, error);
	}

	public boolean hasFieldError(String sourceFieldName) {
		if(fieldErrors.get(sourceFieldName) != null)
			return true;
		return false;
	}

	/**
	 * Blank header cells are skipped, so several empty columns never count as duplicates. The scan
	 * stops at the first repeat; for ["A", "", "", "A"] it flags the fourth cell.
	 */
	public void  validateSourceFields() {
		Set<String> fieldSet = new HashSet<String>();
		for (String sourceField : sourceFields) {

			if(sourceField.equals(""))
				continue;

			if(fieldSet.contains(sourceField)) {
				this.hasErrors = true;
				this.error = "Duplicate column names found in CSV header row. The CSV file header row should contain unique column names.";
				break;
			}
			fieldSet.add(sourceField);
		}
	}

	/**
	 * Both value maps are rebuilt from scratch on every call, and the rows are read again through
	 * the subclass.
	 */
	public void validateFieldMapping() throws RMsisException {
		sourceFieldValueMap.clear();
		sourceTargetValueMap.clear();
		List<List<String>> rows = extractRows();

		preValidateFieldMapping(rows);

		int count1 = rows.size();
		for (int i = 0; i < count1; i++){
			List<String> tokens = rows.get(i);

			if(isBlankRow(tokens)) {
				continue;
			}

			int count2 = sourceFields.size();
			for (int j = 0; j < count2; j++){
				String field = sourceFields.get(j);
				String targetField = fieldMapping.get(field);
				// Columns that are not mapped are ignored, and a row shorter than the header gives
				// "" for its missing cells.
				if(targetField != null) {
					GenericImporterField gif = this.fieldConf.get(targetField);
					String token = "";
					if(j < tokens.size()) {
						token = tokens.get(j);
					}

					if(validate(i+2, field, gif, token, tokens)) {
						// After a column has a field error, no further values are collected from
						// it.
						if(!hasFieldError(field)) {
							if(Util.isNotNullOrBlank(token)) {
								String fType = gif.getFieldType();

								if(fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
									sourceFieldValueMap.put(field, token);
								} else if (fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
									// When more than one source column feeds this target, each
									// cell is one value. Otherwise the cell is split on commas, so
									// "Red, Blue" becomes two values.
									if(reverseFieldMapping.get(targetField).size() > 1) {
										if(fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
											sourceFieldValueMap.put(field, Util.normalizeHierarchicalOption(token));
										} else {
											sourceFieldValueMap.put(field, token);
										}
									} else {
										if(fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
											sourceFieldValueMap.putList(field, Util.normalizeHierarchicalOptions(Util.split(token, ",", true)));
										} else {
											sourceFieldValueMap.putList(field, Util.split(token, ",", true));
										}
									}
								}
							} else if(gif.getOptions() != null && gif.getOptions().contains(ImporterConstants.NOT_NULL))  {
								sourceFieldValueMap.put(field, ImporterConstants.NULL_OR_BLANK_VALUE);
							}
						}
					} else {
						this.hasErrors = true;
					}
				}
			}
		}

		// The subclass hook runs even when rows produced errors.
		postValidateFieldMapping();
	}


	/**
	 * Every target that is neither multi-select nor hierarchical may have only one source column.
	 * Each extra column gets a field error naming the first; for example, a text target mapped
	 * from [Title, Summary] marks Summary. An empty mapping sets the global error instead. The
	 * subclass hook always runs before hasErrors is returned.
	 */
	public boolean basicGenericFieldMappingValidation() {
		Map map = reverseFieldMapping.getMap();
		if(!map.isEmpty()) {
			Set set = map.entrySet();
			for (Iterator it = set.iterator(); it.hasNext();)  {
				Entry pairs = (Entry)it.next();
				String key = (String)pairs.getKey();
				List<String> value = (List<String>)pairs.getValue();
				if(key != null && value != null){
					GenericImporterField gif = this.fieldConf.get(key);

					if(gif != null && !gif.getFieldType().equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) && !gif.getFieldType().equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
						if(value.size() > 1) {
							this.hasErrors = true;
							for (int i = 1; i < value.size() ; i++ ) {
								setFieldError(value.get(i), "Target Field is already mapped with source attribute \"" + value.get(0) +"\". The target field cannot be mapped to multiple source attributes.");
							}
						}
					}
				}
			}
		} else {
			this.hasErrors = true;
			this.error = "no source attributes mapped";
		}
		basicFieldMappingValidation();
		return this.hasErrors;
	}

	/**
	 * The target field is stored as the GenericImporterField object itself, not as its name.
	 */
	public void addErrorLog(int lineNo, String sourceFieldName, GenericImporterField gif, String value, String errMsg) {
		this.hasErrors = true;
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("lineNumber", lineNo);
		map.put("sourceFieldName", sourceFieldName);
		map.put("targetField", gif);
		map.put("sourceValue", value);
		map.put("errorMsg", errMsg);
		errorLogs.add(map);
	}

	/**
	 * Single-select, multi-select and hierarchical values skip the built-in checks. Other types
	 * check that required fields are not blank, then check the non-blank value by type. The
	 * subclass validateField is called only when the built-in checks pass, and its answer becomes
	 * the result.
	 */
	public boolean validate(int lineNo, String sourceFieldName, GenericImporterField gif, String value, List<String> row) {
		String ft = gif.getFieldType();

		boolean isValid = true;
		if(ft.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD) || ft.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || ft.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
			isValid = true;
		} else {
			String errMsg = "";

			Map<String, Object[]> validators = gif.getValidators();
			if(validators != null && validators.containsKey(ImporterConstants.REQUIRED_FIELD) && !Util.isNotNullOrBlank(value)) {
				errMsg = "The value cannot be left blank or null.";
			} else if(Util.isNotNullOrBlank(value)) {

				int defaultLength = 0;
				if(ft.equals(SimpleConstants.TEXT_FIELD)) {
					defaultLength = 255;
				} else if(ft.equals(SimpleConstants.PARAGRAPH_FIELD) ) {
					defaultLength = 65535;
				} else if(ft.equals(SimpleConstants.INTEGER_FIELD)){
					if(!Util.isNumeric(value)) {
						errMsg = "The value must be a valid integer.";
					}
				} else if(ft.equals(SimpleConstants.REAL_VALUE_FIELD)) {
					if(!Util.isReal(value)) {
						errMsg = "The value must be valid real value.";
					}
				} else if(ft.equals(SimpleConstants.DATE_FIELD)) {
					// The default date format is used unless extraConf holds a format under this
					// field's id.
					String format = "dd MMM yyyy";

					if(extraConf.get(gif.getId()) != null) {
						format = extraConf.get(gif.getId());
					}
					try {
						Util.getTimestamp(value, format.trim());
					} catch (ParseException e) {
						errMsg = "The value must be compatible with specified format \"" + format + "\".";
					}
				}

				// defaultLength stays 0 for integer, real and date fields, so only text (255) and
				// paragraph (65535) lengths are checked, after trimming. Because this check runs
				// last, a too-long value reports the length message.
				if(defaultLength > 0) {
					if(value.trim().length() > defaultLength) {
						errMsg = "The length cannot exceed " + defaultLength + " characters.";
					}
				}
			}

			if(!errMsg.equals("")) {
				addErrorLog(lineNo, sourceFieldName, gif, value, errMsg);
				isValid = false;
			}
		}

		if(isValid) {
			if(validateField(lineNo, sourceFieldName, gif, value, row)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flags only source values longer than 255 characters that are mapped to COPY_SOURCE_VALUE,
	 * recording the error under the target field id. The subclass hook runs only if no error is
	 * set, and the caller has just reset the errors.
	 */
	public void validateFieldValueMapping() throws RMsisException {
		Map<String, Map<String, String>> valueMap = this.sourceTargetValueMap;
		Iterator iter = valueMap.entrySet().iterator();
		while(iter.hasNext()) {
			Entry pairs = (Entry)iter.next();
			String targetFieldId = (String)pairs.getKey();
			Map<String, String> stValueMap = (Map<String, String>)pairs.getValue();

			if(stValueMap != null) {
				Iterator iterator = stValueMap.entrySet().iterator();

				while(iterator.hasNext()){
					Entry entry =(Entry) iterator.next();
					String sourceValue = (String) entry.getKey();
					String targetValue = (String) entry.getValue();

					if(targetValue != null && targetValue.equals(ImporterConstants.COPY_SOURCE_VALUE) && sourceValue != null && sourceValue.length() > 255) {
						this.setFieldError(targetFieldId, "Source value length exceeded the permissible limit of 255.");
					}
				}
			}
		}

		if(!this.hasErrors) {
			postValidateFieldValueMapping();
		}
	}

	/**
	 * Rows are read again and blank rows are skipped. Each kept row, even an empty one, becomes a
	 * map from target field name to a value. List values go through sourceTargetValueMap and then
	 * targetFieldHash to option ids; dates become timestamps, and any other value stays as the
	 * trimmed text.
	 */
	public List<Map<String, Object>> getTransformedRows() throws RMsisException {
		List<List<String>> rows = extractRows();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (List<String> row : rows)  {
			Map<String, Object> transferredRow = new HashMap<String, Object>();

			if(isBlankRow(row)) {
				continue;
			}

			int count2 = sourceFields.size();
			for (int j = 0; j < count2; j++){
				String field = sourceFields.get(j);
				String targetField = fieldMapping.get(field);
				if(targetField != null) {
					GenericImporterField gif = fieldConf.get(targetField);

					String token = "";
					if(j < row.size()){
						token = row.get(j).trim();
					}

					String fieldType = gif.getFieldType();

					if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
						String targetValue = null;
						if(Util.isNotNullOrBlank(token)){
							targetValue = sourceTargetValueMap.get(targetField).get(token);
						} else if(gif.getOptions() != null && gif.getOptions().contains(ImporterConstants.NOT_NULL)) {
							targetValue = sourceTargetValueMap.get(targetField).get(ImporterConstants.NULL_OR_BLANK_VALUE);
						}

						// An unmapped value leaves the target out of the row. COPY_SOURCE_VALUE
						// keeps the cell text, which is then looked up as an option key.
						if(targetValue != null) {
							if(targetValue.equals(ImporterConstants.COPY_SOURCE_VALUE)) {
								targetValue = token;
							}
							transferredRow.put(targetField, targetFieldHash.get(targetField).get(targetValue));
						}
					} else if(fieldType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
						// The list is shared by every source column mapped to the same target. For
						// example, columns Tag1 and Tag2 both mapped to tags fill one list.
						List multi = (List)transferredRow.get(targetField);
						if(multi == null) {
							multi = new ArrayList();
							transferredRow.put(targetField, multi);
						}

						List<String> multiTokens = new ArrayList<String>();

						// Splits cells the same way validateFieldMapping does, so the lookup keys
						// match the values collected there.
						if(reverseFieldMapping.get(targetField).size() > 1) {
							multiTokens.add(token);
						} else {
							multiTokens.addAll(Util.split(token, ",", true));
						}

						for (String multiToken1 : multiTokens)  {
							String multiToken = multiToken1.trim();
							if(fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
								multiToken = Util.normalizeHierarchicalOption(multiToken);
							}

							String targetValue = null;
							if(Util.isNotNullOrBlank(multiToken)){
								targetValue = sourceTargetValueMap.get(targetField).get(multiToken);
							} else if(gif.getOptions() != null && gif.getOptions().contains(ImporterConstants.NOT_NULL)) {
								targetValue = sourceTargetValueMap.get(targetField).get(ImporterConstants.NULL_OR_BLANK_VALUE);
							}
							if(targetValue != null) {
								if(targetValue.equals(ImporterConstants.COPY_SOURCE_VALUE)) {
									targetValue = multiToken;
								}

								if(fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
									// The target value is normalized again, because the
									// targetFieldHash keys come from nestedOption.
									targetValue = Util.normalizeHierarchicalOption(targetValue);
								}
								Object multiTokenValue = targetFieldHash.get(targetField).get(targetValue);

								// Repeated values are added once, so "Red,Red" yields a single id.
								if(!multi.contains(multiTokenValue)) {
									multi.add(multiTokenValue);
								}
							}
						}
					} else {
						if(fieldType.equals(SimpleConstants.DATE_FIELD)) {
							try {
								String format = "dd MMM yyyy";

								if(extraConf.get(gif.getId()) != null) {
									format = extraConf.get(gif.getId());
								}
								transferredRow.put(targetField, Util.getTimestamp(token, format.trim()));
							} catch (ParseException pe) {
								// A date that does not parse here ends the whole transform with an
								// exception instead of adding a line error.
								throw new RMsisException(pe.getMessage(), pe);
							}
						} else {
							transferredRow.put(targetField, token);
						}
					}
				}
			}

			list.add(transferredRow);
		}
		return list;
	}

	/**
	 * A null row, or one whose cells are all null or whitespace, is blank; for example, ["", "  ",
	 * null].
	 */
	public boolean isBlankRow(List<String> row) {
		if(row != null) {
			for (String aRow : row)  {
				if(aRow != null && !aRow.trim().equals("")) {
					return false;
				}
			}
		} else {
			return true;
		}
		return true;
	}

	/**
	 * Adds one importer field per custom field, keyed by field name and labelled with the prefix
	 * plus the name with its unit; fieldTypeHash also replaces this instance's map. Date fields
	 * get the default format in extraConf. List-type fields get the CREATE_NEW option when global
	 * with createNewGlobal, or local with createNewLocal; a null isGlobal gets neither. The option
	 * rows are then grouped by field and indexed into targetFieldHash.
	 */
	public void addCustomFieldConf(String prefix, List<CustomField> cfs, Map<Long, String> fieldTypeHash, List<Map> foListMap, boolean createNewLocal, boolean createNewGlobal) throws RMsisException {
		Map<Long, String> fIdNameHash = new HashMap<Long, String>();
		this.fieldTypeHash = fieldTypeHash;
		List<String> listTypeFieldTypes = com.bravevex.Util.getListTypeFields();
		List<String> listTypeFieldNames = new ArrayList<String>();
		for (CustomField cf : cfs) {
			String fType = fieldTypeHash.get(cf.getFieldTypeId());
			List<String> options = new ArrayList<String>();
			if(fType.equals(SimpleConstants.DATE_FIELD)) {
				extraConf.put(cf.getFieldName(), "dd MMM yyyy");
			} else if(listTypeFieldTypes.contains(fType)) {

				listTypeFieldNames.add(cf.getFieldName());

				if(cf.getIsGlobal() != null && cf.getIsGlobal() && createNewGlobal) {
					options.add(ImporterConstants.CREATE_NEW);
				} else if(cf.getIsGlobal() != null && !cf.getIsGlobal() && createNewLocal) {
					options.add(ImporterConstants.CREATE_NEW);
				}
			}
			GenericImporterField gif = new GenericImporterField(cf.getFieldName(), prefix + com.bravevex.Util.getCustomFieldNameWithUnit(cf), fType,options, null, cf.getId(), cf.getFieldTypeId());
			fieldConf.put(cf.getFieldName(), gif);
			fields.add(gif);

			fIdNameHash.put(cf.getId(), cf.getFieldName());
		}

		MultiValueMap<String, Map> fieldOptions = new MultiValueMap<String, Map>();
		for (Map foMap : foListMap) {
			// Each option map from the caller is changed in place, with a "label" added.
			foMap.put("label", foMap.get("option"));
			// Options whose fieldId does not match one of the given custom fields are skipped.
			String fName = fIdNameHash.get(com.bravevex.Util.getLong(foMap.get("fieldId")));
			if(fName != null) {
				fieldOptions.put(fName, foMap);

				Map<String, Long> hash = this.targetFieldHash.get(fName);
				if(hash == null) {
					hash = new HashMap<String, Long>();
					this.targetFieldHash.put(fName, hash);
				}
				hash.put(com.bravevex.Util.getString(foMap.get("nestedOption")), com.bravevex.Util.getLong(foMap.get("id")));
			}
		}

		// Every list-type field gets at least an empty hash, even one with no options.
		for (String fName : listTypeFieldNames) {
			if(this.targetFieldHash.get(fName) == null) {
				this.targetFieldHash.put(fName, new HashMap<String, Long>());
			}
		}
		targetFieldValueMap.putAll(fieldOptions.getMap());
	}

	/**
	 * Collects the error state, configuration, mappings and collected values into one map, with
	 * the MultiValueMap fields given as plain maps.
	 */
	public Map toArray() {

		Map<String,Object> map = new HashMap<String,Object>();

		map.put("hasErrors", this.hasErrors);
		map.put("error", this.error);
		map.put("fieldErrors", this.fieldErrors.getMap());
		map.put("errorLogs", this.errorLogs);

		map.put("id", id);
		map.put("tableName", tableName);

		map.put("fields", GenericImporterField.toArray(fields));
		map.put("fieldConf", fieldConf);
		map.put("fieldMapping", fieldMapping);
		map.put("reverseFieldMapping", reverseFieldMapping.getMap());
		map.put("extraConf", extraConf);
		map.put("sourceFields", sourceFields);
		map.put("sourceFieldValueMap", sourceFieldValueMap.getMap());
		map.put("targetFieldValueMap", targetFieldValueMap);
		map.put("sourceTargetValueMap", sourceTargetValueMap);
		return map;
	}
}
