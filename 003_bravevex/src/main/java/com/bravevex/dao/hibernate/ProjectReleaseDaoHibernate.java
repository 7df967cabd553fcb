/*
 * Hibernate data access for project releases: it scopes releases to a project through
 * PROJECT-to-RELEASE entity links, validates and records edits, and reconciles stored releases
 * with incoming external version maps. The project-scoped list and count queries share
 * getReleaseListByProjectIdCriteria, which reads the caller's filter map (search, statusIds,
 * excludeIds, ids, isNullActualDate and paging keys); some callers also write into that map.
 * Writes go through saveOrUpdateRelease, syncReleases and mergeReleases. These coordinate the
 * injected managers: entity links tie a release to its project, change groups log a field change,
 * and test cycles and requirement links are moved on merge. Deletion and merge both require the
 * MANAGE_RELEASE permission from the security helper.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ProjectReleaseDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.ReleaseStatus;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCycleManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

/**
 * Registered as the bean projectReleaseDao. Spring injects the managers, and because the class is
 * ApplicationContextAware it also supplies the context that syncReleases uses for a lookup by
 * name.
 */
@Repository("projectReleaseDao")
public class ProjectReleaseDaoHibernate extends ExternalEntityDaoHibernate<ProjectRelease, Long> implements ProjectReleaseDao, ApplicationContextAware {
	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private ReleaseStatusManager releaseStatusManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private ChangeGroupManager changeGroupManager;
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private TestCycleManager testCycleManager;
	
	/**
	 * Set by Spring through setApplicationContext. syncReleases reads configManager from it on
	 * each call rather than having it injected, so that method depends on this callback having run
	 * first.
	 */
	private ApplicationContext ctx;
	
	public ProjectReleaseDaoHibernate() {
		// Hands the entity class to the generic base DAO, which backs the inherited get, save,
		// saveOrUpdateAll and removeAllEntities calls used below.
		super(ProjectRelease.class);
	}
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	// Releases without an actual date come first (newest id first), followed by the rest ordered by actual date.
	@SuppressWarnings("unchecked")
	public List<ProjectRelease> getReleaseListByProjectId(Long projectId, boolean isExternal, Map filter) throws RMsisException {
		// Paging is only honoured when the filter has both startIndex and maxResults; otherwise
		// both groups are fetched in full.
		Integer startIndex = null;
		Integer maxResults = null;
		
		if(filter != null) {
			startIndex = Util.getInteger(filter.get("startIndex"));
			maxResults = Util.getInteger(filter.get("maxResults"));
		}
		
		List<ProjectRelease> nullReleases = null;
		List<ProjectRelease> notNullReleases = null;
		
		if(startIndex != null && maxResults != null) {
			// This writes into the caller's map. Besides isNullActualDate, the startIndex and
			// maxResults keys may be overwritten below, so callers that reuse the map see the
			// adjusted values.
			filter.put("isNullActualDate", true);
			
			// The page is split across two queries: first the undated releases, then the dated
			// ones. For example, with startIndex 3, maxResults 5 and 5 undated rows, the first
			// query returns rows 3 and 4; maxResults becomes 3 and startIndex becomes 5, which is
			// then rebased to 0. The dated query therefore returns its first 3 rows.
			Integer nullCount = getReleaseCountByProjectId(projectId, isExternal, filter);
			nullCount = nullCount == null ? 0 : nullCount;
			if(startIndex < nullCount) {
				nullReleases = getReleaseListByProjectIdCriteria(projectId, isExternal, filter, true).addOrder(Order.desc("id")).list();
				maxResults = maxResults - nullReleases.size();
				startIndex = startIndex + nullReleases.size();
			}
			
			// Rebases the offset into the dated group. With startIndex 7 and 5 undated rows, no
			// undated row is fetched and the dated query starts at offset 2. If startIndex is
			// still below nullCount, the undated rows filled the whole page and maxResults is 0,
			// so the dated query is skipped.
			if(nullCount <= startIndex) {
				startIndex = startIndex - nullCount;
				filter.put("startIndex", startIndex);
			}
			
			if(maxResults > 0) {
				filter.put("isNullActualDate", false);
				filter.put("maxResults", maxResults);
				notNullReleases = getReleaseListByProjectIdCriteria(projectId, isExternal, filter, true).addOrder(Order.desc("actualDate")).list();
			}
			
		}else{
			if(filter == null) {
				filter = new HashMap();
			}
			filter.put("isNullActualDate", true);
			nullReleases = getReleaseListByProjectIdCriteria(projectId, isExternal, filter, true).addOrder(Order.desc("id")).list();
			filter.put("isNullActualDate", false);
			notNullReleases = getReleaseListByProjectIdCriteria(projectId, isExternal, filter, true).addOrder(Order.desc("actualDate")).list();
		}
		
		// The filter is never null here: in the paged branch the indexes were read from it, and
		// the other branch creates a map when needed. Only the temporary key is removed; the
		// paging keys keep their adjusted values.
		filter.remove("isNullActualDate");
		
		List<ProjectRelease> releases = new ArrayList();
		if(nullReleases != null) {
			releases.addAll(nullReleases);
		}
		if(notNullReleases != null) {
			releases.addAll(notNullReleases);
		}
		
		return releases;
	}
	
	/**
	 * Counts through the same criteria without paging. If the filter carries isNullActualDate, the
	 * count is limited to undated or dated releases, which the paged listing relies on.
	 */
	public Integer getReleaseCountByProjectId(Long projectId, boolean isExternal, Map filter) throws RMsisException {
		Criteria c = getReleaseListByProjectIdCriteria(projectId, isExternal, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * Filters are optional and an empty search string is ignored. The search match is
	 * case-insensitive and finds the text anywhere in the name. Every result is then restricted to
	 * rows that are not removed, match the external flag, and have an id linked from the project
	 * as a RELEASE, so a release without that link never appears.
	 */
	private Criteria getReleaseListByProjectIdCriteria(Long projectId, boolean isExternal, Map filter, boolean addPaginator) throws RMsisException {
		Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(ProjectRelease.class);
		if(filter != null) {
			if(addPaginator) {
				Util.setPaginatorFilter(c, filter);
			}
			
			if(filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if(!search.equals("")) {
					c.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE));
				}
			}
			
			if(filter.get("statusIds") != null) {
				List<Long> statusIds = Util.getListOfLongs(filter.get("statusIds"));
				if(statusIds != null && !statusIds.isEmpty()) {
					c.add(Restrictions.in("releaseStatusId", statusIds));
				}
			}
			
			if(filter.get("excludeIds") != null) {
				List<Long> excludeIds = Util.getListOfLongs(filter.get("excludeIds"));
				if(excludeIds != null && !excludeIds.isEmpty()) {
					c.add(Restrictions.not(SQLRestrictions.in("id", excludeIds)));
				}
			}
			
			if(filter.get("ids") != null) {
				List<Long> ids = Util.getListOfLongs(filter.get("ids"));
				if(ids != null && !ids.isEmpty()) {
					c.add(SQLRestrictions.in("id", ids));
				}
			}
			
			if(filter.get("isNullActualDate") != null) {
				boolean isNullActualDate = Util.getBoolean(filter.get("isNullActualDate"));
				if(isNullActualDate) {
					c.add(Restrictions.isNull("actualDate"));
				}else{
					c.add(Restrictions.isNotNull("actualDate"));
				}
			}
		}
		
		c.add(Restrictions.eq("remove", false));
		c.add(Restrictions.eq("isExternalEntity", isExternal));
		
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "RELEASE");
		c.add(Property.forName("id").in(dc));
		
		return c;
	}
	
	/**
	 * Sums estimated and actual effort over the planned, non-removed leaf requirements linked to
	 * the release whose effort is set. When the query returns no row or null sums, both values
	 * stay 0.0. The map keys are plannedEffort and actualEffort.
	 */
	@Deprecated
	public Map<String, Double> getReleaseEffort(Long releaseId, RequirementManager requirementManager) throws RMsisException {
		Map<String, Double> effortMap = new HashMap<String, Double>();
		Double plannedEffort = 0D;
		Double actualEffort = 0D;
		List effort = this.getHibernateTemplate().find("select sum(r.effort), sum(r.actualEffort) from Requirement r inner join r.requirementHierarchy rh where r.remove=false and r.effort is not null and rh.isLeaf=true and r.isPlanned=true and r.id in (select el.entityId from EntityLink el left join el.entityType et left join el.linkedEntityType let where et.name=? and let.name=? and el.linkedEntityId=? and el.remove=false)", new Object[]{"REQUIREMENT", "RELEASE", releaseId});
		if(effort != null && effort.get(0) != null) {
			Object[] e = (Object[])effort.get(0);
			if(e.length == 2) {
				if(e[0] != null) plannedEffort = (Double)e[0];
				if(e[1] != null) actualEffort = (Double)e[1];
			}
		}
		
		effortMap.put("plannedEffort", plannedEffort);
		effortMap.put("actualEffort", actualEffort);
		
		return effortMap;
	}	
	
	/**
	 * Built from the unpaged listing, so it covers every non-removed release of the project with
	 * the given external flag, keyed by id.
	 */
	public Map<Long, String> getIdNameHashByProjectId(Long projectId, boolean isExternal) throws RMsisException {
		List<ProjectRelease> releaseList = this.getReleaseListByProjectId(projectId, isExternal, null);
		Map<Long, String> hash = new HashMap<Long, String>();
		for(ProjectRelease release: releaseList) {
			hash.put(release.getId(), release.getName());
		}
		return hash;
	}
	
	/**
	 * The permission check comes first; without MANAGE_RELEASE nothing else is queried. All ids
	 * are scanned before anything is thrown, so the exception lists every offending release.
	 * Releases with requirements are reported before those with test cycles.
	 */
	private boolean validateDeleteReleases(Long projectId, List<Long> releaseIds, RequirementManager requirementManager) throws RMsisException{
		if(security.hasPermission(projectId, "MANAGE_RELEASE")) {			
			List<ProjectRelease> releasesHasReqs = new ArrayList<ProjectRelease>();
			
			List<ProjectRelease> releaseHasTestRuns = new ArrayList<ProjectRelease>();
			
			for(Long id: releaseIds) {
				if(requirementManager.hasAnyRequirementByReleaseId(id)) {
					releasesHasReqs.add(this.get(id));
				}
				
				List<TestCycle> testCycles = testCycleManager.getByReleaseId(id, null);
				if(!testCycles.isEmpty()) {
					releaseHasTestRuns.add(this.get(id));
				}
			}
			if(!releasesHasReqs.isEmpty()) {
				throw new RMsisException(ET.DEL_RELEASES_HAS_REQS, releasesHasReqs);
			}
			if(!releaseHasTestRuns.isEmpty()) {
				throw new RMsisException(ET.DEL_RELEASES_HAS_TRS, releaseHasTestRuns);
			}
		}else{
			throw new RMsisException(ET.DEL_RELEASE_ACCESS_DENIED, null);
		}
		
		return true;
	}
	
	/**
	 * Validation throws before any change. Deletion itself is the single entityLinkManager call
	 * keyed by the RELEASE type and these ids; this DAO makes no change to the release rows here.
	 */
	public void deleteReleases(Long projectId, List<Long> releaseIds, RequirementManager requirementManager) throws RMsisException{
		validateDeleteReleases(projectId, releaseIds, requirementManager);		
		entityLinkManager.removeByLinkedEntityIds("RELEASE", releaseIds);		
	}
	
	/**
	 * Looks only at non-removed releases linked to the project, with an exact name match. Returns
	 * the first distinct id, or null when there is none.
	 */
	private Long getReleaseIdByName(Long projectId, String releaseName, boolean isExternal) throws RMsisException {
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "RELEASE");		
		Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(ProjectRelease.class)
				.add(Restrictions.eq("name", releaseName))
				.add(Property.forName("id").in(dc))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("isExternalEntity", isExternal))
				.setProjection(Projections.distinct(Projections.property("id")));
		
		List<Long> ids = c.list();
		if(ids != null && !ids.isEmpty()) {
			return ids.get(0);
		}
		return null;
	}
	
	/**
	 * A releaseId of 0 creates a release and any other id edits an existing one; null is rejected.
	 * The name is trimmed and limited to 255 characters, and both checks happen before the project
	 * id is examined.
	 */
	public ProjectRelease saveOrUpdateRelease(Long projectId, Long releaseId, String name, String description, Double plannedEffort, String plannedDate, Double actualEffort, String actualDate, Long releaseStatusId) throws RMsisException, ParseException {
		if(releaseId == null) {
			throw new RMsisException("Release Id cannot be null.");
		}
		
		if(name != null) {
			name = name.trim();
			if(name.length() > 255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Release name");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
		}
		
		if(description != null) {
			description = description.trim();
		}
		
		// Only one change-group entry is written per call. Each later changed field overwrites
		// fieldName, oldString and newString in the order name, description, planned date, actual
		// date, status, so a call that renames a release and changes its status logs only
		// RELEASE_STATUS.
		Long oldDBValue = null;
		Long newDBValue = null;
		
		String fieldName = null;
		String oldString = null;
		String newString = null;
		
		String operation = "CHANGE";
		
		String rcName = null;
		String rcDescription = null;
		// Efforts are applied whenever they are passed and are never compared or logged, unlike
		// the other fields.
		Double rcActualEffort = actualEffort;
		Date rcPlannedDate = null;
		Date rcActualDate = null;
		Long rcStatusId = null;
		
		if(projectId != null && projectId > 0) {
			ProjectRelease release;
			if(releaseId == 0) {
				if(name == null) {
					throw new RMsisException("Release name cannot be null.");
				}
				
				release = new ProjectRelease();	
				// New releases start with today's planned date, zero efforts and the default
				// status; later arguments may override these before saving.
				release.setPlannedDate(new Date());
				release.setPlannedEffort(0D);
				release.setActualEffort(0D);
				release.setReleaseStatusId(releaseStatusManager.getDefaultReleaseStatusId());
				release.setReleaseStatus(releaseStatusManager.getDefaultReleaseStatus());
				
				fieldName = "RELEASE_NAME";
				newString = name;
				operation = "CREATE";
			}else{
				release = this.get(releaseId);
			}
			
			if(name != null) {				
				if(name.equals("")) {
					throw new RMsisException("Release name cannot be blank.");
				}
				
				Long sameNameReleaseId;
				// The duplicate check always searches non-removed releases with the external flag
				// false, whatever the release being edited is. Matching its own id is allowed, so
				// saving an unchanged name passes.
				sameNameReleaseId = getReleaseIdByName(projectId, name, false);
				
				if(sameNameReleaseId != null && !sameNameReleaseId.equals(releaseId)) {
					throw new RMsisException("Release already exists with this name \""+ name + "\" in this project.");
				}
				
				if(!name.equals(release.getName())) {
					fieldName = "RELEASE_NAME";
					oldString = release.getName();
					newString = name;
					rcName = name;
				}
			}
			
			if(description != null && (release.getDescription() == null || !description.equals(release.getDescription()))) {
				fieldName = "RELEASE_DESCRIPTION";
				oldString = release.getDescription();
				newString = description;
				rcDescription = description;
			}
			
			if(plannedDate != null) {
				Date date = Util.strToDate(plannedDate);
				// A string that does not parse, or that gives a time at or before the epoch, is
				// rejected. Changed dates are logged as epoch milliseconds in oldString and
				// newString.
				if(date == null || date.getTime() <= 0L) {
					throw new RMsisException("Invalid Planned date.");
				}
				if(release.getPlannedDate() == null || !date.equals(release.getPlannedDate())) {
					fieldName = "RELEASE_PLANNED_DATE";
					oldString = release.getPlannedDate() != null ? String.valueOf(release.getPlannedDate().getTime()) : null;
					newString = String.valueOf(date.getTime());
					rcPlannedDate = date;
				}
			}
			
			if(actualDate != null) {
				Date date = Util.strToDate(actualDate);
				if(date == null || date.getTime() <= 0L) {
					throw new RMsisException("Invalid Actual date.");
				}
				if(release.getActualDate() == null || !date.equals(release.getActualDate())) {
					fieldName = "RELEASE_ACTUAL_DATE";
					oldString = release.getActualDate() != null ? String.valueOf(release.getActualDate().getTime()) : null;
					newString = String.valueOf(date.getTime());
					rcActualDate = date;
				}
			}
			
			// The old and new status ids go into the change group as database values, and their
			// names are looked up for the readable strings.
			if(releaseStatusId != null && (release.getReleaseStatusId() == null || !releaseStatusId.equals(release.getReleaseStatusId()))) {
				fieldName = "RELEASE_STATUS";
				oldDBValue = release.getReleaseStatusId();
				newDBValue = releaseStatusId;
				if(oldDBValue != null) {
					oldString = releaseStatusManager.getNameById(oldDBValue);
				}
				if(newDBValue != null) {
					newString = releaseStatusManager.getNameById(newDBValue);
				}
				rcStatusId = newDBValue;
			}
			
			// A release with an external id may still change its description, efforts and actual
			// date. Only name, planned date and status changes are refused, and this check runs
			// before any field is set.
			if(release.getExternalId() != null && (rcName != null || rcPlannedDate != null || rcStatusId != null)) {
				throw new RMsisException("This release is linked with JIRA version. You cannot edit this field.");
			}
			
			if(rcName != null) release.setName(rcName);
			if(rcDescription != null) release.setDescription(rcDescription);
			if(rcActualEffort != null) release.setActualEffort(rcActualEffort);
			if(plannedEffort != null) release.setPlannedEffort(plannedEffort);
			if(rcPlannedDate != null) release.setPlannedDate(rcPlannedDate);
			if(rcActualDate != null) release.setActualDate(rcActualDate);
			if(rcStatusId != null) release.setReleaseStatusId(rcStatusId);
			
			release = this.save(release);
			
			// Flushing writes the pending insert or update so that refresh reloads the stored row.
			// The entity link and change group below are then built from the persisted release id.
			this.getHibernateTemplate().flush();
			this.getHibernateTemplate().refresh(release);
			
			if(releaseId == 0) {
				// New releases must be linked to the project here, because every project-scoped
				// query selects releases through this PROJECT-to-RELEASE link.
				entityLinkManager.create(projectId, projectId, "PROJECT", release.getId(), "RELEASE", true, null);
			}
			
			if(fieldName != null) {
				changeGroupManager.create(security.getUserId(), projectId, "RELEASE", release.getId(), "RELEASE", fieldName, operation, null, null, oldString, newString, oldDBValue, newDBValue, null, null, null);
			}
			
			return release;
		}else{
			throw new RMsisException("Project id can not be zero");
		}
	}
	
	/**
	 * Returns null only for a null id; otherwise it relies on get to load the release.
	 */
	public String getNameById(Long id) {
		if(id != null) {
			ProjectRelease pr = this.get(id);
			return pr.getName();
		}
		return null;
	}

	public ProjectRelease createByExternalEntityMapIfNotExists(Map externalEntityMap) {
		return null;
	}

	/**
	 * Starts from the project's release link criteria and drops links whose linkedEntityId is in
	 * releaseIds. A null or empty list excludes nothing. The result elements are whatever the link
	 * criteria from Util selects.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getReleaseIdsByProjectIdOtherThan(Long projectId, List<Long> releaseIds) {
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "RELEASE");
		
		if(releaseIds != null && !releaseIds.isEmpty()) {
			dc.add(Restrictions.not(SQLRestrictions.in("linkedEntityId", releaseIds)));
		}
		
		Object handle = this.getHibernateTemplate().findByCriteria(dc);
		return (List)handle;
	}

	/**
	 * Reconciles the project's releases with the given version maps, matched by externalId.
	 * Releases whose external id is no longer present are removed when isExternal is true;
	 * otherwise they are kept and unlinked. Unmatched versions become new releases. For example,
	 * with stored ids 10, 11, 12 and incoming ids 11, 12, 13, release 10 is dropped or unlinked
	 * and 13 is created. Returns null; results are persisted, not returned.
	 */
	public List<ProjectRelease> syncReleases(Long projectId, List<Map> versions, boolean isExternal) throws RMsisException {
		List<String> eExternalIds = new ArrayList<String>();
		
		Map<String, ProjectRelease> nameReleaseMap = new HashMap<String, ProjectRelease>();
		
		List<ProjectRelease> releaseList = getReleaseListByProjectId(projectId, isExternal, null);
		
		for(ProjectRelease release: releaseList) {
			// Keys are trimmed names and are used only for internal syncs, to adopt an existing
			// release with the same name when no external id matches.
			nameReleaseMap.put(release.getName().trim(), release);
			if(release.getExternalId() != null) {
				eExternalIds.add(release.getExternalId());
			}
		}
		
		Map<String, ProjectRelease> externalIdReleaseMap = (Map<String, ProjectRelease>) Util.getExternalIdExternalEntityMap((List) releaseList);
		
		Map<String, Long> releaseStatusNameIdMap = releaseStatusManager.getNameIdHash();
		
		List<ProjectRelease> releases = new ArrayList<ProjectRelease>();
		
		if(versions != null) {
			List<String> fExternalIds = Util.getExternalIds(versions);
			
			// After this removal the list holds only external ids that are stored but missing from
			// the incoming versions.
			eExternalIds.removeAll(fExternalIds);
			
			List<ProjectRelease> dReleases = new ArrayList<ProjectRelease>();
			
			if(!eExternalIds.isEmpty()) {
				for(String eExternalId: eExternalIds) {
					ProjectRelease r = externalIdReleaseMap.get(eExternalId);					
					if(r != null) {
						dReleases.add(r);
					}
				}
				
				if(!dReleases.isEmpty()) {
					if(isExternal) {
						removeAllEntities(dReleases);
					}else{
						for(ProjectRelease dRelease: dReleases) {
							// Internal releases lose only their external link. They are added to
							// the save list so the cleared id is persisted together with the
							// updated ones.
							dRelease.setExternalId(null);
							releases.add(dRelease);
						}
					}
				}
			}
			
			List<ProjectRelease> newReleases = new ArrayList<ProjectRelease>();
			
			for(Map version: versions) {
				String externalId = Util.getString(version.get("externalId"));
				
				ProjectRelease release = externalIdReleaseMap.get(externalId);
				
				if(release == null && !isExternal) {
					release = nameReleaseMap.get(version.get("name"));
				}
				
				// Must be computed before fillExternalRelease, which creates the release when none
				// matched; newReleases then gets its project links after the save assigns ids.
				boolean isNew = release == null;
				
				release = fillExternalRelease(release, version, isExternal, releaseStatusNameIdMap);
				
				if(release != null) {
					releases.add(release);
					if(isNew) {
						newReleases.add(release);
					}
				}	
			}
			
			if(!releases.isEmpty()) {
				this.saveOrUpdateAll(releases);
				if(!newReleases.isEmpty()) {
					List<EntityLink> els = new ArrayList<EntityLink>();

					List<String> entityTypes = new ArrayList<String>();
					entityTypes.add("PROJECT");
					entityTypes.add("RELEASE");
					
					// The PROJECT and RELEASE type ids are resolved once and shared by all new
					// links. Each link makes a new release visible to the project-scoped queries.
					Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);
					
					Long entityTypeId = (Long)etMap.get("PROJECT");
					Long linkedEntityTypeId = (Long)etMap.get("RELEASE");
					
					for(ProjectRelease newRelease: newReleases) {
						els.add(EntityFiller.fillEntityLink(null, projectId, entityTypeId, newRelease.getId(), linkedEntityTypeId));
					}
					
					entityLinkManager.saveOrUpdateAll(els);
				}
			}
		}
		
		// After an external sync, the same versions are synced into internal releases when
		// automatic sync is enabled. The nested call passes false, so it does not recurse again;
		// it runs even when versions is null.
		ConfigManager configManager = (ConfigManager)ctx.getBean("configManager");
		
		if(isExternal && configManager != null && configManager.isAutomaticallySyncJiraVersions()) {
			this.syncReleases(projectId, versions, false);
		}
		
		return null;
	}

	/**
	 * Overwrites name (trimmed), description, external id, status and external flag from the
	 * version map, creating a release when none is given. Returns null only when the map is null.
	 */
	public ProjectRelease fillExternalRelease(ProjectRelease release, Map version, boolean isExternal, Map<String, Long> releaseStatusNameIdMap) {
		if(version != null) {
			if(release == null) {
				release = new ProjectRelease();
			}
			String externalId =  Util.getString(version.get("externalId"));
			String name =  Util.getString(version.get("name"));
			if(name != null) name = name.trim();
			String description = Util.getString(version.get("description"));
			Long releaseDate = Util.getLong(version.get("releaseDate"));
			Boolean isReleased = Util.getBoolean(version.get("isReleased"));
			
			release.setName(name);
			release.setDescription(description);
			if(releaseDate != null) {
				// This check runs before setExternalId below. A release that is already linked
				// keeps its own planned date unless it has none, while the actual date always
				// follows the version's release date.
				if(release.getExternalId() == null || release.getPlannedDate() == null) {
					release.setPlannedDate(new Date(releaseDate));
				}
				release.setActualDate(new Date(releaseDate));
			}
			release.setExternalId(externalId);
			
			// The status is looked up by name: PLANNED by default and CLOSED when isReleased is
			// true. A name missing from the map leaves a null status id.
			Long releaseStatusId = releaseStatusNameIdMap.get(ReleaseStatus.PLANNED);			
			if(isReleased) {
				releaseStatusId = releaseStatusNameIdMap.get(ReleaseStatus.CLOSED);
			}
			
			release.setReleaseStatusId(releaseStatusId);
			release.setIsExternalEntity(isExternal);
			
			return release;
		}
		return null;
	}

	/**
	 * Keyed by external id. Releases without one all share the null key, and the last one listed
	 * wins.
	 */
	public Map<String, Long> getExternalIdInternalIdHash(Long projectId, boolean isExternal) throws RMsisException {
		List<ProjectRelease> releases = getReleaseListByProjectId(projectId, isExternal, null);
		Map<String, Long> hash = new HashMap<String, Long>();		
		for(ProjectRelease release: releases) {
			hash.put(release.getExternalId(), release.getId());
		}
		
		return hash;
	}

	/**
	 * Unlike the project-scoped queries, this does not filter on the remove flag or the external
	 * flag. A null or empty list gives an empty result without a query.
	 */
	public List<ProjectRelease> get(List<Long> releaseIds) {
		if(releaseIds != null && !releaseIds.isEmpty()) {
			return this.getSessionFactory().getCurrentSession().createCriteria(ProjectRelease.class)
					.add(SQLRestrictions.in("id", releaseIds)).list();
		}
		
		return new ArrayList<ProjectRelease>();
	}
	
	/**
	 * Checks run in this order: the project exists, MANAGE_RELEASE is granted, the target is not a
	 * source, the target id is positive, and no source has an external id. Each failure throws;
	 * otherwise the method returns true.
	 */
	private boolean validateMergeReleases(Long projectId, List<Long> sourceReleaseIds, List<ProjectRelease> sourceReleases, Long targetReleaseId) throws RMsisException {
		if(projectId != null && projectId>0) {
			Project project = projectManager.get(projectId);
			if(project == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
			}	
			
			if(!security.hasPermission(projectId, "MANAGE_RELEASE")) {
				throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "merge releases");
			}			
			
			if(sourceReleaseIds.contains(targetReleaseId)) {
				throw new RMsisException("Target release must not be from source release(s).");
			}
			
			if(targetReleaseId != null && targetReleaseId > 0) {
				this.get(targetReleaseId);
				
				List<ProjectRelease> jiraLinkedReleases = new ArrayList<ProjectRelease>();
				for(ProjectRelease sourceRelease: sourceReleases) {
					if(sourceRelease.getExternalId() != null) {
						jiraLinkedReleases.add(sourceRelease);
					}
				}
				
				if(!jiraLinkedReleases.isEmpty()) {
					throw new RMsisException("The following releases are linked with jira versions. First merge them in JIRA.");
				}
				
				return true;
			}else{
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project release");
			}	
		}else{
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
		}
	}
	
	/**
	 * Loads each source id whose getByReleaseId call with false returns any test cycle. The list
	 * feeds the confirmation message in mergeReleases.
	 */
	private List<ProjectRelease> getReleasesHavingCommitedTestRuns(List<Long> ids) {
		List<ProjectRelease> releases = new ArrayList<ProjectRelease>();
		for(Long id: ids) {
			List<TestCycle> testCycles = testCycleManager.getByReleaseId(id, false);
			if(!testCycles.isEmpty()) {
				releases.add(this.get(id));
			}
		}
		
		return releases;
	}
	
	/**
	 * Returns a confirmation message instead of merging when force is false and a source has such
	 * test runs, for example "Following release(s) have associated committed test-runs: R1, R2.
	 * Are you sure you want to proceed?". Returns null after a completed merge.
	 */
	public String mergeReleases(Long projectId, List<Long> sourceReleaseIds, Long targetReleaseId, RequirementManager requirementManager, boolean force) throws RMsisException {
		List<ProjectRelease> sourceReleases = this.get(sourceReleaseIds);
		validateMergeReleases(projectId, sourceReleaseIds, sourceReleases, targetReleaseId);
		
		if(!force) {
			List<ProjectRelease> releasesWithCommitedTestRuns = getReleasesHavingCommitedTestRuns(sourceReleaseIds);
			
			if(!releasesWithCommitedTestRuns.isEmpty()) {
				StringBuffer message = new StringBuffer();
				message.append("Following release(s) have associated committed test-runs: ");
				
				Iterator<ProjectRelease> iterator = releasesWithCommitedTestRuns.iterator();
				if(iterator.hasNext()) {
					ProjectRelease release = iterator.next();					
					message.append(release.getName());
					
					while(iterator.hasNext()) {
						release = iterator.next();
						message.append(", ");
						message.append(release.getName());
					}
				}
				
				
				message.append(". Are you sure you want to proceed?");			
				return message.toString();
			}
		}
		
		// The cycles and requirement links are moved before deleteReleases, whose validation
		// rejects any source release that still has test cycles or requirements.
		for(Long id: sourceReleaseIds) {
			List<TestCycle> testCycles = testCycleManager.getByReleaseId(id, null);
			
			for(TestCycle testCycle: testCycles) {
				testCycle.setProjectReleaseId(targetReleaseId);
				testCycleManager.save(testCycle);
			}
		}
		
		// Requirement-to-release links are repointed in place by rewriting linkedEntityId to the
		// target, not recreated.
		List<EntityLink> els = entityLinkManager.getByLinkedEntityIds(sourceReleaseIds, "REQUIREMENT", "RELEASE");
		if(!els.isEmpty()) {
			for(EntityLink el: els) {
				el.setLinkedEntityId(targetReleaseId);
			}
			
			this.saveOrUpdateAll(els);
		}
		
		deleteReleases(projectId, sourceReleaseIds, requirementManager);
		return null;
	}
	
	/**
	 * Returns non-removed releases with the given external flag whose external id is in the list;
	 * a null or empty list yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	private List<ProjectRelease> getByExternalIds(List<String> externalIds, boolean isExternalEntity) {
		if(externalIds != null && !externalIds.isEmpty()) {
			 return this.getSessionFactory().getCurrentSession().createCriteria(ProjectRelease.class)
					.add(SQLRestrictions.in("externalId", externalIds))
					.add(Restrictions.eq("remove", false))
					.add(Restrictions.eq("isExternalEntity", isExternalEntity)).list();
		}
		return new ArrayList<ProjectRelease>();
	}
	
	/**
	 * For the given releases, finds the external copies (isExternalEntity true) that share their
	 * external ids, and maps each external id to the id of that external copy.
	 */
	public Map<String, Long> getExternalIdExternalReleaseIdMap(List<ProjectRelease> releases) throws RMsisException {
		Map<String, Long> map = new HashMap<String, Long>();
		List<String> externalIds = Util.getExternalIds((Collection)releases);
		List<ProjectRelease> externalReleases = getByExternalIds(externalIds, true);
		
		if(externalReleases != null && !externalReleases.isEmpty()) {
			for(ProjectRelease externalRelease: externalReleases) {
				map.put(externalRelease.getExternalId(), externalRelease.getId());
			}
		}
		
		return map;
	}

	/**
	 * Always queries internal releases, uses the filter's paging, leaves out the given id and
	 * sorts by planned date, newest first. The count method below applies the same filters without
	 * paging.
	 */
	public List<ProjectRelease> getReleaseListByProjectIdExceptGivenId(Long projectId, Long id, Map filter) throws RMsisException {
		Criteria c = getReleaseListByProjectIdCriteria(projectId, false, filter, true);
		c.add(Restrictions.ne("id", id));
		c.addOrder(Order.desc("plannedDate"));
		return c.list();
	}

	public Integer getReleaseCountByProjectIdExceptGivenId(Long projectId, Long id, Map filter) throws RMsisException {
		Criteria c = getReleaseListByProjectIdCriteria(projectId, false, filter, false);
		c.add(Restrictions.ne("id", id));
		return Util.getCriteriaCount(c);
	}

	/**
	 * With retainOrder, the loaded releases are rearranged by Util to follow the order of the
	 * input ids; otherwise the database order is kept.
	 */
	public List<ProjectRelease> getByIds(List<Long> ids, boolean retainOrder) {
		if(ids != null && !ids.isEmpty()) {
			List<ProjectRelease> releases = get(ids);
			if(retainOrder) {
				return Util.getOrderedEntitiesAsInputIds(ids, (List)releases);
			}else{
				return releases;
			}
		}
		return new ArrayList<ProjectRelease>();
	}

	/**
	 * Returns the first non-removed release with this external id and flag, or null when there is
	 * none.
	 */
	public ProjectRelease getByExternalId(String externalId, boolean isExternalEntity) {
		List<ProjectRelease> list = this.getSessionFactory().getCurrentSession().createCriteria(ProjectRelease.class)
				.add(Restrictions.eq("externalId", externalId))
				.add(Restrictions.eq("remove", false))
				.add(Restrictions.eq("isExternalEntity", isExternalEntity)).list();
		
		if(!list.isEmpty()) {
			return list.get(0);
		}
		
		return null;
	}
}
