package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hierarchy.selecter.SelectProcessor;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.webapp.util.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController{

	protected final Log log = LogFactory.getLog(getClass());

	@Autowired
	private ProjectReleaseManager releaseManager;

	@Autowired
	private TechnicalRiskManager technicalRiskManager;

	@Autowired
	private PriorityManager priorityManager;

	@Autowired
	private CriticalityManager criticalityManager;

	@Autowired
	private FeasibilityManager feasibilityManager;

	@Autowired
	private RequirementStatusManager requirementStatusManager;

	@Autowired
	private RequirementManager requirementManager;

	@Autowired
	private CategoryManager categoryManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private BaselineManager baselineManager;

	@Autowired
	private FilterManager filterManager;

	@Autowired
	private NamedFilterManager namedFilterManager;

	@Autowired
	private SecurityHelper security;

	@Autowired
	private RequirementFieldManager requirementFieldManager;

	@Autowired
	private FieldTypeManager fieldTypeManager;

	@Autowired
	private FieldOptionManager fieldOptionManager;

	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;

	@Autowired
	private RequirementSourceManager requirementSourceManager;


	@RequestMapping("/getRequirementByKey")
	public ModelAndView getRequirementByKey(@RequestParam(value="requirementKey", required=true) String requirementKey, @RequestParam(value="version", required=false) Integer version, HttpServletRequest request, HttpSession session) throws RMsisException, IOException {
		Map result = new HashMap();

		try{

			Long orgId = (Long)session.getAttribute("organizationId");

			String[] values = requirementKey.split("-");
			Long projectId = projectManager.getIdByProjectKey(values[0]);
			Long uniqueId = Util.getLong(values[1].substring(1));

			Long requirementId = 0L;
			Integer ver = 0;

			if(projectId == null || 0L >= projectId || uniqueId == null || 0L >= uniqueId)
				throw new RMsisException(32, "requirement key");

			List list = requirementManager.getIdVersionMapByUniqueId(uniqueId, projectId);
			if(list == null || list.isEmpty())
				throw new RMsisException(32, "requirement key");

			for(Iterator it = list.iterator(); it.hasNext();){
                Map m = (Map)it.next();
				Long id = Util.getLong(m.get("id"));
				ver = Util.getInteger(m.get("sequentialVersion"));

				if(ver.equals(version))
				{
					requirementId = id;
					break;
				}
				else if(id > requirementId) {
					requirementId = id;
				}
			}

			if(version != null && !ver.equals(version)) {
				throw new RMsisException(32, "requirement version");
			}

			Long userId = security.getUserId();

			boolean isPlanned = false;

			Requirement requirement = requirementManager.getByRequirementId(requirementId, true);

			if(!Util.canViewRequirement(requirement, userId, security))
				throw new RMsisException(92, "view this requirement");


			result.put("hasErrors", false);


			Map rMap = null;
			if(requirement.getIsPlanned()) {
				isPlanned = true;
				rMap = requirementManager.getRequirementHashMap(orgId, requirement, userId);
			} else {
				rMap = requirementManager.getUnplannedRequirementHashMap(orgId, requirement, userId);
			}

			boolean isParent = Util.getBoolean(rMap.get("isParent"));

			Map reqMap = new HashMap();

			if(rMap != null) {
				String key = Util.getString(rMap.get("requirementKey"));

				key = key + " {";
				key = key + Util.getString(rMap.get("version"));
				key = key + "}";

				reqMap.put("key", key);

				reqMap.put("text", rMap.get("text"));

				String description = (String)rMap.get("description");
				if(description == null) { description = ""; }
				reqMap.put("description", description);

				String priority = "";
				if(!isParent && isPlanned) {
					Long priorityId = Util.getLong(rMap.get("priorityId"));
					if(priorityId != null)
						priority = priorityManager.getNameById(priorityId);
				}
				reqMap.put("priority", priority);


				String release = "";
				if(!isParent && isPlanned) {
					Long releaseId = Util.getLong(rMap.get("projectReleaseId"));
					if(releaseId != null)
						release = releaseManager.getNameById(releaseId);
				}
				reqMap.put("release", release);

				String requirementStatus = "";
				if(!isParent) {
					Long requirementStatusId = Util.getLong(rMap.get("requirementStatusId"));
					if(requirementStatusId != null)
						requirementStatus = requirementStatusManager.getNameById(requirementStatusId);
				}
				reqMap.put("status", requirementStatus);


				String feasibility = "";
				if(!isParent && isPlanned) {
					Long feasibilityId = Util.getLong(rMap.get("feasibilityId"));
					if(feasibilityId != null)
						feasibility = feasibilityManager.getNameById(feasibilityId);
				}
				reqMap.put("feasibility", feasibility);

				String criticality = "";
				if(!isParent && isPlanned) {
					Long criticalityId = Util.getLong(rMap.get("criticalityId"));
					if(criticalityId != null)
						criticality = criticalityManager.getNameById(criticalityId);
				}
				reqMap.put("criticality", criticality);

				String technicalRisk = "";
				if(!isParent && isPlanned) {
					Long technicalRiskId = Util.getLong(rMap.get("technicalRiskId"));
					if(technicalRiskId != null)
						technicalRisk = technicalRiskManager.getNameById(technicalRiskId);
				}
				reqMap.put("technicalRisk", technicalRisk);

				reqMap.put("estimatedEffort", rMap.get("estimatedEffort"));

				reqMap.put("actualEffort", rMap.get("actualEffort"));

				reqMap.put("size", requirement.getSize());

				reqMap.put("reporter", rMap.get("owner"));

				String createdAt = "";
				Date d1 = Util.getDate(rMap.get("createdAt"));
				if(d1 == null) {
					Long timeStamp = Util.getLong(d1);
					if(timeStamp != null)
						d1 = new Date(timeStamp);
				}
				createdAt = Util.getFormattedDate(d1, "dd MMM yyyy hh:mm a");
				reqMap.put("createdAt", createdAt);

				Date d2 = Util.getDate(rMap.get("updatedAt"));
				if(d2 == null) {
					Long timeStamp = Util.getLong(d2);
					if(timeStamp != null)
						d2 = new Date(timeStamp);
				}
				String updatedAt = Util.getFormattedDate(d2, "dd MMM yyyy hh:mm a");
				reqMap.put("updatedAt", updatedAt);


				String assignee = "";
				if(isPlanned) {
					Long assigneeId = Util.getLong(rMap.get("assigneeId"));
					if(assigneeId != null)
						assignee = userManager.getUsernameById(assigneeId);
				}
				reqMap.put("assignee", assignee);

				String dependencies = "";
				if(isPlanned) {
					List l = Util.getList(rMap.get("dependsOn"));
					if(l != null && !l.isEmpty()) {
						int c = l.size();
						for(int i=0; i<c; i++) {
							Map m = Util.getMap(l.get(i));
							if(m != null && !m.isEmpty()) {
								String r = Util.getString(m.get("requirementKey"));
								r = r + " {";
								r = r + Util.getString(m.get("version"));
								r = r + "}";
								dependencies = dependencies + r;
							}
							if(i < c-1) {
								dependencies = dependencies + ", ";
							}
						}
					}
				}
				reqMap.put("dependencies", dependencies);

				String dependents = "";
				if(isPlanned) {
					List l = Util.getList(rMap.get("dependents"));
					if(l != null && !l.isEmpty()) {
						int c = l.size();
						for(int i=0; i<c; i++) {
							Map m = Util.getMap(l.get(i));
							if(m != null && !m.isEmpty()) {
								String r = Util.getString(m.get("requirementKey"));
								r = r + " {";
								r = r + Util.getString(m.get("version"));
								r = r + "}";
								dependents = dependents + r;
							}
							if(i < c-1) {
								dependents = dependents + ", ";
							}
						}
					}
				}
				reqMap.put("dependents", dependents);

				String baselines = "";
				if(isPlanned && !isParent) {
					List l = Util.getListOfLongs(rMap.get("baselines"));
					if(l != null && !l.isEmpty()) {
						Map bm = baselineManager.getIdNameHashByProjectId(projectId);
						int c = l.size();
						for(int i=0; i<c; i++) {
							baselines = baselines + Util.getString(bm.get(l.get(i)));
							if(i < c-1) {
								baselines = baselines + ", ";
							}
						}
					}
				}
				reqMap.put("baselines", baselines);

				String categories = "";
				if(!isParent) {
					List l = Util.getListOfLongs(rMap.get("categories"));
					if(l != null && !l.isEmpty()) {
						Map cm = categoryManager.getIdNameHashByProjectId(projectId);
						int c = l.size();
						for(int i=0; i<c; i++) {
							categories = categories + Util.getString(cm.get(l.get(i)));
							if(i < c-1) {
								categories = categories + ", ";
							}
						}
					}
				}
				reqMap.put("categories", categories);

				List externalSources = new ArrayList();
				List externalSourceIds = Util.getListOfLongs(rMap.get("externalSourceIds"));

				if(externalSourceIds != null && !externalSourceIds.isEmpty()){
					List sources = requirementSourceManager.getByIds(externalSourceIds);
                    for (Iterator sourceIter = sources.iterator(); sourceIter.hasNext();) {
                        RequirementSource source = (RequirementSource)sourceIter.next();
						externalSources.add(source.toMap());
					}
				}
				reqMap.put("externalSources", externalSources);

				String internalSourceList = "";
				List internalSourceIds = Util.getListOfLongs(rMap.get("internalSourceIds"));

				if(internalSourceIds != null && !internalSourceIds.isEmpty()) {
					List users = userManager.getByIds(internalSourceIds);
                    for (Iterator userIter = users.iterator(); userIter.hasNext();) {
                        User user = (User)userIter.next();
						if(internalSourceList.isEmpty())
							internalSourceList = internalSourceList.concat(user.getUsername());
						else
							internalSourceList = internalSourceList.concat(", ".concat(user.getUsername()));
					}
				}
				reqMap.put("internalSourceList", internalSourceList);

				String bUrl = RequestUtil.getAppURL(request);
				bUrl = bUrl + "apis/getAttachment.json?entityType=";
				bUrl = bUrl + "requirement" + "&entityId=";
				bUrl = bUrl + requirementId;
				bUrl = bUrl + "&projectId=";
				bUrl = bUrl + projectId;
				bUrl = bUrl + "&attachmentId=";
				List attachments = new ArrayList();
				List atchs = Util.getList(rMap.get("attachments"));
				if(atchs != null && !atchs.isEmpty()) {
                    for (Iterator attachmentIter = atchs.iterator(); attachmentIter.hasNext();) {
                        Map atch = (Map)attachmentIter.next();
						Map am = Util.getMap(atch);
						String url = Util.getString(am.get("url"));
						Long dId = Util.getLong(am.get("documentId"));

						if(url == null && dId != null) {
							url = bUrl + dId.toString();
						}

						String name = Util.getString(am.get("fileName"));

						Map m = new HashMap();
						m.put("name", name);
						m.put("link", url);
						attachments.add(m);
					}
				}
				reqMap.put("attachments", attachments);

				// Prepare custom field map
				List cfMap = new ArrayList();

				List customFieldList = projectCustomFieldManager
						.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
				MultiValueMap oldReqFieldMap = requirementFieldManager.getMapByEntityId(requirementId);

				// list options for multiselect or single select custom field
				Map fTypeHash = fieldTypeManager.getIdNameHash();
				Map optionHash = fieldOptionManager.getIdStringOptionHash();

				Map customFieldMap = Util.getViewableCustomFieldMap(oldReqFieldMap, customFieldList,
						fTypeHash, optionHash, false, true);

				if (customFieldList != null && !customFieldList.isEmpty()) {
                    for (Iterator fieldIter = customFieldList.iterator(); fieldIter.hasNext();) {
                        CustomField cf = (CustomField) fieldIter.next();
						Map m = new HashMap();
						m.put("name", cf.getName());
						if (customFieldMap.get(cf.getId()) != null) {
							m.put("value", customFieldMap.get(cf.getId()));
						} else
							m.put("value", "");
						cfMap.add(m);
					}
				}
				reqMap.put("customFieldMap", cfMap);
			}

			result.put("requirement", reqMap);

		}catch(Exception e){
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping("storeSelectedIds")
	public ModelAndView storeValueInSession(HttpSession session, @RequestParam(value="ids") List<Long> ids) throws RMsisException{
		Map result = new HashMap();

		Long userId = security.getUserId();
		String randomStr = userId+"-"+(new Date().getTime())+Util.getRandomString();

		session.setAttribute(randomStr, ids);

		result.put("hasErrors", false);
		result.put("id", randomStr);

		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping("storeSelectedIdsFILTERED")
	public ModelAndView storeValueInSession(HttpSession session, @RequestParam(value="projectId") Long projectId, @RequestParam(value="selected",required=false) Set<Long> selected, @RequestParam(value="unselected",required=false) Set<Long> unselected, @RequestParam(value="isAllSelected",required=false) Boolean isAllSelected, @RequestParam(value="isLeafOperation",required=false) Boolean isLeafOperation, HttpServletRequest request) throws Exception{
		Map result = new HashMap();

		Long userId = security.getUserId();
		String randomStr = userId+"-"+(new Date().getTime())+Util.getRandomString();

		SelectProcessor selectProcessor = getSelectProcessor(	projectId, selected, unselected, isAllSelected, isLeafOperation, request);
		session.setAttribute(randomStr, selectProcessor.getData());

		result.put("hasErrors", false);
		result.put("id", randomStr);

		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping("bulkOperation")
	public ModelAndView bulkOperation(
			HttpSession session,
			@RequestParam(value="tableName") String tableName,
			@RequestParam(value="projectId") Long projectId,
			@RequestParam(value="ids",required=false) List<Long> ids,
			@RequestParam(value="attribute-name") String attrName,
			@RequestParam(value="attribute-value", required=false) Long optionValue,
			@RequestParam(value="confirmForLeaf", required=false) Boolean confirmForLeaf,
			@RequestParam(value="checked", required=false) List<Long> checked,
			@RequestParam(value="unchecked", required=false) List<Long> unchecked,
			@RequestParam(value="middle-checked", required=false) List<Long> middleChecked,
			@RequestParam(value="selected",required=false) Set<Long> selected,
			@RequestParam(value="unselected",required=false) Set<Long> unselected,
			@RequestParam(value="isAllSelected",required=false) Boolean isAllSelected,
			@RequestParam(value="isLeafOperation",required=false) Boolean isLeafOperation,
			HttpServletRequest request) throws Exception{
		Map result = new HashMap();

		Long userId = security.getUserId();

		result.put("hasErrors", false);

		if(tableName.equals(DT.PLANNED_TABLE) || tableName.equals(DT.UNPLANNED_TABLE)) {
			Long orgId = (Long)session.getAttribute("organizationId");
			boolean isPlanned = true;
			if(tableName.equals(DT.UNPLANNED_TABLE)) {
				isPlanned = false;
			} else {
				SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);
				ids = selectProcessor.getData();
			}

			List reqs = requirementManager.bulkOperation(orgId, projectId, ids, attrName, optionValue, checked, unchecked, middleChecked, isPlanned, confirmForLeaf, result);

			if(isPlanned) {
				result.put("entities", requirementManager.getRequirementsHashMap(orgId, projectId, userId, reqs, false, true));
			} else {
				result.put("entities", requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, reqs, false));
			}
		} else if(tableName.equals("TESTCASE")) {
			// test case tables are accepted but nothing is changed for them
		} else {
			throw new RMsisException(120, tableName);
		}

		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping("saveOrUpdateNamedFilter")
	public ModelAndView saveOrUpdateNamedFilter(@RequestParam(value="projectId") Long projectId,
												@RequestParam(value="namedFilterId") Long namedFilterId,
												@RequestParam(value="name") String name,
												@RequestParam(value="description") String description,
												@RequestParam(value="tableName") String tableName,
												@RequestParam(value="isPublic") Boolean isPublic,
												@RequestParam(value="visibleColumns") List<String> visibleColumns) throws Exception{

		Map result = new HashMap();
		NamedFilter nf = null;

		Long filterId = filterManager.getFilterId(projectId, tableName);
		nf = namedFilterManager.saveOrUpdateNamedFilter(
				projectId, namedFilterId, name, description,
				isPublic, filterId, tableName, visibleColumns, result);
		if(nf != null) {
			result.put("namedFilter", nf.toArrayWithFilter());
			result.put("hasErrors", false);
		} else {
			result.put("hasErrors", true);
		}

		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping("deleteNamedFilter")
	public ModelAndView deleteNamedFilter(@RequestParam(value="namedFilterId") Long namedFilterId) throws Exception{

		Map result = new HashMap();

		result.put("hasErrors", false);
		namedFilterManager.deleteNamedFilter(namedFilterId);

		return new ModelAndView().addObject("result", result);
	}
}
