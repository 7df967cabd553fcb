package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.report.ReportComparator;
import com.bravevex.report.ReportingNodes;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;

@Controller
public class ReportingController extends DefaultController {

	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private SecurityHelper security;

	@Autowired
	private RequirementManager requirementManager;

	@Autowired
	private FieldTypeManager fieldTypeManager;
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	@Autowired
	private FieldOptionManager fieldOptionManager;

	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private TestCaseManager testCaseManager;

	@Autowired
	private FilterManager filterManager;
	@Autowired
	private ConfigManager configManager;
	
	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;


	public List getBaselineDiffData(Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, boolean saveFilter) throws RMsisException {

		List dataList = null;
		
		Long userId = security.getUserId();
		
		if(onlyChangedFields == null) {
			onlyChangedFields = false;
		}
		
		if (projectId != null && projectId > 0) {
			if (!security.hasPermission(projectId, "VIEW_REPORTING")) {
				throw new AccessDeniedException("Access denied... ");
			}
			
			if(firstBaselineId != null && secondBaselineId != null && firstBaselineId > 0 && secondBaselineId > 0) {

				if (saveFilter) {
					Map reportFilter = new HashMap();
					reportFilter.put("first-bl", firstBaselineId);
					reportFilter.put("second-bl", secondBaselineId);
					reportFilter.put("onlyChangedFields", onlyChangedFields);
					filterManager.saveFilter(projectId, DT.BASELINE_DIFF_TABLE, reportFilter);
				}
				
				Map filter = new HashMap();
				filter.put("baselineIds", Arrays.asList(new Long[]{firstBaselineId, secondBaselineId}));
				Project project = (Project)projectManager.get(projectId);
				List requirementList = requirementManager.getPlannedOrderedRequirementListByProject(project, filter);
				List reqIds = Util.getDomainIdList(requirementList);
				
				List requirementListMap = requirementManager.getRequirementsHashMap(orgId, projectId, userId, requirementList, false, false);
				
				List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
				
				Map fTypeHash = fieldTypeManager.getIdNameHash();
				Map optionHash = fieldOptionManager.getIdStringOptionHash();
				
				Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
				Util.addCustomFieldMapToEntityListMap(requirementListMap, reqFieldMap);
				
				Util.addTraceabilityInfoInRequirementListMap(reqIds, requirementListMap, artifactManager, testCaseManager);
				
				List firstBlParentIds = requirementManager.getBaselineRequirementsParentIds(firstBaselineId);
				List secondBlParentIds = requirementManager.getBaselineRequirementsParentIds(secondBaselineId);
				
				dataList = getBaselineDiffData(projectId, firstBaselineId, secondBaselineId, requirementListMap, firstBlParentIds, secondBlParentIds, customFieldList, fTypeHash, optionHash, onlyChangedFields.booleanValue());
				
			}
		}
		
		return dataList;
	}
	
	public List processReportContent(Long organizationId, Long projectId, List sourceList, List columns, LinkedHashMap unprocessedSorts, Boolean ifCSV ) throws RMsisException {

		List targetList = new ArrayList();
		
		boolean isRemoveCRLFFromCSV = configManager.isRemoveCRLFFromCSV();
		boolean isRetainRichTextOutputInCSV = configManager.isRetainRichTextOutputInCSV();
		
		int sourceListSize = sourceList.size();
		
		/* System configuration - Display assignee as fullname */
		boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
		if (sourceListSize > 0) {
			
			Map COLUMN_TYPES = ReportingNodes.COLUMN_TYPE;
			Map CSV_NAMES = new HashMap();
			Map LIST_MAP = new HashMap();
			
			LinkedHashMap sorts = getSorts(unprocessedSorts);
			
			if(ifCSV) {
				CSV_NAMES = ReportingNodes.CSV_NAMES;
			}
			
			List specialSortList = ReportingNodes.getSpecialSortList();
			for(Iterator i = specialSortList.iterator(); i.hasNext(); ) {
				String column = (String)i.next();
				if(sorts.get(column) != null)
				{
					LIST_MAP.put(column, getIdNameMapByNodeName(projectId, column, isAssigneeFullName));
				}
			}
			
			ReportComparator rc = new ReportComparator(sorts, LIST_MAP);
			Collections.sort(sourceList, rc);
			
			//custom fields, if selected
			Map customFieldTypeHash = new HashMap();
			Map customFieldIdOptionsHash = new HashMap();
			Map idCustomFieldMap = new HashMap();
			if(columns.contains("R_CF")) {
				List customFields = Util.getDomainHashMap(projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "REQUIREMENT"));
				
				customFieldTypeHash = fieldTypeManager.getIdNameHash();
				customFieldIdOptionsHash = fieldOptionManager.getIdOptionHash(true);
				
				idCustomFieldMap = Util.getAttributeValueMap("id", customFields);
			}
			
			Map tcIdCustomFieldMap = new HashMap();
			if(columns.contains("TC_CF")) {
				List tcCustomFields = Util.getDomainHashMap(projectCustomFieldManager.getEnabledCustomFieldsByProjectId(organizationId, projectId, "TESTCASE"));
				
				if(customFieldTypeHash.isEmpty()) {
					customFieldTypeHash = fieldTypeManager.getIdNameHash();
				}
				
 				if(customFieldIdOptionsHash.isEmpty()) {
 					customFieldIdOptionsHash = fieldOptionManager.getIdOptionHash(true);
				}
				
				tcIdCustomFieldMap = Util.getAttributeValueMap("id", tcCustomFields);
			}
			
			for(Iterator i = sourceList.iterator(); i.hasNext();) {
				Map source = (Map) i.next();
				LinkedHashMap target = new LinkedHashMap();
				for(Iterator j = columns.iterator(); j.hasNext();) {
					String column = (String) j.next();
					Integer columnType = (Integer) COLUMN_TYPES.get(column);
					
					Map R_CUSTOM_VALUES = (Map)source.get("R_CUSTOM_FIELD");
					Map TC_CUSTOM_VALUES = (Map)source.get("TC_CUSTOM_FIELD");
					
					int customType = 0; //(0: None, 1: Requirement Custom Field, 2: TC Custom Field)
					
					if(column.startsWith("R_CUSTOM_FIELD")) {
						customType = 1;
					}
					else if(column.startsWith("TC_CUSTOM_FIELD")) {
						customType = 2;
					}
					
					if(customType > 0) {
						Long id = 1 == customType ? Util.getLong(Util.getFixFormatString("R_CUSTOM_FIELD_", column)) : Util.getLong(Util.getFixFormatString("TC_CUSTOM_FIELD_", column));
						if(id != null) {
							Map cMap = 1 == customType ? (Map)idCustomFieldMap.get(id) : (Map)tcIdCustomFieldMap.get(id);
							Object values = null;
							if(1 == customType && R_CUSTOM_VALUES != null) {
								values = R_CUSTOM_VALUES.get(id);
							}
							else if(2 == customType && TC_CUSTOM_VALUES != null) {
								values = TC_CUSTOM_VALUES.get(id); 
							}
							
							if(cMap != null) {
								String type = (String)customFieldTypeHash.get(Util.getLong(cMap.get("fieldTypeId")));
								if(type != null) {
									if(SimpleConstants.TEXT_FIELD.equals(type) || SimpleConstants.INTEGER_FIELD.equals(type) || SimpleConstants.RICH_TEXT_AREA_FIELD.equals(type) || SimpleConstants.JIRA_SPECIAL_FIELD.equals(type)) {
										
										if (SimpleConstants.RICH_TEXT_AREA_FIELD.equals(type)) {
											columnType = 12;
										}
										else {
											columnType = 0;
										}
										
										if(values != null) {
											List pValues = Util.getList(values);
											if(pValues != null && !pValues.isEmpty()) {
												source.put(column, pValues.get(0));
											}
										}
									}
									else if(SimpleConstants.REAL_VALUE_FIELD.equals(type)) {
										
										columnType = 1;
										
										if(values != null) {
											List pValues = Util.getList(values);
											if(pValues != null && !pValues.isEmpty()) {
												source.put(column, pValues.get(0));
											}
										}
									}
									else if(SimpleConstants.DATE_FIELD.equals(type)) {
										
										columnType = 2;
										
										List pValues = Util.getList(values);
										if(pValues != null && !pValues.isEmpty()) {
											source.put(column, pValues.get(0));
										}
									}
									else if(SimpleConstants.SINGLE_SELECT_LIST_FIELD.equals(type)) {
										columnType = 3;
										
										List pValues = Util.getList(values);
										if(pValues != null && !pValues.isEmpty()) {
											source.put(column, pValues.get(0));
										}
										
										Map mm = (Map) LIST_MAP.get(column);
										if (mm == null) {
											if(1 == customType) {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
											else {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
										}
									}
									else if(SimpleConstants.MULTI_SELECT_LIST_FIELD.equals(type) || SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(type)) {
										columnType = 4;
										
										List pValues = Util.getList(values);
										if(pValues != null && !pValues.isEmpty()) {
											source.put(column, pValues);
										}
										
										Map mm = (Map) LIST_MAP.get(column);
										if (mm == null) {
											if(1 == customType) {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
											else {
												LIST_MAP.put(column, customFieldIdOptionsHash);
											}
										}
									}
								}
								
								if(ifCSV) {
									String name = (String) CSV_NAMES.get(column);
									if (name == null) {
										CSV_NAMES.put(column, Util.getString(cMap.get("name")));
									}
								}
								
								if(source.get(column) == null) {
									source.put(column, null);
								}
							}
						}
					}
					
					if (columnType != null) {
						Object data = source.get(column);
						
						switch (columnType) {
							case 0: //String
								data = Util.getString(data);
								break;
							case 1: //Double
								if (data == null) {
									data = null;
								}
								else {
									data = Util.getDouble(data);
								}
								break;
							case 2: //Date
								if (data != null) {
									Date d = Util.getDate(data);
									if(d == null) {
										Long timeStamp = Util.getLong(data);
										if(timeStamp != null) {
											d = new Date(timeStamp);
										}
									}
									data = Util.getFormattedDate(d, "d MMM yyyy");
								}
								break;
							case 3:
							case 9:
								if (data != null) {
									Long l = Util.getLong(data);
									if(l != null) {
										Map m = (Map) LIST_MAP.get(column);
										if (m == null) {
											LIST_MAP.put(column, getIdNameMapByNodeName(projectId, column, isAssigneeFullName));
										}
										m = (Map) LIST_MAP.get(column);
										data = Util.getString(m.get(l));
									}
									else {
										data = null;
									}
								}
								break;
							case 4:
								if(data != null) {
									List ll = Util.getListOfLongs(data);
									if(ll != null && !ll.isEmpty()) {
										Map m = (Map) LIST_MAP.get(column);
										if (m == null) {
											LIST_MAP.put(column, getIdNameMapByNodeName(projectId, column, isAssigneeFullName));
										}
										
										m = (Map) LIST_MAP.get(column);
										String o = "";
										for(int k=0, c=ll.size(); k<c; k++) {
											o += Util.getString(m.get(ll.get(k)));
											if(k < c-1) {
												o += ", ";
											}
										}
										data = o;
									}
									else {
										data = null;
									}
								}
								break;
							case 5:
								if(data != null) { //Requirements
									String r_key = Util.getString(data);
									String r_version = Util.getString(source.get("R_VERSION"));
									String r_text = Util.getHTMLToPlainText(Util.getString(source.get("R_SUMMARY"))); //R_SUMMARY as plain text
									String r = "";
									if(r_key != null) {
										if (!ifCSV) {
											r += "<label title=\"" + escapeAttribute(r_text) + "\">";
										}
										
										r += r_key;
										
										if (!ifCSV) {
											r += "<label>";
											r += "<span class=\"small\">";
										}
										r += " {" + r_version + "} ";
										if (!ifCSV) {
											r += "</span>";
										}
										data = r;
									}
									else {
										data = null;
									}
								}
								break;
							case 6:
								if(ifCSV) {
									data = source.get("TC_FULL_KEY"); //full test case key in CSV
								}
								break;
							case 7:
							  if (data != null) { //Requirement list
									List list = Util.getList(data);
									if(list != null && !list.isEmpty()) {
										String o = "";
										
										for(int k=0, c=list.size(); k<c; k++) {
											Map m = Util.getMap(list.get(k));
											if(m != null && !m.isEmpty()) {
												
												String r_key = Util.getString(m.get("requirementKey"));
												String r_text = Util.getString(m.get("text"));
												Integer r_version = Util.getInteger(m.get("version"));
												
												String r = "";
												if (!ifCSV) {
													r += "<label title=\"" + escapeAttribute(r_text) + "\">";
												}
												r += r_key;
												if (!ifCSV) {
													r += "<label>";
													r += "<span class=\"small\">";
												}
												r += " {" + r_version + "} ";
												if (!ifCSV) {
													r += "</span>";
												}
												o += r;
												
												if(k < c-1) {
													o += ", ";
												}
											}
										}
										data = o;
									}
									else {
										data = null;
									}
								}
								break;
							case 8:
								if (data != null) {
									Map m = Util.getMap(data);
									data = Util.getString(m.get("name"));
								}
								break;
							case 10:
								if (data != null) {
									List list = Util.getList(data);
									if(list != null && !list.isEmpty()) {
										String o = "";
										
										for(int k=0, c=list.size(); k<c; k++) {
											Map m = Util.getMap(list.get(k));
											if(m != null && !m.isEmpty()) {
												String r = "";
												
												if (!ifCSV) {
													r += Util.getString(m.get("htmlKey"));
												}
												else {
													r += Util.getString(m.get("fullKey"));
												}
												
												o += r;
												
												if(k < c-1) {
													o += ", ";
												}
											}
										}
										data = o;
									}
									else {
										data = null;
									}
								}
								break;
							case 12:
							  if(!ifCSV) {
									data = Util.getString(data);
								} 
								else {
									data = Util.formatRichText(data, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
								}
								break;
							default: throw new RMsisException("New Entity listed", null);

						}
						
						if(ifCSV) {
							column = (String)CSV_NAMES.get(column);
							if(data == null) {
								data = "";
							}
						}
						
						target.put(column, data);						
					}
				}
				
				targetList.add(target);
			}
		}
		
		return targetList;
	}

	// Escapes text placed inside a double-quoted HTML attribute
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
