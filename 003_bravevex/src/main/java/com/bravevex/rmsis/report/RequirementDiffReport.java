/*
 * Builds a side-by-side comparison of two versions of one requirement as a flat list of row maps.
 * Each row holds a label, the first and second value, a nesting level and change flags. A caller
 * constructs it once with the id-to-name lookup tables and settings, then calls getRows for each
 * pair of requirement maps. getRows calls initialize, which resets the per-requirement state and
 * caches every compared value. It then emits rows in a fixed order through the addSingleRowMap
 * overloads, which append to the shared resultList, number the rows with counter and raise
 * isChanged. List attributes and multi-select custom fields are first paired element by element,
 * then expanded into one row per pair.
 */
package com.bravevex.rmsis.report;

import com.bravevex.Util;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RequirementDiffReport {
	
	/**
	 * Maps the internal attribute keys used by getRows to the labels written into each row's
	 * "attribute" entry. Any key not listed here, such as a custom field name, is shown unchanged.
	 */
	static final Map<String, String> attributeMap = new HashMap<String, String>() {{
		put("text", "Summary");
		put("description", "Description");
		put("estimatedEffort", "Estimated Effort");
		put("actualEffort", "Actual Effort");
		put("version", "Version");
		put("priorityId", "Priority");
		put("criticalityId", "criticality");
		put("feasibilityId", "Feasibility");
		put("technicalRiskId", "Technical Risk");
		put("requirementStatusId", "Status");
		put("projectReleaseId", "Release Id");
		put("ownerId", "Reporter");
		put("createdAt", "Created On");
		put("updatedAt", "Updated On");
		put("categories", "Categories");
		put("attachments", "Attachments");
		put("dependsOn", "Depends On");
		put("dependents", "Dependents");
		put("artifacts", "Artifacts");
		put("testCases", "Test Cases");
		put("comments", "Comments");
	}};
		
	/**
	 * First and second version of the requirement. After initialize, neither is null: a missing
	 * side is replaced by an empty map.
	 */
	Map fReq;
	Map sReq;
	/**
	 * Whichever version was given (the first when both exist), used only for the id, key, level
	 * and isParent shared by every row.
	 */
	Map req;
	Long id;
	boolean isParent;
	/**
	 * Raised by any row that differs between the versions and reset by initialize; getRows reads
	 * it to flag the summary row.
	 */
	boolean isChanged = false;
	boolean onlyChangedFields = false;
	/**
	 * Per-requirement row number appended to the requirement id to give each row a unique id.
	 */
	Integer counter;
	Integer fVersion;
	Integer sVersion;
	Integer level;
	String reqKey;
	String fText;
	String sText;
	String fDescription;
	String sDescription;
	String fRelease;
	String sRelease;
	String fPriority;
	String sPriority;
	String fCriticality;
	String sCriticality;
	String fFeasibility;
	String sFeasibility;
	String fTechnicalRisk;
	String sTechnicalRisk;
	String fStatus;
	String sStatus;
	String fOwner;
	String sOwner;
	String fEffort;
	String sEffort;
	String fActualEffort;
	String sActualEffort;
	Date fCreatedAt;
	Date sCreatedAt;
	Date fUpdatedAt;
	Date sUpdatedAt;
	List<Map> fAttachments;
	List<Map> sAttachments;
	List<Map> fCategories;
	List<Map> sCategories;
	List<Map> fDependsOn;
	List<Map> sDependsOn;
	List<Map> fDependents;
	List<Map> sDependents;
	List<Map> fArtifacts;
	List<Map> sArtifacts;
	List<Map> fTestCases;
	List<Map> sTestCases;
	List<Map> fComments;
	List<Map> sComments;
	/**
	 * Lookup tables and settings from the constructor stay the same across getRows calls, while
	 * the fields above are overwritten for each requirement.
	 */
	Map<Long, String> priorityMap;
	Map<Long, String> criticalityMap;
	Map<Long, String> feasibilityMap;
	Map<Long, String> statusMap;
	Map<Long, String> technicalRiskMap;
	Map<Long, String> releaseMap;
	Map<Long, String> fTypeHash;
	Map<Long, Map> categoryIdMap;
	Map<Long, Map> userIdMap;
	Map<String, String> optionHash;
	List<CustomField> customFieldList;
	/**
	 * Rows collected for the current requirement; initialize replaces it with a new list.
	 */
	List<Map> resultList = null;
	String defaultUnit = null;

    public RequirementDiffReport(Map<Long, String> priorityMap, Map<Long, String> criticalityMap, Map<Long, String> feasibilityMap,
                                 Map<Long, String> statusMap, Map<Long, String> technicalRiskMap, Map<Long, String> releaseMap,
                                 Map<Long, Map> categoryIdMap, Map<Long, Map> userIdMap, List<CustomField> customFieldList,
                                 Map<Long, String> fTypeHash, Map<String, String> optionHash, boolean onlyChangedFields, String defaultUnit)
    {
        this.priorityMap = priorityMap;
        this.criticalityMap = criticalityMap;
        this.feasibilityMap = feasibilityMap;
        this.statusMap = statusMap;
        this.technicalRiskMap = technicalRiskMap;
        this.releaseMap = releaseMap;
        this.categoryIdMap = categoryIdMap;
        this.userIdMap = userIdMap;
        this.customFieldList = customFieldList;
        this.fTypeHash = fTypeHash;
        this.optionHash = optionHash;
        this.onlyChangedFields = onlyChangedFields;
        this.defaultUnit = defaultUnit;
    }

	/**
	 * Must run before any add method, because those read level, id, reqKey, counter and
	 * resultList. At least one argument must be non-null, since the identity fields are read from
	 * req.
	 */
	public void initialize(Map firstReq, Map secondReq) {
		counter = 0;
		resultList = new ArrayList<Map>();
		isChanged = false;
		fReq = firstReq;
		sReq = secondReq;
	
		// A missing side becomes an empty map, so every lookup below yields null for it. Null then
		// reads as "absent" in the change checks.
		if(fReq != null) {
			req = fReq;
			if(sReq == null) {
				sReq = new HashMap();
			}
		} else {
			fReq = new HashMap();
			req = sReq;
		}
		
		id = Util.getLong(req.get("id"));
		reqKey = Util.getString(req.get("requirementKey"));
		level = Util.getInteger(req.get("level"));
		isParent = Util.getBoolean(req.get("isParent"));
		
		fText = Util.getString(fReq.get("text"));
		sText = Util.getString(sReq.get("text"));
		fDescription = Util.getString(fReq.get("description"));
		sDescription = Util.getString(sReq.get("description"));
		fVersion = Util.getInteger(fReq.get("version"));
		sVersion = Util.getInteger(sReq.get("version"));
	
		// Effort values become display strings so they compare as text; for example, effort 5 with
		// defaultUnit "hours" gives "5 man hours". An absent effort stays null rather than
		// becoming "null man hours".
		if(fReq.get("estimatedEffort") != null) {
			fEffort = Util.getString(fReq.get("estimatedEffort")) + " man " + defaultUnit;
		} else {
			fEffort = null;
		}
	
		if(sReq.get("estimatedEffort") != null) {
			sEffort = Util.getString(sReq.get("estimatedEffort")) + " man " + defaultUnit;
		} else {
			sEffort = null;
		}
	
		if(fReq.get("actualEffort") != null) {
			fActualEffort = Util.getString(fReq.get("actualEffort")) + " man " + defaultUnit;
		} else {
			fActualEffort = null;
		}
	
		if(sReq.get("actualEffort") != null) {
			sActualEffort = Util.getString(sReq.get("actualEffort")) + " man " + defaultUnit;
		} else {
			sActualEffort = null;
		}
		
		// Ids are turned into display names here, so rows compare names. An id absent from the
		// lookup map yields null.
		fRelease = releaseMap.get(Util.getLong(fReq.get("projectReleaseId")));
		sRelease = releaseMap.get(Util.getLong(sReq.get("projectReleaseId")));
		
		fPriority = priorityMap.get(Util.getLong(fReq.get("priorityId")));
		sPriority = priorityMap.get(Util.getLong(sReq.get("priorityId")));
		
		fCriticality = criticalityMap.get(Util.getLong(fReq.get("criticalityId")));
		sCriticality = criticalityMap.get(Util.getLong(sReq.get("criticalityId")));
		
		fFeasibility = feasibilityMap.get(Util.getLong(fReq.get("feasibilityId")));
		sFeasibility = feasibilityMap.get(Util.getLong(sReq.get("feasibilityId")));
		
		fTechnicalRisk = technicalRiskMap.get(Util.getLong(fReq.get("technicalRiskId")));
		sTechnicalRisk = technicalRiskMap.get(Util.getLong(sReq.get("technicalRiskId")));
		
		fStatus = statusMap.get(Util.getLong(fReq.get("requirementStatusId")));
		sStatus = statusMap.get(Util.getLong(sReq.get("requirementStatusId")));
	
		// Owner is compared by username; a user id with no entry in userIdMap leaves the owner
		// null.
		Map fUser = userIdMap.get(Util.getLong(fReq.get("ownerId")));
		Map sUser = userIdMap.get(Util.getLong(sReq.get("ownerId")));
	
		fOwner = null;
		sOwner = null;
	
		if(fUser != null) {
			fOwner = Util.getString(fUser.get("username"));
		}
	
		if(sUser != null) {
			sOwner = Util.getString(sUser.get("username"));
		}
	
		fCategories = Util.getDomainHashMap(Util.getListOfLongs(fReq.get("categories")), categoryIdMap);
		sCategories = Util.getDomainHashMap(Util.getListOfLongs(sReq.get("categories")), categoryIdMap);
		fAttachments = Util.getList(fReq.get("attachments"));
		sAttachments = Util.getList(sReq.get("attachments"));
		fDependsOn = Util.getList(fReq.get("dependsOn"));
		sDependsOn = Util.getList(sReq.get("dependsOn"));
		fDependents = Util.getList(fReq.get("dependents"));
		sDependents = Util.getList(sReq.get("dependents"));
		fArtifacts = Util.getList(fReq.get("artifacts"));
		sArtifacts = Util.getList(sReq.get("artifacts"));
		fTestCases = Util.getList(fReq.get("testCases"));
		sTestCases = Util.getList(sReq.get("testCases"));
	
		fCreatedAt = Util.getDate(fReq.get("createdAt"));
		sCreatedAt = Util.getDate(sReq.get("createdAt"));
		fUpdatedAt = Util.getDate(fReq.get("updatedAt"));
		sUpdatedAt = Util.getDate(sReq.get("updatedAt"));
		fComments = Util.getList(fReq.get("comments"));
		sComments = Util.getList(sReq.get("comments"));
	}

	/**
	 * Both dates are formatted before comparison, so differences finer than the format do not
	 * count as changes. The default format keeps minutes, while the custom-field date format keeps
	 * only the day.
	 */
	private Map addDateRowMap(String attribute, Date first, Date second,  boolean isParent, String format) {
		if(format == null) {
			format = "dd MMM yyyy  hh:mm a";
		}
        String firstBl = Util.getFormattedDate(first, format);
        String secondBl = Util.getFormattedDate(second, format);
		return addSingleRowMap(attribute, firstBl, secondBl, isParent, true);
	}

    /**
     * Decides the change flag by comparing toString values. Both null counts as unchanged, and
     * exactly one null counts as changed. The "text" summary row sits at the requirement's own
     * level, and every other single row sits one deeper; for example, level 2 gives the summary at
     * 2 and the description at 3.
     */
    private Map addSingleRowMap(String attribute, Object first, Object second, boolean isParent, boolean isFirstAttributeValueRow) {
        boolean isChanged = false;
        if ((first != null) && (second != null)) {
            if (!(first.toString().equals(second.toString()))) {
                isChanged = true;
            }
        } else if ((first != null) || (second != null)) {
            isChanged = true;
        }

        int increment = 1;

        if (attribute.equals("text")) {
            increment = 0;
        }

        return addSingleRowMap(attribute, level + increment, first, second, isParent, isChanged, isFirstAttributeValueRow, false);
    }

    private Map addSingleRowMap(String attribute, int level, Object first, Object second, boolean isParent, boolean isChanged, boolean isFirstAttributeValueRow, boolean isListAttribute) {
        return addSingleRowMap(attribute, level, first, second, isParent, isChanged, isFirstAttributeValueRow, isListAttribute, null, null);
    }

    /**
     * Turns one list element into the text shown in its row, picked by attribute. An attribute not
     * handled here yields an empty string.
     */
    private String getAttributeValue(String attribute, Map map) {
        String value = "";

        if (attribute.equals("categories")) {
            value = Util.getString(map.get("name"));
        } else if (attribute.equals("attachments")) {
            value = Util.getString(map.get("fileName"));
        } else if (attribute.equals("dependsOn") || attribute.equals("dependents")) {
            value = Util.getString(map.get("fullRequirementKey")) + " : " + Util.getString(map.get("text"));
        } else if (attribute.equals("artifacts")) {
            value = Util.getString(map.get("artifactKey")) + " : " + Util.getString(map.get("summary"));
        } else if (attribute.equals("testCases")) {
            value = Util.getString(map.get("fullKey")) + " : " + Util.getString(map.get("summary"));
        } else if (attribute.equals("comments")) {
            // A comment renders as owner, bracketed day, then text; a missing owner leaves the
            // name empty.
            Map owner = (Map) map.get("owner");
            String ownerName = "";
            if (owner != null) {
                ownerName = Util.getString(owner.get("username"));
            }
            value = Util.getString(ownerName) + " [" + Util.getFormattedDate(Util.getDate(map.get("createdAt")), "dd MMM yyyy") + "]: " + Util.getString(map.get("text"));
        }

        return value;
    }

    /**
     * Core row builder that all other add methods end in. An unchanged row is dropped when
     * onlyChangedFields is set, but the "text" row is always kept, because getRows writes flags
     * into the summary row it returns. counter grows only when a row is actually added, so row ids
     * stay consecutive; for example, requirement 42's third row gets "42-3".
     */
    private Map addSingleRowMap(String attribute, int level, Object first, Object second, boolean isParent, boolean isChanged, boolean isFirstAttributeValueRow, boolean isListAttribute, Map firstBlMap, Map secondBlMap) {
        if (isChanged) {
            this.isChanged = true;
        } else if (onlyChangedFields && !attribute.equals("text")) {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        counter = counter + 1;
        map.put("id", id + "-" + counter);
        map.put("requirementKey", reqKey);
        map.put("level", level);

        String attributeValue = attributeMap.get(attribute);
        if (attributeValue == null) {
            attributeValue = attribute;
        }

        map.put("attribute", attributeValue);

        // For list rows the element maps give the display text, and the maps themselves are also
        // stored under firstBlMap and secondBlMap.
        if (firstBlMap != null) {
            map.put("firstBl", getAttributeValue(attribute, firstBlMap));
        } else {
            map.put("firstBl", first);
        }
        if (secondBlMap != null) {
            map.put("secondBl", getAttributeValue(attribute, secondBlMap));
        } else {
            map.put("secondBl", second);
        }

        map.put("isChanged", isChanged);
        map.put("isParent", isParent);
        map.put("isFirstAttributeValueRow", isFirstAttributeValueRow);
        map.put("isListAttribute", isListAttribute);
        map.put("firstBlMap", firstBlMap);
        map.put("secondBlMap", secondBlMap);
        resultList.add(map);

        return map;
    }

    /**
     * Builds a flat list of (first, second) pairs that the other overload expands into rows. Equal
     * lists pair each element with itself. Otherwise elements are matched by their "id" entry, and
     * matched elements are removed from the given second list. Whatever remains in that list is
     * appended with a null first side. For example, first ids [1,2] and second ids [2,3] give the
     * pairs (1,null), (2,2), (null,3).
     */
    private void addListRowMap(String attribute, List first, List second){
        List<Map> result = new ArrayList<Map>();

        if(first != null && second != null && first.equals(second)) {
            List<Long> ids = Util.getAttributeListFromListMap(first, "id");
            Iterator itr = first.iterator();
            int count = ids.size();

            for (int i = 0; i < count; i++) {
                Map firstBl = (Map) itr.next();
                result.add(firstBl);
                result.add(firstBl);
            }
        } else {
            List<Long> ids = Util.getAttributeListFromListMap(first, "id");
            List<Long> secondIds = Util.getAttributeListFromListMap(second, "id");
            int count = ids.size();

            for( int i=0; i<count; i++) {
                Map firstBl = (Map) first.get(i);
                Map secondBl = null;
                // secondIds is trimmed together with second, so index stays valid for both lists.
                int index = secondIds.indexOf(ids.get(i));
                if(index != -1) {
                    secondBl = (Map) second.get(index);
                    second.remove(index);
                    secondIds.remove(index);
                }

                result.add(firstBl);
                result.add(secondBl);
            }

            if(second != null) {
                Iterator itr = second.iterator();
                while(itr.hasNext()) {
                    result.add(null);
                    result.add((Map) itr.next());
                }
            }
        }

        addListRowMap(attribute, result);
    }

    /**
     * Reads the list two entries at a time, because the inner ++i consumes the second half of each
     * pair; the list length is therefore always even. An empty list still yields one unchanged row
     * with null values, so the attribute appears in the report.
     */
    private void addListRowMap(String attribute, List<Map> combinedList) {

        if (!combinedList.isEmpty()) {
            boolean isParent = false;
            boolean isFirstRow = true;

            // With more than one pair, the first row is flagged as the parent of the rows after
            // it.
            if (combinedList.size() > 2) {
                isParent = true;
            }

            int count = combinedList.size();

            for (int i = 0; i < count; i++) {
                Map firstBl = combinedList.get(i);
                Map secondBl = combinedList.get(++i);

                // Each attachment map is stamped with the id of the version it came from. This
                // changes the caller's maps.
                if (attribute.equals("attachments")) {
                    if(firstBl != null) {
                        firstBl.put("requirementId", fReq.get("id"));
                    }
                    if(secondBl != null) {
                        secondBl.put("requirementId", sReq.get("id"));
                    }
                }

                Long firstBlId = null;
                Long secondBlId = null;
                boolean isChanged = false;

                if (firstBl != null) {
                    firstBlId = (Long) firstBl.get("id");
                }
                if (secondBl != null) {
                    secondBlId = (Long) secondBl.get("id");
                }

                // A pair counts as changed only when the element ids differ or one side is
                // missing; edits inside an element with the same id are not detected.
                if ((firstBlId != null) && (secondBlId != null)) {
                    if (!firstBlId.equals(secondBlId)) {
                        isChanged = true;
                    }
                } else if ((firstBlId != null) || (secondBlId != null)) {
                    isChanged = true;
                }

                // The first row of a list sits one level below the requirement, and any later rows
                // sit two levels below it, under that first row.
                int level = this.level + 1;
                if (!(isParent || isFirstRow)) {
                    level++;
                }

                addSingleRowMap(attribute, level, null, null, isParent, isChanged, isFirstRow, true, firstBl, secondBl);
                isParent = false;
                isFirstRow = false;
            }

        } else {
            addSingleRowMap(attribute, null, null, false, true);
        }
    }

	/**
	 * Handles multi-select custom fields in the same pair-then-expand way as list attributes. It
	 * matches raw option keys and shows them through optionHash, so a key without an entry appears
	 * as null. Matched keys are removed from the given second list, so the loop at the end sees
	 * only unmatched ones. For example, first ["a","b"] and second ["b"] give the pairs (a, null)
	 * and (b, b).
	 */
	private void getCustomFieldRowMap(String attribute, List<String> firstBl, List<String> secondBl){
		List<String> combinedList = new ArrayList<String>();
		
		if(firstBl != null && secondBl != null && firstBl.equals(secondBl)) {
			for(String fb : firstBl) {
				String firstBlString = optionHash.get(fb);
				combinedList.add(firstBlString);
				combinedList.add(firstBlString);
			}
		} else {
			int index;
			
			if(firstBl == null) {
				firstBl = new ArrayList<String>();
			}
			if(secondBl == null) {
				secondBl = new ArrayList<String>();
			}
			
			for(String fb : firstBl) {
				index = secondBl.indexOf(fb);
				
				combinedList.add(optionHash.get(fb));
				
				if(index != -1) {
					combinedList.add(optionHash.get(secondBl.get(index)));
					secondBl.remove(index);
				} else {
					combinedList.add(null);
				}
			}
			
			for(String sb: secondBl){
				combinedList.add(null);
				combinedList.add(optionHash.get(sb));
			}
		}
		
		boolean isParent = false;
		boolean isFirstRow = true;
		
		if(combinedList.size() > 2) {
			isParent = true;
		}
		
		if (!combinedList.isEmpty()) {
			int count = combinedList.size();
	
			for (int i = 0; i < count; i++) {
                boolean isChanged = false;
				String firstBlString = combinedList.get(i);
				String secondBlString = combinedList.get(++i);
				
				// Change is judged on the translated option texts, using the same null rules as
				// single rows.
				if ((firstBlString != null) && (secondBlString != null)) {
	                if (!firstBlString.equals(secondBlString)) {
	                    isChanged = true;
	                }
	            } else if ((firstBlString != null) || (secondBlString != null)) {
	                isChanged = true;
	            }

                int level = this.level + 1;
                if (!(isParent || isFirstRow)) {
                    level++;
                }
				
				addSingleRowMap(attribute, level, firstBlString, secondBlString, isParent, isChanged, isFirstRow, true);
				isParent = false;
				isFirstRow = false;
			}
			
		} else {
			addSingleRowMap(attribute, null, null, false, true);
		}
	}
	
	/**
	 * Emits rows for every field in customFieldList, reading each version's values from its
	 * "customFieldMap" by field id. The field type name from fTypeHash picks the form. Text-like,
	 * single-select, rich-text and JIRA special fields give one row built from their first value.
	 * Multi-select fields give one row per option pair. Date fields give one day-precision row. A
	 * field of any other type adds no row.
	 */
	private void getCustomFieldListRowMap() {
		MultiValueMap<Long, String> firstCfMap = (MultiValueMap) fReq.get("customFieldMap");
    	MultiValueMap<Long, String> secondCfMap = (MultiValueMap) sReq.get("customFieldMap");
    	
    	for(CustomField cf : customFieldList) {
    		List<String> firstBl = null;
    		List<String> secondBl = null;
    		String firstBlValue = null;
    		String secondBlValue = null;
    		
    		if(firstCfMap != null) {
    			firstBl = firstCfMap.get(cf.getId());
    		}
    		
    		if(secondCfMap != null) {
    			secondBl = secondCfMap.get(cf.getId());
    		}
    		
    		String fType = fTypeHash.get(cf.getFieldTypeId());
    		List<String> textTypeFields = Util.getTextTypeFields();
    		
    		if(textTypeFields.contains(fType) || fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD) || fType.equals(SimpleConstants.JIRA_SPECIAL_FIELD)) {
    			if((firstBl != null) && !firstBl.isEmpty()) {
                    // Only single-select values are option keys needing translation; the other
                    // types in this branch store the shown text directly.
                    if(fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
                        firstBlValue = optionHash.get(firstBl.get(0));
                    } else {
                        firstBlValue = firstBl.get(0);
                    }

                    // The field's unit is appended to a present value, so "12" with unit "kg"
                    // becomes "12 kg" on both sides before comparison.
                    if(cf.getFieldUnit() != null) {
                        firstBlValue += (" " + cf.getFieldUnit());
                    }
	    		}
	    		
	    		if((secondBl != null) && !secondBl.isEmpty()) {
                    if(fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
                        secondBlValue = optionHash.get(secondBl.get(0));
                    } else {
                        secondBlValue = secondBl.get(0);
                    }

                    if(cf.getFieldUnit() != null) {
                        secondBlValue += (" " + cf.getFieldUnit());
                    }
	    		}
	    		
	    		addSingleRowMap(cf.getName(), firstBlValue, secondBlValue, false, true);
    		} else if(fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD)) {
    			getCustomFieldRowMap(cf.getName(), firstBl, secondBl);
    		} else if(fType.equals(SimpleConstants.DATE_FIELD)) {
                Date firstBlDate = null;
                Date secondBlDate = null;

                if((firstBl != null) && !firstBl.isEmpty()) {
                    // A date is stored as text holding epoch milliseconds and is turned into a
                    // Date for formatting.
                    firstBlDate = new Date(Util.getLong(firstBl.get(0)));
                }

                if((secondBl != null) && !secondBl.isEmpty()) {
                    secondBlDate = new Date(Util.getLong(secondBl.get(0)));
                }
	            addDateRowMap(cf.getName(), firstBlDate, secondBlDate, false, "dd MMM yyyy");
    		}
    	}
	}

	/**
	 * Entry point for one requirement. When both versions are null, it returns the current
	 * resultList without building anything, which is null before any row has been built. Rows are
	 * added in display order. Parent requirements skip version, categories, efforts and the
	 * looked-up attributes.
	 */
	public List<Map> getRows(Map firstReq, Map secondReq) {
		
		if(firstReq == null && secondReq == null) {
			return resultList;
		}
		
		initialize(firstReq, secondReq);
		
		// The summary row is always created (see the "text" exemption), so it can be flagged once
		// every other row has been checked.
		Map summaryLine = addSingleRowMap("text", fText, sText, isParent, true);
		
		addSingleRowMap("description", fDescription, sDescription, false, true);
		
		if(!isParent) {
			addSingleRowMap("version", fVersion, sVersion, false, true);
		}

		addListRowMap("attachments", fAttachments, sAttachments);
		
		if(!isParent) {
			addListRowMap("categories", fCategories, sCategories);
		}
		
		addListRowMap("dependsOn", fDependsOn, sDependsOn);
		addListRowMap("dependents", fDependents, sDependents);
		
		if(!isParent) {
			addSingleRowMap("estimatedEffort", fEffort, sEffort, false, true);
			addSingleRowMap("actualEffort", fActualEffort, sActualEffort, false, true);
			addSingleRowMap("projectReleaseId", fRelease, sRelease, false, true);
			addSingleRowMap("priorityId", fPriority, sPriority, false, true);
			addSingleRowMap("criticalityId", fCriticality, sCriticality, false, true);
			addSingleRowMap("feasibilityId", fFeasibility, sFeasibility, false, true);
			addSingleRowMap("technicalRiskId", fTechnicalRisk, sTechnicalRisk, false, true);
			addSingleRowMap("requirementStatusId", fStatus, sStatus, false, true);
			addSingleRowMap("ownerId", fOwner, sOwner, false, true);
		}
		
		getCustomFieldListRowMap();
        addListRowMap("artifacts", fArtifacts, sArtifacts);
        addListRowMap("testCases", fTestCases, sTestCases);
		addListRowMap("comments", fComments, sComments);
		addDateRowMap("createdAt", fCreatedAt, sCreatedAt, false, null);
		addDateRowMap("updatedAt", fUpdatedAt, sUpdatedAt, false, null);
		
		// When nothing changed and only changed fields are wanted, a non-parent requirement
		// contributes no rows, while a parent still returns its summary row.
		if(isChanged) {
			summaryLine.put("isReqChanged", true);
		} else if(onlyChangedFields && !isParent){
			return new ArrayList<Map>();
		}

		// A non-parent requirement whose summary row has detail rows below it gets its summary
		// flagged as a parent row and marked not bold.
		if(resultList.size() > 1 && !isParent) {
			summaryLine.put("isParent", true);
			summaryLine.put("isBold", false);
		}
		
		return resultList;
	}
}
