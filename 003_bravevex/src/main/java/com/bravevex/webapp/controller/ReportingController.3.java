package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.TestCycleTestCaseManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.MultiKeyMap;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ReportingController extends DefaultController {
	@Autowired
	private EntityLinkDao entityLinkDao;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private TestCycleTestCaseManager testCycleTestCaseManager;
	
	@Autowired
	private CommentDao commentDao;
	
	// Static join point of exportBaselineDiffReport
	private static JoinPoint.StaticPart ajc$tjp_13;
	
	@RequestMapping(value="/exportBaselineDiffReport")
	@SingleExec
	public ModelAndView exportBaselineDiffReport(@RequestParam(value="projectId", required=false) Long projectId, @RequestParam(value="first-bl", required=false) Long firstBaselineId, @RequestParam(value="second-bl", required=false) Long secondBaselineId, @RequestParam(value="onlyChangedFields", required=false) Boolean onlyChangedFields, @RequestParam(value="format", required=false) String format, HttpSession session, HttpServletResponse response) throws Exception {
		// The export runs through the around advice of SyncAspect
		JoinPoint.StaticPart staticPart = ajc$tjp_13;
		Object[] args = new Object[7];
		args[0] = projectId;
		args[1] = firstBaselineId;
		args[2] = secondBaselineId;
		args[3] = onlyChangedFields;
		args[4] = format;
		args[5] = session;
		args[6] = response;
		JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, args);
		return (ModelAndView) exportBaselineDiffReport_aroundBody27$advice(this, projectId, firstBaselineId, secondBaselineId, onlyChangedFields, format, session, response, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
	}
	
	private Map<String, Object> reportToArray(Reporting r) throws IOException, RMsisException, ParseException {
		Map m = new HashMap();
		m.put("id", r.getId());
		m.put("name", r.getName());
		m.put("domain", r.getDomain());
		m.put("ownerId", r.getOwnerId());
		m.put("isPrivate", r.getIsPrivate());
		
		ObjectMapper mapper = new ObjectMapper();
		m.put("columns", mapper.readValue(r.getColumns(), List.class));
		m.put("filters", mapper.readValue(r.getFilters(), Map.class));
		m.put("sorts", mapper.readValue(r.getSorts(), LinkedHashMap.class));
		
		return m;
	}
	
	private List<Map> configRequirementReport(Long projectId, Long userId, List columns, Map filters, TimeTracking timeTracking) throws Exception {
		
		Map rFilter = getFilter(filters, "REQUIREMENT");
		List rList = getRequirementMap(projectId, userId, rFilter);
		List requirementIds = Util.getAttributeList("R", rList);
		
		if (columns.contains("RL")) {
			Map rlFilter = getFilter(filters, "RELEASE");
			Map externalReleaseMap = new HashMap();
			List releaseList = getReleaseMap(projectId, false, rlFilter, externalReleaseMap, timeTracking);
			rList = mapOneToOne(rList, releaseList, "R_RELEASE_ID", "RL");
		}
		
		if (columns.contains("TC") && columns.contains("A")) {
			Set tcIds = new HashSet();
			Map tcLinkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "TESTCASE", tcIds, null);
			
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			
			Set aIds = new HashSet();
			Map aLinkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "ARTIFACT", aIds, null);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			
			Set slaveAIds = new HashSet();
			Map slaveMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", new ArrayList(tcIds), slaveAIds);
			rList = mapOneToAll(rList, "R", tcList, "TC", tcLinkMap, aList, "A", aLinkMap, slaveMap);
		} else if (columns.contains("TC")) {
			Set tcIds = new HashSet();
			Map linkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "TESTCASE", tcIds, null);
			
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			rList = mapOneToMany(rList, tcList, "R", "TC", linkMap);
		} else if (columns.contains("A")) {
			Set aIds = new HashSet();
			Map linkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "ARTIFACT", aIds, null);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			rList = mapOneToMany(rList, aList, "R", "A", linkMap);
		}
		
		return rList;
	}
	
	private List<Map> configTestCaseReport(Long projectId, Long userId, List columns, Map filters) throws Exception {
		Map tcFilter = getFilter(filters, "TESTCASE");
		List tcList = getTestCaseMap(projectId, tcFilter, false);
		List testCaseIds = Util.getAttributeList("TC", tcList);
		
		if (columns.contains("R") && columns.contains("A")) {
			Set rIds = new HashSet();
			Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			
			Set aIds = new HashSet();
			Map aLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIds, aIds);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			
			Set slaveAIds = new HashSet();
			Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "ARTIFACT", slaveAIds, null);
			tcList = mapOneToAll(tcList, "TC", rList, "R", rLinkMap, aList, "A", aLinkMap, slaveMap);
		} else if (columns.contains("R")) {
			Set rIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			tcList = mapOneToMany(tcList, rList, "TC", "R", linkMap);
		} else if (columns.contains("A")) {
			Set aIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIds, aIds);
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", new ArrayList(aIds));
			List aList = getArtifactMap(projectId, aFilter);
			tcList = mapOneToMany(tcList, aList, "TC", "A", linkMap);
		}
		
		return tcList;
	}
	
	private List<Map> configArtifactReport(Long projectId, Long userId, List columns, Map filters) throws Exception {
		Map aFilter = getFilter(filters, "ARTIFACT");
		List aList = getArtifactMap(projectId, aFilter);
		List artifactIds = Util.getAttributeList("A", aList);
		
		if (columns.contains("R") && columns.contains("TC")) {
			Set rIds = new HashSet();
			Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "ARTIFACT", artifactIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			
			Set tcIds = new HashSet();
			Map tcLinkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(artifactIds, "ARTIFACT", "TESTCASE", tcIds, null);
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			
			Set slaveAIds = new HashSet();
			Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "TESTCASE", slaveAIds, null);
			aList = mapOneToAll(aList, "A", rList, "R", rLinkMap, tcList, "TC", tcLinkMap, slaveMap);
		} else if (columns.contains("R")) {
			Set rIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "ARTIFACT", artifactIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			aList = mapOneToMany(aList, rList, "A", "R", linkMap);
		} else if (columns.contains("TC")) {
			Set tcIds = new HashSet();
			Map linkMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(artifactIds, "ARTIFACT", "TESTCASE", tcIds, null);
			Map tcFilter = getFilter(filters, "TESTCASE");
			tcFilter.put("in", new ArrayList(tcIds));
			List tcList = getTestCaseMap(projectId, tcFilter, false);
			aList = mapOneToMany(aList, tcList, "A", "TC", linkMap);
		}
		
		return aList;
	}
	
	private List<Map> configTestRunReport(Long projectId, Long userId, List columns, Map filters) throws Exception {
		Map trFilter = getFilter(filters, "TESTRUN");
		List trList = getTestRunMap(projectId, trFilter);
		List testRunIds = Util.getAttributeList("TR", trList);
		
		if (columns.contains("TC")) {
			Map tcFilter = getFilter(filters, "TESTCASE");
			List trtcs = testCycleTestCaseManager.getListByTestRunIds(testRunIds, tcFilter, false);
			List tcIds = new ArrayList();
			Map map = new HashMap();
			
			List trtcIds = Util.getDomainIdList(trtcs);
			Map trtcCommentsMap = Util.getEntityIdCommentsMap("TESTRUN_TESTCASE", trtcIds, entityLinkDao, commentDao);
			
			MultiKeyMap trIdTcIdCommentsMap = new MultiKeyMap();
			
			for (Iterator i = trtcs.iterator(); i.hasNext();) {
				TestCycleTestCase trtc = (TestCycleTestCase)i.next();
				tcIds.add(trtc.getTestCaseId());
				
				List list = null;
				if (map.get(trtc.getTestCycleId()) == null) {
					list = new ArrayList();
				} else {
					list = (List)map.get(trtc.getTestCycleId());
				}
				List sList = new ArrayList();
				sList.add(trtc.getTestCaseId());
				sList.add(trtc.getTestCaseStatusId());
				list.add(sList);
				map.put(trtc.getTestCycleId(), list);
				
				trIdTcIdCommentsMap.put(trtc.getTestCycleId(), trtc.getTestCaseId(), trtcCommentsMap.get(trtc.getId()));
			}
			
			tcFilter.put("in", tcIds);
			List tcList = getTestCaseMap(projectId, tcFilter, true);
			Map tcListMap = Util.getAttributeValueMap("TC", tcList);
			
			List nTrList = new ArrayList();
			
			for (Iterator i = trList.iterator(); i.hasNext();) {
				int size = nTrList.size();
				Map m = (Map)i.next();
				Long trId = Util.getLong(m.get("TR"));
				
				List list = (List)map.get(trId);
				if (list != null && !list.isEmpty()) {
					for (Iterator j = list.iterator(); j.hasNext();) {
						List aList = (List)j.next();
						Long tcId = Util.getLong(aList.get(0));
						Long tcsId = Util.getLong(aList.get(1));
						Map tc = (Map)tcListMap.get(tcId);
						if (tc != null) {
							Map o1 = new HashMap();
							o1.putAll(m);
							o1.putAll(tc);
							o1.put("TR_TC_STATUS", tcsId);
							
							nTrList.add(o1);
							
							List comments = (List)trIdTcIdCommentsMap.get(trId, tcId);
							String commentsString = "";
							for (int k = 0; k < comments.size(); k++) {
								Comment comment = (Comment)comments.get(k);
								if (k > 0) {
									commentsString += "\r\n";
								}
								String user = "";
								if (comment.getUser() != null) {
									user = ", "+comment.getUser().getUsername();
								}
								commentsString += "["+Util.getFormattedDate(comment.getCreatedAt(), "dd MMM yyyy")+user+"] : "+comment.getText();
							}
							
							o1.put("TR_TC_COMMENT", commentsString);
						}
					}
				}
				if (nTrList.size() == size) {
					nTrList.add(m);
				}
			}
			
			trList = nTrList;
			
			List testCaseIds = Util.getAttributeList("TC", trList);
			
			if (columns.contains("A") && columns.contains("R")) {
				Set rIds = new HashSet();
				Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
				
				Map rFilter = getFilter(filters, "REQUIREMENT");
				rFilter.put("inRequirementIds", new ArrayList(rIds));
				List rList = getRequirementMap(projectId, userId, rFilter);
				
				Map linkIdIdMap = new HashMap();
				List testCaseIdsForArtifact = getTestCaseIdsForCommitedRelations(trList, linkIdIdMap);
				Set aIds = new HashSet();
				Map aLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIdsForArtifact, aIds);
				aLinkMap = processTestCaseArtifactLinkMap(aLinkMap, linkIdIdMap);
				
				Map aFilter = getFilter(filters, "ARTIFACT");
				aFilter.put("in", new ArrayList(aIds));
				List aList = getArtifactMap(projectId, aFilter);
				
				Set slaveAIds = new HashSet();
				Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "ARTIFACT", slaveAIds, null);
				trList = mapOneToAll(trList, "TC", rList, "R", rLinkMap, aList, "A", aLinkMap, slaveMap);
			} else if (columns.contains("R")) {
				Set rIds = new HashSet();
				Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "TESTCASE", testCaseIds, rIds);
				
				Map rFilter = getFilter(filters, "REQUIREMENT");
				rFilter.put("inRequirementIds", new ArrayList(rIds));
				List rList = getRequirementMap(projectId, userId, rFilter);
				trList = mapOneToMany(trList, rList, "TC", "R", linkMap);
			} else if (columns.contains("A")) {
				Map linkIdIdMap = new HashMap();
				List testCaseIdsForArtifact = getTestCaseIdsForCommitedRelations(trList, linkIdIdMap);
				Set aIds = new HashSet();
				Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", testCaseIdsForArtifact, aIds);
				linkMap = processTestCaseArtifactLinkMap(linkMap, linkIdIdMap);
				Map aFilter = getFilter(filters, "ARTIFACT");
				aFilter.put("in", new ArrayList(aIds));
				List aList = getArtifactMap(projectId, aFilter);
				trList = mapOneToMany(trList, aList, "TC", "A", linkMap);
			}
		}
		
		return trList;
	}
	
	private List<Map> configReleaseReport(Long projectId, Long userId, List columns, Map filters, TimeTracking timeTracking) throws Exception {
		Map rlFilter = getFilter(filters, "RELEASE");
		Map externalReleaseMap = new HashMap();
		List rlList = getReleaseMap(projectId, false, rlFilter, externalReleaseMap, timeTracking);
		List releaseIds = Util.getAttributeList("RL", rlList);
		
		if (columns.contains("R") && columns.contains("A")) {
			Set rIds = new HashSet();
			Map rLinkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "RELEASE", releaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			
			List artifactIds = new ArrayList();
			Map aLinkMap = processReleaseArtifactMap(externalReleaseMap, rlList, artifactIds);
			
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", artifactIds);
			List aList = getArtifactMap(projectId, aFilter);
			
			Set slaveAIds = new HashSet();
			Map slaveMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(new ArrayList(rIds), "REQUIREMENT", "ARTIFACT", slaveAIds, null);
			rlList = mapOneToAll(rlList, "RL", rList, "R", rLinkMap, aList, "A", aLinkMap, slaveMap);
		} else if (columns.contains("R")) {
			Set rIds = new HashSet();
			Map linkMap = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "RELEASE", releaseIds, rIds);
			
			Map rFilter = getFilter(filters, "REQUIREMENT");
			rFilter.put("inRequirementIds", new ArrayList(rIds));
			List rList = getRequirementMap(projectId, userId, rFilter);
			rlList = mapOneToMany(rlList, rList, "RL", "R", linkMap);
		} else if (columns.contains("A")) {
			List artifactIds = new ArrayList();
			Map linkMap = processReleaseArtifactMap(externalReleaseMap, rlList, artifactIds);
			
			Map aFilter = getFilter(filters, "ARTIFACT");
			aFilter.put("in", artifactIds);
			List aList = getArtifactMap(projectId, aFilter);
			rlList = mapOneToMany(rlList, aList, "RL", "A", linkMap);
		}
		
		return rlList;
	}
}
