/*
 * Static helpers for custom fields on imported and displayed entities: they group field types,
 * build and normalize hierarchical "A / B / C" option paths, and render stored field values as
 * display text. During import, raw values become FieldOption and EntityField objects. The
 * importer's caller-supplied lists and maps collect the options, deletions, updates and new
 * fields. Display code needs a field-type hash (type id to type name) and an option hash (stored
 * option value to option text). Option trees are flattened depth-first with level, padding and
 * full path. Request parameters named "CustomField-<id>" are turned into filter maps and footer
 * text.
 */
package com.bravevex.utils;

import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.importer.GenericImporter;
import com.bravevex.rmsis.importer.GenericImporterField;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.base.BaseEntityImpl;
import com.bravevex.rmsis.model.base.CustomFieldEntityImpl;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.webapp.util.ResponseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.MultiKeyMap;

public class CFUtils {
	/**
	 * Private so the class, which holds only static methods, is never instantiated.
	 */
	private CFUtils(){
		
	}
	
	/**
	 * Each call builds a new list, so a caller may change the result without affecting others.
	 */
	public static List<String> getListTypeFields(){
		List<String> fields = new ArrayList<String>();
		fields.add(SimpleConstants.SINGLE_SELECT_LIST_FIELD);
		fields.add(SimpleConstants.MULTI_SELECT_LIST_FIELD);
		fields.add(SimpleConstants.HIERARCHICAL_VIEW_FIELD);
		return fields;
	}
	
	/**
	 * Single-select appears here and in the list-type group; the formatting methods test this
	 * group first, so a single-select value is rendered as one option.
	 */
	public static List<String> getSingleValueFields(){
		List<String> fields = new ArrayList<String>();
		fields.add(SimpleConstants.TEXT_FIELD);
		fields.add(SimpleConstants.RICH_TEXT_AREA_FIELD);
		fields.add(SimpleConstants.INTEGER_FIELD);
		fields.add(SimpleConstants.REAL_VALUE_FIELD);
		fields.add(SimpleConstants.DATE_FIELD);
		fields.add(SimpleConstants.SINGLE_SELECT_LIST_FIELD);
		fields.add(SimpleConstants.JIRA_SPECIAL_FIELD);
		
		return fields;
	}

	public static List<String> getMultiValueFields(){
		List<String> fields = new ArrayList<String>();
		fields.add(SimpleConstants.MULTI_SELECT_LIST_FIELD);
		fields.add(SimpleConstants.HIERARCHICAL_VIEW_FIELD);
		
		return fields;
	}
	
	/**
	 * Rich text and the JIRA special type are left out, so the formatting methods check those two
	 * separately.
	 */
	public static List<String> getTextTypeFields(){
		List<String> fields = new ArrayList<String>();
		fields.add(SimpleConstants.TEXT_FIELD);
		fields.add(SimpleConstants.INTEGER_FIELD);
		fields.add(SimpleConstants.REAL_VALUE_FIELD);
				
		return fields;
	}
	
	/**
	 * Keeps input order; a null element becomes "".
	 */
	public static List<String> normalizeHierarchicalOptions(List<String> optionValues){
		List<String> finalTokens = new ArrayList<String>();
		for(String optionValue : optionValues){
			finalTokens.add(normalizeHierarchicalOption(optionValue));
		}
		
		return finalTokens;
	}
	
	/**
	 * Trims each "/"-separated part and rejoins with " / ", e.g. " A/ B /C " gives "A / B / C";
	 * null or "" gives "". This path format matches the keys built in getHierarchicalFieldOptions.
	 */
	public static String normalizeHierarchicalOption(String optionValue){
		String finalToken = null;
		if(optionValue != null) {
			String[] tokens = optionValue.split("/");
			for(String token : tokens) {
				if(finalToken == null) {
					finalToken = "";
				} else {
					finalToken += " / ";
				}
				finalToken += token.trim();
			}
		}
		
		return finalToken == null ? "" : finalToken;
	}
	
	/**
	 * Walks each prefix of the path and creates a FieldOption only for levels found in neither
	 * map; optionValue must not be null. Example "A/B/C" with "A" stored as id 5: "A" sets
	 * parentFOId 5, "A / B" becomes a new option "B" under id 5, and "A / B / C" a new option "C"
	 * under object B. Only the new options are returned.
	 */
	private static List<FieldOption> getHierarchicalFieldOptions(Long fieldId, String optionValue, Map<String, Long> targetFieldHash, Map<String, FieldOption> newTargetFieldHash) {
		List<FieldOption> fos = new ArrayList<FieldOption>();
		String[] tokens = optionValue.split("/");
		// A value of only slashes, such as "/", splits to no tokens and yields an empty list.
		if(tokens.length > 0) {
			FieldOption parentFO = null;
			Long parentFOId = null;
			
			int count = tokens.length;
			for(int i=1; i <= count; i++) {
				// Rebuilds the normalized key for the first i tokens, e.g. i=2 gives "A / B".
				String finalToken = tokens[0].trim();
				for(int j=1; j < i; j++) {
					finalToken += " / " + tokens[j].trim();
				}
				
				String correspondingToken = tokens[i-1].trim();
				
				// Stored options (targetFieldHash) are checked before ones created earlier in this
				// import, so no level is created twice.
				if(targetFieldHash.get(finalToken) ==  null && newTargetFieldHash.get(finalToken) == null) {
					FieldOption fo = EntityFiller.fillFieldOption(null, fieldId, correspondingToken, null);
					// A parent is linked by id when it is already stored, or by object when it was
					// created in this import and has no id yet; only one of the two is ever set.
					if(parentFOId != null) {
						fo.setParentFieldOptionId(parentFOId);
					} else if (parentFO != null) {
						fo.setParentFieldOption(parentFO);
					}
					fos.add(fo);
					
					parentFO = fo;
					parentFOId = null;
					
					// Recorded under the normalized path so later values sharing this prefix reuse
					// the new option.
					newTargetFieldHash.put(finalToken, fo);
					
					// The leaf is also keyed by the raw input value, so a lookup by the
					// unnormalized text finds it.
					if(i == count) {
						newTargetFieldHash.put(optionValue, fo);
					}
				} else if (targetFieldHash.get(finalToken) !=  null) {
					parentFOId = targetFieldHash.get(finalToken);
					parentFO = null;
				} else if (newTargetFieldHash.get(finalToken) != null) {
					parentFO = newTargetFieldHash.get(finalToken);
					parentFOId = null;
				}
			}
            return fos;
		} else {
			return fos;
		}
	}
	
	/**
	 * Dispatches on the custom field's type. Single- and multi-select values become one option
	 * each without checking targetFieldHash, while hierarchical values go through the path
	 * builder. It throws INVALID_ARGS without a type hash or a known type, ENTITY_NOT_FOUND
	 * without a custom field id, and a plain error for any other type.
	 */
	public static List<FieldOption> fillImportedFieldOption(GenericImporter importer, Map<String, Long> targetFieldHash, GenericImporterField gif, String value, Map<String, FieldOption> newTargetFieldHash) throws RMsisException {
		List<FieldOption> fos = new ArrayList<FieldOption>();
		Map<Long, String> fieldTypeHash = importer.getFieldTypeHash();
                
		if(fieldTypeHash != null) {
			Long cfId =  gif.getCustomFieldId();
			if(cfId != null) {
				String fieldType = fieldTypeHash.get(gif.getCustomFieldTypeId());
				if(fieldType != null) {
					if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) || fieldType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD)) {
						FieldOption fo = EntityFiller.fillFieldOption(null, cfId, value, null);
						newTargetFieldHash.put(fo.getOption(), fo);
						fos.add(fo);
					} else if (fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
						fos.addAll(getHierarchicalFieldOptions(cfId, value, targetFieldHash, newTargetFieldHash));
					} else {
						throw new RMsisException("Field Type not supported.");
					}
					return fos;
				}
				throw new RMsisException(ET.INVALID_ARGS, null);
			}
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Custom Field");
		}
		throw new RMsisException(ET.INVALID_ARGS, null);
	}
	
	/**
	 * Keys the result by field name, so fields sharing a name overwrite one another. A null map
	 * makes every field take defaultValue, and each value is wrapped by
	 * ResponseUtils.wrapWithFontSize.
	 */
	public static Map<String, String> getViewableCustomFieldMap(Map<Long, String> customFieldMap, List<CustomField> customFieldList, String defaultValue) {
		if (customFieldMap == null) {
			customFieldMap = new HashMap<Long, String>();
		}
		
		Map<String, String> fieldMap = new HashMap<String, String>();
		
		for(CustomField cf : customFieldList) {
			String value = customFieldMap.get(cf.getId());
			if (value == null) {
				value = defaultValue;
			}
			fieldMap.put(cf.getName(), ResponseUtils.wrapWithFontSize(value));
		}
		
		return fieldMap;
	}
	
	/**
	 * Uses ", " between list options, appends units, passes retainCRLF and retainRichText as the
	 * CRLF and rich-text flags of the full overload, and sets isPDF false.
	 */
	public static Map<Long, String> getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, List<CustomField> customFieldList, Map<Long, String> fTypeHash, Map<String, String> optionHash, boolean retainCRLF, boolean retainRichText) {
		return getViewableCustomFieldMap(reqFieldMap, customFieldList, fTypeHash, optionHash, ", ", true, retainCRLF, retainRichText, false);
	}
	
	public static String getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, CustomField cf, Map<Long, String> fTypeHash, Map<String, String> optionHash) {
		return getViewableCustomFieldMap(reqFieldMap, cf, fTypeHash, optionHash, ", ", true);
	}
	
	/**
	 * Returns null when the map, the field's values or a known type is missing. Single-value types
	 * use only the first value: text-like values get the unit appended, dates are read as epoch
	 * milliseconds and shown as "dd MMM yyyy", and single-select values are looked up in
	 * optionHash. Multi-value types join looked-up option texts, e.g. ["3","7"] with {3:Red,
	 * 7:Blue} gives "Red, Blue".
	 */
	public static String getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, CustomField cf, Map<Long, String> fTypeHash, Map<String, String> optionHash, String listSeparator, boolean addUnits) {
		String returnValue = null;
		
		if(reqFieldMap != null) {
			List<String> textTypeFields = CFUtils.getTextTypeFields();
			String fType = fTypeHash.get(cf.getFieldTypeId());
			List<String> values = reqFieldMap.get(cf.getId());
			if(values != null) {
				List<String> singleValueFields = CFUtils.getSingleValueFields();
				List<String> multiValueFields = CFUtils.getMultiValueFields();
				
				// A type id missing from fTypeHash gives a null fType, which matches neither
				// group, so no equals call is made on it.
				if(singleValueFields.contains(fType)) {
					if(!values.isEmpty()){
						String value = values.get(0);
						if(textTypeFields.contains(fType) || fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD) || fType.equals(SimpleConstants.JIRA_SPECIAL_FIELD)) {
							String valueStr = value;
							if(cf.getFieldUnit() != null && addUnits) {
								valueStr = valueStr + " " + cf.getFieldUnit();
							}
							
							returnValue = valueStr;
						} else if (fType.equals(SimpleConstants.DATE_FIELD)) {
							if(value != null) {
								returnValue = DataUtils.getFormattedDate(new Date(DataUtils.getLong(value)), "dd MMM yyyy");
							}
						} else if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
							returnValue = optionHash.get(value);
						}
					}
				} else if (multiValueFields.contains(fType)) {
					String valuesStr = ""; 
					int valueCount = values.size();
					for(int j=0; j<valueCount; j++) {
						// A value absent from optionHash is appended as the text "null"; an empty
						// value list gives "".
						valuesStr += optionHash.get(values.get(j));
						if(j != valueCount - 1) {
							valuesStr += listSeparator;
						}
					}
					returnValue = valuesStr;
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Applies the same per-field rules as the single-field version and collects them by field id.
	 * Fields without values or with an unknown type get no entry, while a single-select value
	 * missing from optionHash maps to null. For PDF output, plain text has newlines turned into
	 * breaks and rich text is kept raw. Otherwise rich text goes through HTMLUtils.formatRichText.
	 */
	public static Map<Long, String> getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, List<CustomField> customFieldList, Map<Long, String> fTypeHash, Map<String, String> optionHash, String listSeparator, boolean addUnits, boolean removeCRLF, boolean retainRichText, boolean isPDF) {
		Map<Long, String> customFieldMap = new HashMap<Long, String>();
		if(reqFieldMap != null) {
			List<String> textTypeFields = CFUtils.getTextTypeFields();
			
			for(CustomField cf : customFieldList) {
				String fType = fTypeHash.get(cf.getFieldTypeId());
				List<String> values = reqFieldMap.get(cf.getId());
				if(values != null) {
					List<String> singleValueFields = CFUtils.getSingleValueFields();
					List<String> multiValueFields = CFUtils.getMultiValueFields();
					
					if(singleValueFields.contains(fType)) {
						if(!values.isEmpty()){
							String value = values.get(0);
							if(textTypeFields.contains(fType) || fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD) || fType.equals(SimpleConstants.JIRA_SPECIAL_FIELD)) {
								String valueStr = value;
								if(isPDF && fType.equals(SimpleConstants.TEXT_FIELD)) {
									valueStr = HTMLUtils.nlToBr(valueStr, true);
								}
								// Runs after the plain-text branch; the two never both apply,
								// because nlToBr is limited to TEXT_FIELD.
								if(fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD)) {
									if(isPDF) {
										valueStr = value;
									} else {
										valueStr = HTMLUtils.formatRichText(value, removeCRLF, retainRichText);
									}
								}
								
								if(cf.getFieldUnit() != null && addUnits) {
									valueStr = valueStr + " " + cf.getFieldUnit();
								}
								
								customFieldMap.put(cf.getId(), valueStr);
							} else if (fType.equals(SimpleConstants.DATE_FIELD)) {
								if(value != null) {
									customFieldMap.put(cf.getId(), DataUtils.getFormattedDate(new Date(DataUtils.getLong(value)), "dd MMM yyyy"));
								}
							} else if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								customFieldMap.put(cf.getId(), optionHash.get(value));
							}
						}
					} else if (multiValueFields.contains(fType)) {
						String valuesStr = ""; 
						int valueCount = values.size();
						for(int j=0; j<valueCount; j++) {
							valuesStr += optionHash.get(values.get(j));
							if(j != valueCount - 1) {
								valuesStr += listSeparator;
							}
						}
						customFieldMap.put(cf.getId(),valuesStr);
					}
				}
			}
		}
		return customFieldMap;
	}
	
	/**
	 * Each entity map must hold an "id"; one with no entry in entityFieldMap gets a null
	 * "customFieldMap".
	 */
	public static void addCustomFieldMapToEntityListMap(List<Map<String, Object>> entityListMap, Map<Long, MultiValueMap<Long, String>> entityFieldMap) {
		for(Map<String, Object> entityMap : entityListMap) {
			Long id = DataUtils.getLong(entityMap.get("id"));
			entityMap.put("customFieldMap", entityFieldMap.get(id));
		}
	}
	
	/**
	 * Reads parameters in the form made by getCustomFieldName. Names that yield no field id are
	 * skipped, and all values of a repeated parameter are kept in order.
	 */
	public static Map<Long, List<String>> getCustomFieldFilter(HttpServletRequest request){
		Enumeration names = request.getParameterNames();
        Map<Long, List<String>> map = new HashMap<Long, List<String>>();
        while(names.hasMoreElements()){
            String param = (String) names.nextElement();
            Long fieldId = DataUtils.getLong(EntityUtils.getFixFormatString("CustomField-", param));
            if(fieldId != null) {
            	 map.put(fieldId, Arrays.asList(request.getParameterValues(param)));
            }
        }
        return map;
	}
	
	/**
	 * Turns id-keyed filters into display entries keyed by field name, with option ids rendered
	 * through optionHash; filters for ids not in cfs are dropped.
	 */
	public static void addCustomFieldFilterMap(Map<String, String> filterMap, Map<Long, List<String>> customFieldFilter, List<? extends CustomFieldEntityImpl> cfs, Map<String, String> optionHash){
		if(customFieldFilter != null && !customFieldFilter.isEmpty()){
			Map<Long, String> customFieldMap = new HashMap<Long, String>();
			for(CustomFieldEntityImpl cf : cfs) {
				customFieldMap.put(cf.getId(), cf.getName());
			}
			for(Map.Entry<Long, List<String>> entry : customFieldFilter.entrySet()){
				Long fieldId = entry.getKey();
				String cfName = customFieldMap.get(fieldId);
				if(cfName != null) {
					List<String> options = entry.getValue();
					filterMap.put(cfName, DataUtils.getValueStringByIdsAndMap(options, optionHash));
				}
			}
		}
	}
	
	/**
	 * Example: startIndex 0, recordsCount 25, totalRecords 60, entityType "requirements" gives
	 * "Now showing 1 to 25 of 60 requirements.", prefixed with "No filters applied. " when
	 * filterMap is empty. Nothing is stored if both parts are empty.
	 */
	public static void addFilterFooter(Map<String, Object> result, Map<String, String> filterMap, Integer startIndex, Integer recordsCount, Integer totalRecords, String entityType){
		if(result != null && filterMap != null) {
			String filterFooter = "";
			
			if(filterMap.isEmpty()) {
				filterFooter = "No filters applied. ";
			}
			
			if(startIndex != null && recordsCount != null && totalRecords != null && entityType != null) {
				if(totalRecords > 0) {
					filterFooter += "Now showing " + (startIndex + 1) + " to " + (startIndex + recordsCount) + " of " + totalRecords + " " + entityType + ".";
				}
			}
			
			if(!filterFooter.equals("")) {
				result.put("filterFooter", filterFooter);
			}
		}
	}
	
	public static String getCustomFieldName(Long id) {	
		return "CustomField-" + id;
	}
	
	/**
	 * Blank units are ignored, e.g. "Cost" with unit " USD " gives "Cost (USD)".
	 */
	public static String getCustomFieldNameWithUnit(CustomFieldEntityImpl cf){
		String cfName = cf.getName();
		if(cf.getFieldUnit() != null && !cf.getFieldUnit().trim().equals("")) {
			cfName +=  " (" + cf.getFieldUnit().trim() + ")";
		}
		
		return cfName;
	}
	
	/**
	 * Adds the option, then recurses into its children (preorder), so each option is followed by
	 * all its descendants. The parent must already have "level" and "nestedOption"; each child
	 * gets level+1, three &nbsp; per level as padding, and the parent path plus " / " plus its own
	 * option.
	 */
	private static void makeFieldOptionHierarchy(Map<String, Object> fo, List<Map<String, Object>> newFOs) {
		newFOs.add(fo);
		List<Map<String, Object>> children = (List<Map<String, Object>>) fo.get("children");
		if(children != null) {
			for(Map<String, Object> child : children) {
				Integer level = DataUtils.getInteger(fo.get("level")) + 1;
				String space = "";
				for(int j=0; j<level; j++){
					space += "&nbsp;&nbsp;&nbsp;";
				}
				
				child.put("padding", space);
				child.put("level", level);
				
				child.put("nestedOption", DataUtils.getString(fo.get("nestedOption")) + " / " + DataUtils.getString(child.get("option")));
				
				makeFieldOptionHierarchy(child, newFOs);
			}
		}
	}
	
	/**
	 * Links options into trees by storing a "children" list inside each parent map, so the input
	 * maps are changed and a second call on them adds children again. Each parentFieldOptionId
	 * must be a key of idOptionHash; when it is null the hash is built from fos. Roots and
	 * children keep input order, e.g. A(1), B(2, parent 1), C(3) gives A, B at level 1 as "A / B",
	 * then C.
	 */
	public static List<Map<String, Object>> makeFieldOptionHierarchy(List<Map<String, Object>> fos, Map<Long, Map<String, Object>> idOptionHash) {
		List<Map<String, Object>> roots = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> newFOs = new ArrayList<Map<String, Object>>();
		
		if(idOptionHash == null) {
			idOptionHash = new LinkedHashMap<Long, Map<String, Object>>();
			for(Map<String, Object> fo : fos) {
				idOptionHash.put(DataUtils.getLong(fo.get("id")), fo);
			}
		}
		
		for(Map<String, Object> fo : fos) {
			Long parentFieldOptionId = DataUtils.getLong(fo.get("parentFieldOptionId"));
			if(parentFieldOptionId == null) {
				roots.add(fo);
			} else {
				Map<String, Object> parent = idOptionHash.get(parentFieldOptionId);
				List<Map<String, Object>> children = (List<Map<String, Object>>) parent.get("children");
				if(children == null) {
					children = new ArrayList<Map<String, Object>>();
					parent.put("children", children);
				}
				
				children.add(fo);
			}
		}
		
		for(Map<String, Object> root : roots) {
			root.put("level", 0);
			root.put("padding", "");
			root.put("nestedOption", root.get("option"));
			 
			makeFieldOptionHierarchy(root, newFOs);
		}
		
		return newFOs;
	}
	
	/**
	 * Groups fields into raw lists keyed by (entity id, field id), keeping input order;
	 * importCustomFields reads these lists back.
	 */
	public static MultiKeyMap getEntityIdFieldIdEFMap(List<? extends EntityField> efs) {
		MultiKeyMap entityIdFieldIdEFMap = new MultiKeyMap();
		for(EntityField ef : efs){
			List values = (List)entityIdFieldIdEFMap.get(ef.getEntityIdValue(), ef.getFieldId());
			if(values == null) {
				values = new ArrayList();
				entityIdFieldIdEFMap.put(ef.getEntityIdValue(), ef.getFieldId(), values);
			}
			values.add(ef);
		}
		
		return entityIdFieldIdEFMap;
	}
	
	/**
	 * Compares one imported row with an entity's stored fields for each custom field the import
	 * maps. It skips fields not editable once the entity is committed, and each field's type id
	 * must be in fieldTypeHash. It fills dEFs with fields to delete and sEFs with fields to save
	 * for an existing entity. It fills newEFs, also linked through entityEFMap, for an entity
	 * without an id or a field with no stored values.
	 */
	public static <T extends EntityField, U extends BaseEntityImpl> void importCustomFields(Class entityFieldClass, U entity, List<CustomField> cfs, Map<Long, String> fieldTypeHash, MultiValueMap<String, String> reverseFieldMapping, Map<String, Object> row, MultiKeyMap entityIdFieldIdEFMap, List<T> dEFs, List<T> sEFs, List<T> newEFs, MultiValueMap<U, T> entityEFMap, boolean isEntityCommitted) throws RMsisException {
		Long entityId = entity.getId();
		
		for(CustomField cf : cfs){
			if(!isEntityCommitted || cf.getIsEditableForCommitted()) {
				String fType = fieldTypeHash.get(cf.getFieldTypeId());
				boolean isTextAreaField =  fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD);
				
				if(reverseFieldMapping.containsKey(cf.getFieldName())) {
					Object value = row.get(cf.getFieldName());
					boolean isExistingNull = false;
					
					if(entityId != null) {					
						List<T> eEFs = (List<T>)entityIdFieldIdEFMap.get(entityId, cf.getId());
						if(eEFs == null || eEFs.isEmpty()) {
							isExistingNull = true;
						} else {
							// A blank imported value deletes every stored value of the field.
							if(DataUtils.isNotNullOrBlank(value)) {
								if(fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
									// List types are diffed: stored {3,5} with row [5,8] deletes
									// 3, keeps 5 and adds 8. Matching uses equals against a Long,
									// so only Long list elements match, and each stored value
									// consumes one matching occurrence.
									List values = DataUtils.getList(value);
									
									for(T eEF:eEFs) {
										Long eValue = DataUtils.getLong(eEF.getValue());
										if(eValue != null) {
											int index = values.indexOf(eValue);
											if(index == -1) {
												dEFs.add(eEF);
											} else {
												// Removal is by position, so only values still to be
												// added remain in the list.
												values.remove(index);
											}
										} else {
											dEFs.add(eEF);
										}
									}
									
									for(Object o : values) {
										if(DataUtils.isNotNullOrBlank(o)) {
							        		sEFs.add(EntityFiller.fillEntityField(entityFieldClass, null, entityId, cf.getId(), o.toString(), isTextAreaField));
										}
							        }
								} else {
									// Single-value types update the first stored field in place,
									// comparing with its trimmed value (text value for rich text);
									// unchanged values are not saved.
									T ef = eEFs.get(0);
									String eValue = ef.getValue();
									if(isTextAreaField) {
										eValue = ef.getTextValue();
									}
									if(eValue == null || !value.equals(eValue.trim())) {
										if(isTextAreaField) {
											ef.setTextValue(value.toString());
										} else {
											ef.setValue(value.toString());
										}
										
										sEFs.add(ef);
									}
								}
							} else {
								dEFs.addAll(eEFs);
							}
						}
					}	        		
	
					// New fields are made with a null entity id and the extra true flag, and
					// entityEFMap ties them to the entity; blank items are skipped.
					if(entityId == null || isExistingNull) {
						if(value != null) {
							List values = new ArrayList();
							if(fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
								values.addAll(DataUtils.getList(value));
							} else {
								values.add(value);
							}
							
							if(!values.isEmpty()){
								for(Object o : values) {
									if(DataUtils.isNotNullOrBlank(o)) {
										T ef = (T)EntityFiller.fillEntityField(entityFieldClass, null, null, cf.getId(), o.toString(), isTextAreaField, true);
										newEFs.add(ef);
										entityEFMap.put(entity, ef);
									}
								}
							}
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Trims and matches exact upper-case names, e.g. " TESTCASE " gives "TestCaseField"; blank
	 * input throws ENTITY_REQUIRED and other names throw ENTITY_NAME_NOT_SUPPORTED.
	 */
	public static String getEntityFieldClassName(String entityType) throws RMsisException {
		if(entityType == null || entityType.trim().equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Entity Type");
		} else {
			entityType = entityType.trim();
		}
		
		if(entityType.equals("REQUIREMENT")){
			return "RequirementField";
		} else if(entityType.equals("TESTCASE")){
			return "TestCaseField";
		} else if(entityType.equals("TESTSTEP")){
			return "TestStepField";
		} else {
			throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, null);
		}		
	}	
}
