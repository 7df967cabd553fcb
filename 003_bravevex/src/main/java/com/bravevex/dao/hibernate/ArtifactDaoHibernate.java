/*
 * Stores and queries artifacts, which are issue records mirrored from an external tracker, through
 * Hibernate. Entity-link rows tie each artifact to a project, to requirements and to test cases.
 * The listing and count methods both build their query from a filter map through one shared
 * criteria builder, and the counts skip paging, so a page and its total come from the same
 * restrictions. The sync methods turn issue maps into saved Artifact rows, link new rows to the
 * project, and re-point moved rows to it. They then reconcile each artifact's fix-release rows
 * against the issue's fix version ids. The injected managers translate external ids into internal
 * ones and answer link lookups.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ArtifactDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.ArtifactRelease;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactReleaseManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ArtifactTypeManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Expression;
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
 * Registered as the bean named artifactDao. Because the class implements ApplicationContextAware,
 * the container calls setApplicationContext, and the release sync later reads the version-sync
 * bean through that context.
 */
@Repository("artifactDao")
public class ArtifactDaoHibernate extends ExternalEntityDaoHibernate<Artifact, Long> implements ArtifactDao, ApplicationContextAware {
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private RequirementManager requirementManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private ArtifactStatusManager artifactStatusManager;
	
	@Autowired
	private ArtifactPriorityManager artifactPriorityManager;
	
	@Autowired
	private ArtifactTypeManager artifactTypeManager;
	
	@Autowired
	private ProjectReleaseManager projectReleaseManager;
	
	@Autowired
	private ArtifactReleaseManager artifactReleaseManager;
	
	/**
	 * Turns external user ids (reporter, assignee) into internal ids, and supplies the active user
	 * ids that the -2 reporter and assignee filters need.
	 */
	@Autowired
	private UserManager userManager;
	
	/**
	 * Read only by the fixReleaseId == -1 filter; the sync code uses projectReleaseManager for the
	 * external-to-internal version hash instead.
	 */
	@Autowired
	private ProjectReleaseManager releaseManager;
	
	/* Used to look up the "jiraSync" bean when versions must be resynced */
	private ApplicationContext ctx; 
	/**
	 * Set by the Spring container. syncArtifactRelease looks up the "jiraSync" bean by name here
	 * each time a fix version id is missing from the version hash.
	 */
	public void setApplicationContext(ApplicationContext ctx){
		this.ctx = ctx;
	}
	
	/**
	 * Passes the entity class up so the generic base class knows which mapped type its shared
	 * helpers (getByExternalId, save, saveOrUpdateAll) handle.
	 */
	public ArtifactDaoHibernate() {
		super(Artifact.class);
	}
	
	/**
	 * Computes, for one artifact, the changes needed so that its fix-release rows match
	 * fixReleaseIds, and appends them to the two output lists without saving anything. Only rows
	 * with isAffected false take part, so affected-version rows are never removed here. Example:
	 * the existing fix rows are for releases 1 and 2, and the wanted ids are [2, 3]. Then the row
	 * for release 1 goes to removedReleases, a new row for release 3 goes to newReleases, and
	 * release 2 is left alone. A null artifactReleases list counts as no existing rows.
	 */
	private void syncArtifactRelease(Artifact a, List<ArtifactRelease> artifactReleases, List<Long> fixReleaseIds, List<ArtifactRelease> removedReleases, List<ArtifactRelease> newReleases) {
		List<Long> existingFixReleaseIds = new ArrayList<Long>();
		Map<Long, ArtifactRelease> idArtifactReleaseMap = new HashMap<Long, ArtifactRelease>();

		if(artifactReleases != null) {
			for (ArtifactRelease ar : artifactReleases) {
				if(!ar.getIsAffected()) {
					existingFixReleaseIds.add(ar.getReleaseId());
					idArtifactReleaseMap.put(ar.getReleaseId(), ar);
				}
			}
		}

		List<Long> removeFixReleaseIds = new ArrayList<Long>(existingFixReleaseIds);
		removeFixReleaseIds.removeAll(fixReleaseIds);
		if (!removeFixReleaseIds.isEmpty()) {
			for (Long removeFixReleaseId : removeFixReleaseIds) {
				// The lookup always finds a row, because every id in removeFixReleaseIds came from
				// existingFixReleaseIds, and each of those was put into the map alongside it.
				removedReleases.add(idArtifactReleaseMap.get(removeFixReleaseId));
			}
		}

		List<Long> newFixReleaseIds = new ArrayList<Long>(fixReleaseIds);
		newFixReleaseIds.removeAll(existingFixReleaseIds);

		if (!newFixReleaseIds.isEmpty()) {
			for (Long newFixReleaseId : newFixReleaseIds) {
				// The new row holds only the artifact id, the release id and isAffected false; its
				// own id appears once the caller saves the batch.
				newReleases.add(fillArtifactRelease(a.getId(), newFixReleaseId, false));
			}
		}
	}
	
	/**
	 * Builds an unsaved ArtifactRelease in memory; persisting it is left to the caller.
	 */
	private ArtifactRelease fillArtifactRelease(Long artifactId, Long releaseId, boolean isAffected) {
		ArtifactRelease ar = new ArtifactRelease();
		ar.setArtifactId(artifactId);
		ar.setReleaseId(releaseId);
		ar.setIsAffected(isAffected);
		
		return ar;
	}
	
	/**
	 * Overwrites every listed field, null values included, except the due date. The due date
	 * changes only when a value is given, so a missing duedate keeps the stored date. Dates arrive
	 * as epoch milliseconds and become java.util.Date values.
	 */
	private Artifact fillData(Artifact artifact, String externalId, String key, String summary, Long artifactPriorityId, Long artifactStatusId, Long artifactTypeId, Long ownerId, Long assigneeId, Long dueDate, Long estimatedEffort, Long remainingEffort, Long actualEffort) {
		artifact.setExternalId(externalId);
		artifact.setArtifactKey(key);
		artifact.setSummary(summary);
		artifact.setArtifactPriorityId(artifactPriorityId);
		artifact.setArtifactStatusId(artifactStatusId);
		artifact.setArtifactTypeId(artifactTypeId);
		artifact.setOwnerId(ownerId);
		artifact.setAssigneeId(assigneeId);
		artifact.setEstimatedEffort(estimatedEffort);
		artifact.setRemainingEffort(remainingEffort);
		artifact.setActualEffort(actualEffort);
		if (dueDate != null) {
			artifact.setDueDate(new Date(dueDate.longValue()));
		}
		return artifact;
	}
	/**
	 * Adds the created and updated timestamps to the basic fill, with the same rule as the due
	 * date: a null input keeps the stored value.
	 */
	private Artifact fillData(Artifact artifact, String externalId, String key, String summary, Long artifactPriorityId, Long artifactStatusId, Long artifactTypeId, Long ownerId, Long assigneeId, Long dueDate, Long estimatedEffort, Long remainingEffort, Long actualEffort, Long createdAt, Long updatedAt) {
		artifact = fillData(artifact, externalId, key, summary, artifactPriorityId, artifactStatusId, artifactTypeId, ownerId, assigneeId, dueDate, estimatedEffort, remainingEffort, actualEffort);
		if (createdAt != null) {
			artifact.setCreatedAt(new Date(createdAt.longValue()));
		}
		if (updatedAt != null) {
			artifact.setUpdatedAt(new Date(updatedAt.longValue()));
		}
		return artifact;
	}
	
	/**
	 * Returns one page of the project's artifacts. When Util.addArtifactSorting adds no order for
	 * the filter, a custom Order is used. It overrides toSqlString to emit raw SQL on external_id,
	 * longest first and then descending, so numeric strings sort by value: "100" (length 3) comes
	 * before "99" (length 2). The "key" property and the flag passed to the Order constructor
	 * never reach the SQL, because the override replaces the generated text. SQL Server gets LEN
	 * and every other database gets length.
	 */
	public List<Artifact> getArtifactsByProjectId(Long projectId, final Map filter) throws RMsisException {
        Criteria c = getArtifactsByProjectIdCriteria(projectId, filter, true);
        boolean hasSorted = Util.addArtifactSorting(c, filter);
        if (!hasSorted) {
        	final boolean isMSSQL = Util.isMSSQL();
			c.addOrder(new Order("key", false) {
				@SuppressWarnings("deprecation")
				public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
					String lengthFunction = "length";
					if (isMSSQL) {
						lengthFunction = "LEN";
					}
					return lengthFunction + "(external_id) DESC ,external_id DESC";
				}
			});
        }
        
        return c.list();
    }

	/**
	 * Builds the same restrictions with addPaginator false, so the count covers every matching
	 * artifact and not just one page.
	 */
	public Integer getArtifactsCountByProjectId(Long projectId, Map filter) throws RMsisException {
        Criteria c = getArtifactsByProjectIdCriteria(projectId, filter, false);
        return Util.getCriteriaCount(c);
    }
	
	/**
	 * Builds the criteria for a project's live artifacts from optional filter keys. The type,
	 * status and priority id lists, reporterIds, assigneeIds, fix and affected release ids, and
	 * search each add a restriction only when present and non-empty. Project scope comes from a
	 * detached subquery over PROJECT→ARTIFACT links, and the "in" or "not-in" keys narrow it. With
	 * notLinkedWith, the query runs right away to gather ids, and a new id-only criteria is
	 * returned in place of c. Paging is applied only when filter is non-null and addPaginator is
	 * true.
	 */
	@SuppressWarnings("unchecked")
	private Criteria getArtifactsByProjectIdCriteria(Long projectId, Map filter, boolean addPaginator) throws RMsisException {
        
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
        
		DetachedCriteria dc = null;
        if(filter != null) {
        	// Util.getListOfLongs converts the raw filter value, and an empty list adds no
        	// restriction, so selecting nothing means no filtering on that field.
        	if(filter.get("artifactTypeIds") != null) {
        		List<Long> artifactTypeIds = Util.getListOfLongs(filter.get("artifactTypeIds"));
        		if(artifactTypeIds != null && !artifactTypeIds.isEmpty()) 
        			c.add(Restrictions.in("artifactTypeId", artifactTypeIds));
        	}
        	
        	if(filter.get("artifactStatusIds") != null) {
        		List<Long> artifactStatusIds = Util.getListOfLongs(filter.get("artifactStatusIds"));
        		if(artifactStatusIds != null && !artifactStatusIds.isEmpty()) 
        			c.add(Restrictions.in("artifactStatusId", artifactStatusIds));
        	}
        	
        	if(filter.get("artifactPriorityIds") != null) {
        		List<Long> artifactPriorityIds = Util.getListOfLongs(filter.get("artifactPriorityIds"));
        		if(artifactPriorityIds != null && !artifactPriorityIds.isEmpty()) 
        			c.add(Restrictions.in("artifactPriorityId", artifactPriorityIds));
        	}
        	
        	// With the -2 marker, the marker is removed, and artifacts are excluded when their
        	// owner is an active user not named in the list. This keeps owners who are not active
        	// users plus the named owners. Example: active users are {1, 2, 3} and the filter is
        	// [-2, 2]; owners 1 and 3 are excluded, so owner 2 and any non-active owner remain.
        	// Without the marker, a plain ownerId IN list is used.
        	if(filter.get("reporterIds") != null) {
        		List<Long> reporterIds = Util.getListOfLongs(filter.get("reporterIds"));
        		// -2 stands for users that are not RMsis users
        		int nonRMsisUsersIndex = reporterIds.indexOf(-2L);
        		if (nonRMsisUsersIndex != -1) {
        			// remove is called with an int index, so it removes by position; removing by
        			// value would need a Long argument.
        			reporterIds.remove(nonRMsisUsersIndex);
        			List<Long> activeUserIds = userManager.getActiveUserIds();
        			activeUserIds.removeAll(reporterIds);
        			if(!reporterIds.isEmpty()) activeUserIds.removeAll(reporterIds);
        			c.add(Restrictions.not(SQLRestrictions.in("ownerId", activeUserIds)));
        		}
        		else if(!reporterIds.isEmpty()) c.add(Restrictions.in("ownerId", reporterIds));
        	}
        	
        	// Follows the same -2 marker rule as reporterIds, applied to assigneeId. Example:
        	// active users are {4, 5} and the filter is [-2]; assignees 4 and 5 are excluded,
        	// leaving only assignees outside the active set.
        	if(filter.get("assigneeIds") != null) {
        		List<Long> assigneeIds = Util.getListOfLongs(filter.get("assigneeIds"));
        		int nonRMsisUsersIndex = assigneeIds.indexOf(-2L);
        		if (nonRMsisUsersIndex != -1) {
        			assigneeIds.remove(nonRMsisUsersIndex);
        			List<Long> activeUserIds = userManager.getActiveUserIds();
        			if(!assigneeIds.isEmpty()) activeUserIds.removeAll(assigneeIds);
        			c.add(Restrictions.not(SQLRestrictions.in("assigneeId", activeUserIds)));
        		}
        		else if(!assigneeIds.isEmpty()) c.add(Restrictions.in("assigneeId", assigneeIds));
        	}
        	
        	// A positive id joins artifactReleases under alias "ar" and keeps artifacts that have
        	// a fix row (isAffected false) for that release. -1 gathers the ids of the project's
        	// releases, asks the release-artifact manager which artifacts belong to them, and
        	// excludes those artifacts. Zero and other negative values add nothing.
        	if(filter.get("fixReleaseId") != null) {
        		Long fixReleaseId = Util.getLong(filter.get("fixReleaseId"));
        		if(fixReleaseId > 0){
        			c.createAlias("artifactReleases", "ar").add(Restrictions.eq("ar.isAffected", false)).add(Restrictions.eq("ar.releaseId", fixReleaseId));
	        	} else if(fixReleaseId == -1L) {
	        		List<ProjectRelease> versionList = releaseManager.getReleaseListByProjectId(projectId, true, null);
	        		List<Long> fixReleaseIds = Util.getDomainIdList((Collection) versionList);
	        		List<Long> artifactIds = artifactReleaseManager.getArtifactIdsFromReleaseIds(fixReleaseIds);
	        		if(!artifactIds.isEmpty()) {
	        			c.add(Restrictions.not(SQLRestrictions.in("id", artifactIds)));
	        		}
	        	}
        	}
        	
        	// Only a positive id filters, keeping artifacts that have an affected-version row for
        	// that release.
        	if(filter.get("affectedReleaseId") != null) {
        		Long affectedReleaseId = Util.getLong(filter.get("affectedReleaseId"));
        		if(affectedReleaseId > 0){
        			c.createAlias("artifactReleases", "ar").add(Restrictions.eq("ar.isAffected", true)).add(Restrictions.eq("ar.releaseId", affectedReleaseId));
        		}
        	}
        	
        	// A case-insensitive substring match on summary or artifactKey; MatchMode.ANYWHERE
        	// puts wildcards on both sides. An empty string adds no restriction.
        	if(filter.get("search") != null) {
        		String search = Util.getString(filter.get("search"));
        		if(!search.equals("")) {
        			c.add(Restrictions.or(Restrictions.ilike("summary", search, MatchMode.ANYWHERE),
        					Restrictions.ilike("artifactKey", search, MatchMode.ANYWHERE)));
        		}
        	}
        	
        	// When both keys are present, "in" is used and "not-in" is ignored.
        	if(filter.get("in") != null) {
        		dc = Util.getLinkedEntityIdCriteriaByEntityIdIN(projectId, "PROJECT", "ARTIFACT", Util.getListOfLongs(filter.get("in")));
        	} else if(filter.get("not-in") != null) {
        		dc = Util.getLinkedEntityIdCriteriaByEntityIdNOTIN(projectId, "PROJECT", "ARTIFACT", Util.getListOfLongs(filter.get("not-in")));
        	}
        }
        
        if(dc == null){
        	dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "ARTIFACT");
        }
        
        // Ties every result to the project-link subquery and drops soft-deleted artifacts;
        // removeForProjectExcept marks artifacts deleted by setting remove to true.
        c.add(Property.forName("id").in(dc));
        c.add(Restrictions.eq("remove", false));
		
        // Runs the query once with an id projection, before any paging, so the link filters see
        // every match. REQUIREMENT alone keeps artifacts that have no requirement link, and
        // LINKEDREQS alone keeps only linked ones. Both or neither changes nothing, and the test
        // case pair works the same way. Example: ids {5, 6, 7} where 6 has a requirement link;
        // [REQUIREMENT] leaves {5, 7} and [LINKEDREQS] leaves {6}.
        if(filter != null && filter.get("notLinkedWith") != null) {
        	c.setProjection(Projections.property("id"));
        	List<Long> ids = c.list();
        	Set<Long> idSet = new HashSet<Long>(ids);
        	
        	if(!idSet.isEmpty()) {
        		List<String> notLinkedWith = Util.getListOfStrings(filter.get("notLinkedWith"));
        		if((notLinkedWith.contains("REQUIREMENT") && notLinkedWith.contains("LINKEDREQS")) || (!notLinkedWith.contains("REQUIREMENT") && !notLinkedWith.contains("LINKEDREQS"))) {
        		}
        		else {
        			List<Long> linkedIdsWithReq = entityLinkManager.filterLinkedEntityIds(ids, "REQUIREMENT", "ARTIFACT", null);
        			if(notLinkedWith.contains("REQUIREMENT")) {
        				idSet.removeAll(linkedIdsWithReq);
        			}
        			else {
        				idSet.retainAll(linkedIdsWithReq);
        			}
        		}
        		// Refreshes ids so the test case check runs only on artifacts that survived the
        		// requirement step.
        		ids = new ArrayList<Long>(idSet);
        		
        		if((notLinkedWith.contains("TESTCASE") && notLinkedWith.contains("LINKEDTCS")) || (!notLinkedWith.contains("TESTCASE") && !notLinkedWith.contains("LINKEDTCS"))) {
        		}
        		else {
        			List<Long> linkedIdsWithTC = entityLinkManager.filterEntityIds(ids, "ARTIFACT", "TESTCASE", null);
        			if(notLinkedWith.contains("TESTCASE")) {
        				idSet.removeAll(linkedIdsWithTC);
        			}
        			else {
        				idSet.retainAll(linkedIdsWithTC);
        			}
        		}
        		
        		// The new criteria restricts only by the surviving ids. The earlier filters and
        		// the remove flag still apply, because they decided which ids got into the set.
        		// Any sorting the caller adds later goes onto this criteria.
        		if(!idSet.isEmpty()) {
        			ids = new ArrayList<Long>(idSet);
        			Criteria c1 = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
        			c1.add(SQLRestrictions.in("id", ids));
        			
        			if(addPaginator) Util.setPaginatorFilter(c1, filter);
        			return c1;
        		}
        		else {
        			// When no id survives, Util.getBlankCriteria supplies the criteria returned in
        			// place of an id-list restriction.
        			return Util.getBlankCriteria(getSessionFactory(), Artifact.class);
        		}
        	}
        	else {
        		return Util.getBlankCriteria(getSessionFactory(), Artifact.class);
        	}
        }
        else {
        	// Without notLinkedWith, the original criteria is paged directly, and only when a
        	// filter map was passed.
        	if(filter != null && addPaginator) {
        		Util.setPaginatorFilter(c, filter);
        	}
        }
        
        return c;
	}
	
	/**
	 * Lists artifacts that could still be linked to the requirement. When the filter names no
	 * sort, the highest id comes first.
	 */
	public List<Artifact> getArtifactsByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
		Criteria c = getArtifactsByProjectIdExcludingRequirementIdCriteria(projectId, requirementId, filter, true);
        boolean hasSorted = Util.addArtifactSorting(c, filter);
        if (!hasSorted) {
        	c.addOrder(Order.desc("id"));
        }
        return c.list();
    }

	public Integer getArtifactsCountByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
        Criteria c = getArtifactsByProjectIdExcludingRequirementIdCriteria(projectId, requirementId, filter, false);
        return Util.getCriteriaCount(c);
    }
	
	/**
	 * Rejects a null project or requirement id before querying. Unlike the project listing,
	 * reporterIds and assigneeIds here have no -2 marker handling, fix or release filters, or
	 * notLinkedWith handling.
	 */
	@SuppressWarnings("unchecked")
	private Criteria getArtifactsByProjectIdExcludingRequirementIdCriteria(Long projectId, Long requirementId, Map filter, boolean addPaginator) throws RMsisException {
        if(projectId == null) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
        if(requirementId == null) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
        
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
        
        if(filter != null) {
        	if(filter.get("artifactTypeIds") != null) {
        		List<Long> artifactTypeIds = Util.getListOfLongs(filter.get("artifactTypeIds"));
        		if(artifactTypeIds != null && !artifactTypeIds.isEmpty()) c.add(Restrictions.in("artifactTypeId", artifactTypeIds));
        	}
        	
        	if(filter.get("artifactStatusIds") != null) {
        		List<Long> artifactStatusIds = Util.getListOfLongs(filter.get("artifactStatusIds"));
        		if(artifactStatusIds != null && !artifactStatusIds.isEmpty()) c.add(Restrictions.in("artifactStatusId", artifactStatusIds));
        	}
        	
        	if(filter.get("artifactPriorityIds") != null) {
        		List<Long> artifactPriorityIds = Util.getListOfLongs(filter.get("artifactPriorityIds"));
        		if(artifactPriorityIds != null && !artifactPriorityIds.isEmpty()) c.add(Restrictions.in("artifactPriorityId", artifactPriorityIds));
        	}
        	
        	if(filter.get("reporterIds") != null) {
        		List<Long> reporterIds = Util.getListOfLongs(filter.get("reporterIds"));
        		if(reporterIds != null && !reporterIds.isEmpty()) c.add(Restrictions.in("ownerId", reporterIds));
        	}
        	
        	if(filter.get("assigneeIds") != null) {
        		List<Long> assigneeIds = Util.getListOfLongs(filter.get("assigneeIds"));
        		if(assigneeIds != null && !assigneeIds.isEmpty()) c.add(Restrictions.in("assigneeId", assigneeIds));
        	}
        	
        	if(filter.get("search") != null) {
        		String search = Util.getString(filter.get("search"));
        		if(!search.equals("")) {
        			c.add(Restrictions.or(Restrictions.ilike("summary", search, MatchMode.ANYWHERE),
        					Restrictions.ilike("artifactKey", search, MatchMode.ANYWHERE)));
        		}
        	}
        	
        	// Hibernate applies paging when the query runs, so setting it before the untracked and
        	// project restrictions still pages the fully restricted result.
        	if(addPaginator) Util.setPaginatorFilter(c, filter);
        	
        	// untracked true excludes any artifact linked to any requirement at all, not only to
        	// requirementId.
        	if(filter.get("untracked") != null) {
        		Boolean untracked = Util.getBoolean(filter.get("untracked"));
        		if(untracked) {
        			DetachedCriteria d = Util.getLinkedEntityIdCriteria("REQUIREMENT", "ARTIFACT");
	                c.add(Restrictions.not(Property.forName("id").in(d)));
        		}
        	}
        }
        
        // Takes the project-scope link subquery and removes the artifacts already linked to
        // requirementId. The extra restriction is added only when that list is non-empty.
        DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(projectId, "PROJECT", "ARTIFACT");
        List<Long> artifactIds = requirementManager.getArtifactIdsByRequirementId(requirementId, null);
        if(!artifactIds.isEmpty()) {
        	dc.add(Restrictions.not(SQLRestrictions.in("linkedEntityId", artifactIds)));
        }
        
        c.add(Property.forName("id").in(dc));
        c.add(Restrictions.eq("remove", false));
        return c;
    }

	/**
	 * The positional HQL parameters bind in the order of the values array: linked entity is the
	 * artifact, entity type is REQUIREMENT, linked type is ARTIFACT, and the link is not removed.
	 * A null id or an id of 0 or less throws before querying.
	 */
	@SuppressWarnings("unchecked")
	public List<Requirement> getRequirementsByArtifactId(Long artifactId) throws RMsisException {
		if(artifactId == null || artifactId <= 0L) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Artifact");
		Object[] values = new Object[]{artifactId, "REQUIREMENT", "ARTIFACT", false};
		StringBuilder sb = new StringBuilder();
		sb.append("from Requirement r where r.id in ")
		.append("(select el.entityId from EntityLink el ")
		.append("where el.linkedEntityId=? and el.entityType.name=? and el.linkedEntityType.name=? and el.remove=?)");
		return (List<Requirement>) getHibernateTemplate().find(sb.toString(), values);
	}
	
	/**
	 * Runs the same link query but projects only r.id. Going through Requirement drops link ids
	 * that have no matching Requirement row.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getRequirementIdsByArtifactId(Long artifactId) throws RMsisException {
		if(artifactId == null || artifactId <= 0L) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Artifact");
		Object[] values = new Object[]{artifactId, "REQUIREMENT", "ARTIFACT", false};
		StringBuilder sb = new StringBuilder();
		sb.append("select r.id from Requirement r where r.id in ")
		.append("(select el.entityId from EntityLink el ")
		.append("where el.linkedEntityId=? and el.entityType.name=? and el.linkedEntityType.name=? and el.remove=?)");
		return (List<Long>) getHibernateTemplate().find(sb.toString(), values);
	}

	/**
	 * Returns a new empty list for null or empty input without querying. The remove flag is not
	 * checked, and the result order is not set.
	 */
	@SuppressWarnings("unchecked")
	public List<Artifact> getArtifactsByIds(Collection<Long> ids) {
		if(ids == null || ids.isEmpty()) {
			return new ArrayList<Artifact>();
		} else {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class).add(SQLRestrictions.in("id", ids));
			return c.list();
		}
	}

	/**
	 * Builds a map from requirement id to linked artifacts using a single artifact query. The link
	 * manager fills allArtifactIds while returning the per-requirement id lists. Every requested
	 * requirement id gets an entry, with an empty list when it has no links.
	 */
	public Map<Long, List<Artifact>> getRequirementIdArtifactsMapByRequirementIds(List<Long> reqIds) throws RMsisException {
		Map<Long, List<Artifact>> reqIdAMap = new HashMap<Long, List<Artifact>>();
		if(reqIds == null || reqIds.isEmpty()) {
			return reqIdAMap;
		}
		else {
			Set<Long> allArtifactIds = new HashSet<Long>();
			Map<Long, List<Long>> map = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "ARTIFACT", allArtifactIds, null);
			
			List<Artifact> as = getArtifactsByIds(allArtifactIds);
			Map<Long, Artifact> aMap = new HashMap<Long, Artifact>();
			for(Artifact a : as) {
				aMap.put(a.getId(), a);
			}
			
			for(Long reqId:reqIds) {
				List<Long> artifactIds = map.get(reqId);
				List<Artifact> maplist = new ArrayList<Artifact>();
				if(artifactIds != null) {
					for(Long artifactId:artifactIds) {
						maplist.add(aMap.get(artifactId));
					}
				}
				reqIdAMap.put(reqId, maplist);
			}
		}
		return reqIdAMap;
	}

	/**
	 * Returns null, not an empty list, when the attribute is null or ids is null or empty.
	 * Otherwise it returns the distinct ids of live artifacts whose priority, status or type id is
	 * in ids.
	 */
	public List<Long> getIdsByAttribute(String attribute, List<Long> ids) throws RMsisException {
		Criteria c = getByAttributeCriteria(attribute, ids);
		if(c != null) {
			c.setProjection(Projections.distinct(Projections.property("id")));
			return c.list();
		}
		return null;
	}

	/**
	 * Maps "priority", "status" and "type" to their id columns; any other non-null attribute
	 * throws when ids is non-empty.
	 */
	private Criteria getByAttributeCriteria(String attribute, List<Long> ids) throws RMsisException {
		if(attribute != null && ids != null && !ids.isEmpty()) {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
			if(attribute.equals("priority")) {
				c.add(Restrictions.in("artifactPriorityId", ids));
			}
			else if(attribute.equals("status")) {
				c.add(Restrictions.in("artifactStatusId", ids));
			}
			else if(attribute.equals("type")) {
				c.add(Restrictions.in("artifactTypeId", ids));
			}
			else {
				throw new RMsisException("Unsupported attribute");
			}
			c.add(Restrictions.eq("remove", false));
			return c;
		}
		return null;
	}

	/**
	 * Reads the issue map's keys and translates the external reporter, assignee, priority, status
	 * and issue type ids into internal ids through their managers. It then fills the given
	 * artifact, or a new one when a is null. Dates and effort values are read as Longs, with the
	 * dates taken as epoch milliseconds by fillData.
	 */
	private Artifact fillExternalArtifact(Map jiraIssue, Artifact a) throws RMsisException {
		String externalId = Util.getString(jiraIssue.get("id"));
		String issueKey = Util.getString(jiraIssue.get("issuekey"));
		String summary = Util.getString(jiraIssue.get("summary"));
		
		Long dueDate = Util.getLong(jiraIssue.get("duedate"));

		Long createdAt = Util.getLong(jiraIssue.get("createdAt"));
		Long updatedAt = Util.getLong(jiraIssue.get("updatedAt"));
		
		String reporter = Util.getString(jiraIssue.get("reporter"));
		Long ownerId = userManager.getInternalIdByExternalId(reporter);
		
		String assignee = Util.getString(jiraIssue.get("assignee"));
		
		Long assigneeId = userManager.getInternalIdByExternalId(assignee);
		
		String externalPriorityId = Util.getString(jiraIssue.get("priorityid"));
		Long artifactPriorityId = artifactPriorityManager.getInternalIdByExternalId(externalPriorityId);
		
		String externalStatusId = Util.getString(jiraIssue.get("statusid"));
		Long statusId = artifactStatusManager.getInternalIdByExternalId(externalStatusId);
		
		String issueTypeId = Util.getString(jiraIssue.get("issuetypeid"));
		Long artifactTypeId = artifactTypeManager.getInternalIdByExternalId(issueTypeId);
		
		Long estimatedEffort = Util.getLong(jiraIssue.get("estimatedeffort"));
		Long remainingEffort = Util.getLong(jiraIssue.get("remainingeffort"));
		Long actualEffort = Util.getLong(jiraIssue.get("actualeffort"));
		
		if(a == null){
			a = new Artifact();
		}
		
		a = fillData(a, externalId, issueKey, summary, artifactPriorityId, statusId, artifactTypeId, ownerId, assigneeId, dueDate, estimatedEffort, remainingEffort, actualEffort, createdAt, updatedAt);
		
		return a;
	}

	/**
	 * The external ids are written into the HQL text by SQLRestrictions.inQuery, while remove is
	 * bound as a named parameter, so removed artifacts are left out.
	 */
	@SuppressWarnings("unchecked")
	public List<Artifact> getByExternalIds(List<String> externalIds) {
		if(externalIds == null || externalIds.isEmpty()) {
			return new ArrayList<Artifact>();
		} else {
			StringBuilder queryStr = new StringBuilder("from Artifact a where ");
			queryStr.append(SQLRestrictions.inQuery("a.externalId", externalIds));
			queryStr.append(" and a.remove=:remove");
			Query query = getSessionFactory().getCurrentSession().createQuery(queryStr.toString()).setParameter("remove", false);
			return query.list();
		}
	}

	/**
	 * For each issue in input order, finds the artifact by external id, fills it and saves it. New
	 * artifacts are then linked to the project. Existing artifacts whose project link points
	 * elsewhere are re-pointed here, and their ARTIFACT→TESTCASE links are deleted. Fix releases
	 * are reconciled last. The result holds the id of each processed issue in input order. Null or
	 * empty input, or a null project, yields an empty list; any failure is rethrown as
	 * RMsisException.
	 */
	public List<Long> syncExternalArtifacts(Project project, List jiraIssues) throws RMsisException {
		try {
			if(jiraIssues != null && !jiraIssues.isEmpty() && project != null) {
				List<Artifact> artifacts = new ArrayList<Artifact>();
				List<Long> newArtifactIds = new ArrayList<Long>();
				Long projectId = project.getId();
				List<Long> eIds = new ArrayList<Long>();
				List<Long> aIds = new ArrayList<Long>();
				
				for(Object o:jiraIssues) {
					Map jiraIssue = (Map) o;
					String externalId = Util.getString(jiraIssue.get("id"));
					Artifact artifact = getByExternalId(externalId);
					boolean isNew = false;
					if(artifact == null) {
						isNew = true;
					}
					
					artifact = fillExternalArtifact(jiraIssue, artifact);
					artifacts.add(artifact);
					
					// Flushing after each save sends the insert or update to the database before
					// the id is read and links are built from it.
					getHibernateTemplate().saveOrUpdate(artifact);
					getHibernateTemplate().flush();
					
					Long artifactId = artifact.getId();
					
					if(isNew) {
						// Re-reads the newly inserted row from the database so the artifact in the
						// list matches its stored state before the release sync uses it.
						getHibernateTemplate().refresh(artifact);
						newArtifactIds.add(artifactId);
					}
					else {
						eIds.add(artifactId);
					}
					
					aIds.add(artifactId);
				}
				
				// The entity type ids for PROJECT and ARTIFACT are looked up once by name and
				// reused for every new link.
				if(!newArtifactIds.isEmpty()) {
					List<EntityLink> els = new ArrayList<EntityLink>();
					List<String> entityTypes = new ArrayList<String>();
					entityTypes.add("PROJECT");
					entityTypes.add("ARTIFACT");
					Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);
					
					Long entityTypeId = (Long) etMap.get("PROJECT");
					Long linkedEntityTypeId = (Long) etMap.get("ARTIFACT");
					
					for(Long newArtifactId:newArtifactIds) {
						// Each link has the project as entity and the new artifact as linked
						// entity, matching the PROJECT→ARTIFACT direction used by the listing
						// subqueries.
						els.add(EntityFiller.fillEntityLink(null, projectId, entityTypeId, newArtifactId, linkedEntityTypeId));
					}
					
					entityLinkManager.saveOrUpdateAll(els);
				}
				
				// Release stuff
				syncArtifactRelease(project.getId(), aIds, jiraIssues, artifacts);
				
				// Only previously existing artifacts are checked, because new ones were just
				// linked to this project. Every link returned is re-pointed to projectId, and its
				// artifact id is recorded as moved.
				List<EntityLink> els = entityLinkManager.getByLinkedEntityIdsButNotEntityId(eIds, projectId, "PROJECT", "ARTIFACT");
				List<Long> moveables = new ArrayList<Long>();
				
				if(!els.isEmpty()) {
					for(EntityLink el:els) {
						el.setEntityId(projectId);
						moveables.add(el.getLinkedEntityId());
					}
					
					saveOrUpdateAll(els);
				}
				
				// Artifacts moved to this project lose their test case links
				if(!moveables.isEmpty()) {
					// Deletes the moved artifacts' ARTIFACT→TESTCASE links outright, rather than
					// flagging them.
					List<EntityLink> entityLinks = entityLinkManager.getByEntityIds(moveables, "ARTIFACT", "TESTCASE", null);
					
					if(!entityLinks.isEmpty()) {
						getHibernateTemplate().deleteAll(entityLinks);
					}
				}
				
				return aIds;
			}
		} catch (Exception e){
			// Wraps any failure, including an RMsisException from a manager, in a new
			// RMsisException that carries the original message and cause.
			throw new RMsisException(e.getMessage(),e);
		}
		
		
		return new ArrayList<Long>();
	}
	
	/**
	 * Wraps a single issue into one-element lists so it can reuse the batch reconciliation.
	 */
	private void syncArtifactRelease(Long projectId, Long aId, Map jiraIssue, Artifact artifact) throws RMsisException {
		List<Long> aIds = new ArrayList<Long>();
		List<Map> jiraIssues = new ArrayList<Map>();
		List<Artifact> artifacts = new ArrayList<Artifact>();
		aIds.add(aId);
		jiraIssues.add(jiraIssue);
		artifacts.add(artifact);
		
		syncArtifactRelease(projectId, aIds, jiraIssues, artifacts);
	}
	
	/**
	 * Expects the three lists to line up by index, with position i in aIds, jiraIssues and
	 * artifacts describing the same issue. Each fix version id is mapped to an internal release id
	 * through the external-to-internal version hash. Every miss triggers a version resync for the
	 * project, a reload of the hash and one retry. If the id is still unknown, or the resync
	 * throws, that version is logged and dropped. Removals and additions gathered across all
	 * artifacts are written at the end as one delete and one save batch.
	 */
	private void syncArtifactRelease(Long projectId, List<Long> aIds, List<Map> jiraIssues, List<Artifact> artifacts) throws RMsisException {
		Map<String, Long> versionHash = projectReleaseManager.getExternalIdInternalIdHash(projectId, true);
		MultiValueMap<Long, ArtifactRelease> map = artifactReleaseManager.getArtifactIdReleaseMap(aIds);
		
		List<ArtifactRelease> removedReleases = new ArrayList<ArtifactRelease>();
		List<ArtifactRelease> newReleases = new ArrayList<ArtifactRelease>();
		
		// The loop runs over artifacts, so jiraIssues must have at least that many entries.
		int count = artifacts.size();
		
		for(int i=0; i<count; i++) {
			Map jiraIssue = jiraIssues.get(i);
			List<String> fixVersions = Util.getListOfStrings(jiraIssue.get("fixversionids"));
			
			List<Long> releaseIds = new ArrayList<Long>();
			Long releaseId;
			for (String fixVersion : fixVersions) {
				releaseId = versionHash.get(Util.getString(fixVersion));
				if (releaseId == null) {
					// unknown version: resync the project's versions
					try {
						// The bean is fetched by name from the stored context at the moment it is
						// needed, instead of being injected as a field.
						JiraSync jiraSync = (JiraSync) ctx.getBean("jiraSync");
						if(jiraSync!=null) {
							jiraSync.syncVersionsByProjectId(projectId, true);
							// once done, fetch updated versionHash again
							versionHash = projectReleaseManager.getExternalIdInternalIdHash(projectId, true);
							// finally retry getting releaseId
							releaseId = versionHash.get(Util.getString(fixVersion));
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				//still it fails, ignore this assignment
				if (releaseId != null) {
					releaseIds.add(releaseId);
				}
			}
			
			Artifact artifact = artifacts.get(i);
			// Artifacts without an id are skipped, because their existing release rows could not
			// be looked up.
			if(artifact != null && artifact.getId() != null) {
				List<ArtifactRelease> artifactReleases = map.get(artifact.getId());
				syncArtifactRelease(artifact, artifactReleases, releaseIds, removedReleases, newReleases);
			}
		}
		
		if (!removedReleases.isEmpty()) {
			// deleteAll removes the rows from the database instead of flagging them.
			getHibernateTemplate().deleteAll(removedReleases);
		}

		if (!newReleases.isEmpty()) {
			saveOrUpdateAll(newReleases);
		}
	}

	/**
	 * Creates the artifact when its external id is unknown, and otherwise refreshes the existing
	 * row. The project is found from the map's "projectid" external id. A new artifact gets a
	 * PROJECT→ARTIFACT link through entityLinkManager.create, with the reporter's internal id as
	 * its first argument. An existing artifact linked to another project is re-pointed and loses
	 * its test case links. Release rows are reconciled in both cases, and an unknown project or
	 * missing issue id throws.
	 */
	public Artifact createByExternalEntityMapIfNotExists(Map externalEntityMap) throws RMsisException {
		String issueId = Util.getString(externalEntityMap.get("id"));
		String externalProjectId = Util.getString(externalEntityMap.get("projectid"));
		Long projectId = projectManager.getInternalIdByExternalId(externalProjectId);
		
		if(projectId != null && issueId != null) {
			Artifact a = getByExternalId(issueId);
			Boolean isNew = false;
			
			if(a == null) {
				isNew = true;
			}
			
			a = fillExternalArtifact(externalEntityMap, a);
			
			if(a != null) {
				// Uses the instance returned by save, since its id is what the link creation and
				// release sync need.
				a = save(a);
				
				if(isNew) {
					String reporter = Util.getString(externalEntityMap.get("reporter"));
					Long userId = userManager.getInternalIdByExternalId(reporter);
					entityLinkManager.create(userId, projectId, projectId, "PROJECT", a.getId(), "ARTIFACT", true, null);
				}
				else {
					EntityLink el = entityLinkManager.getEntityLinkByLinkedEntityId(a.getId(), "PROJECT", "ARTIFACT");
					if(el != null) {
						if(!el.getEntityId().equals(projectId)) {
							el.setEntityId(projectId);
							getHibernateTemplate().saveOrUpdate(el);
							
							// Artifact moved to this project loses its test case links
							List<Long> linkIds = new ArrayList<Long>();
							linkIds.add(el.getLinkedEntityId());
							
							List<EntityLink> links = entityLinkManager.getByEntityIds(linkIds, "ARTIFACT", "TESTCASE", null);
							
							if(!links.isEmpty()) {
								getHibernateTemplate().deleteAll(links);
							}
						}
					}
				}
				
				// Release stuff
				syncArtifactRelease(projectId, a.getId(), externalEntityMap, a);
				
				return a;
			}
		}
		
		throw new RMsisException("Unable to save Jira Artifact");
	}
	
	/**
	 * Sums the effort of the project's artifacts that have a fix or affected row for releaseId,
	 * depending on isAffected. Only artifacts with a non-null estimated or actual effort count.
	 * Each artifact's effort is split across all its release rows, fix and affected together,
	 * using Long division. Example: an estimate of 10 on an artifact with 3 release rows adds 3.
	 * The Long totals are returned as doubles under "estimatedEffort" and "actualEffort".
	 */
	public Map<String, Double> getReleaseEffort(Long projectId, Long releaseId, boolean isAffected) throws RMsisException {
		Map<String, Object> filter = new HashMap<String, Object>();
		Map<String, Double> effortMap = new HashMap<String, Double>();
		
		Long estimatedEffort = 0L;
		Long actualEffort = 0L;
		
		if(isAffected) {
			filter.put("affectedReleaseId", releaseId);
		}
		else {
			filter.put("fixReleaseId", releaseId);
		}
		
		Criteria c = getArtifactsByProjectIdCriteria(projectId, filter, false);
		c.add(Restrictions.or(Expression.isNotNull("estimatedEffort"), Expression.isNotNull("actualEffort")));
		// Putting the listed artifacts into a set collapses any row that the release join returns
		// more than once.
		Set<Artifact> as = new HashSet<Artifact>(c.list());
		
		if(!as.isEmpty()) {
			List<Long> aIds = Util.getDomainIdList((Collection) as);
			MultiValueMap<Long, ArtifactRelease> map = artifactReleaseManager.getArtifactIdReleaseMap(aIds);
			
			for(Artifact a:as) {
				List<ArtifactRelease> ars = map.get(a.getId());
				int count = 1;
				// The divisor stays 1 when the artifact has zero or one release rows, which also
				// avoids dividing by zero.
				if(ars != null && ars.size()>1) count = ars.size();
				if(a.getEstimatedEffort() != null) estimatedEffort += a.getEstimatedEffort()/count;
				if(a.getActualEffort() != null) actualEffort += a.getActualEffort()/count;
			}
		}
		
		effortMap.put("estimatedEffort", (double)estimatedEffort);
		effortMap.put("actualEffort", (double)actualEffort);
		
		return effortMap;
	}

	/**
	 * Here test cases are the linked side and artifacts the entity side of each link, the reverse
	 * of the requirement map. The manager fills allAIds, all artifacts are loaded in one query,
	 * and every requested test case id gets an entry, empty when it has no links.
	 */
	public Map<Long, List<Artifact>> getTestCaseIdArtifactMapByTestCaseIds(List<Long> tIds) throws RMsisException {
		Map<Long, List<Artifact>> TAMap = new HashMap<Long, List<Artifact>>();
		if(tIds == null || tIds.isEmpty()) {
			return TAMap;
		}
		else {
			Set<Long> allAIds = new HashSet<Long>();
			Map<Long, List<Long>> map = entityLinkManager.getEntityIdsMapByLinkedEntityIds("ARTIFACT", "TESTCASE", tIds, allAIds);
			
			List<Artifact> as = getArtifactsByIds(allAIds);
			Map<Long, Artifact> aMap = new HashMap<Long, Artifact>();
			for(Artifact a : as) {
				aMap.put(a.getId(), a);
			}
			
			for(Long tId:tIds) {
				List<Long> aIds = map.get(tId);
				List<Artifact> maplist = new ArrayList<Artifact>();
				if(aIds != null) {
					for(Long aId:aIds) {
						maplist.add(aMap.get(aId));
					}
				}
				TAMap.put(tId, maplist);
			}
		}
		return TAMap;
	}

	/**
	 * Reads the project from the artifact's PROJECT→ARTIFACT link; a null artifact id throws
	 * INVALID_ARGS.
	 */
	public Long getProjectIdByArtifactId(Long artifactId) throws RMsisException {
		if(artifactId != null) {
			return entityLinkManager.getEntityIdByLinkedEntityId(artifactId, "PROJECT", "ARTIFACT");
		}
		else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	}

	/**
	 * Returns the subset of artifactIds whose type is in artifactTypeIds, with an empty list when
	 * either input is null or empty. The artifact ids are inlined into the HQL text, while the
	 * type ids are bound as a parameter list. The remove flag is not checked.
	 */
	public List<Long> filterByType(List<Long> artifactIds, List<Long> artifactTypeIds) {
		if(artifactIds == null || artifactIds.isEmpty() || artifactTypeIds == null || artifactTypeIds.isEmpty()) {
			return new ArrayList<Long>();
		}
		else {
			return (List<Long>)getSessionFactory().getCurrentSession().createQuery(
					new StringBuilder().append("select a.id from Artifact a where ")
					.append(SQLRestrictions.inQuery("a.id", artifactIds))
					.append(" and a.artifactTypeId in (:artifactTypeIds)").toString())
					.setParameterList("artifactTypeIds", artifactTypeIds).list();
		}
	}
	
	/**
	 * Matches keys across all artifacts, removed ones included, and with no project scope.
	 */
	public List<Artifact> getByKeys(List<String> keys) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
		criteria.add(SQLRestrictions.in("artifactKey", keys));
		return criteria.list();
	}

	/**
	 * Returns the first row Hibernate lists for the key, or null when there is none; no order is
	 * set.
	 */
	public Artifact getByKey(String key) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
		criteria.add(Restrictions.eq("artifactKey", key));
		List<Artifact> artifacts = criteria.list();
		if(!artifacts.isEmpty()) {
			return artifacts.get(0);
		}
		return null;
	}
	
	/**
	 * Prefix-matches keys, orders the distinct (key, id) rows by id, and keeps each key once, at
	 * its first occurrence. maxResult limits rows and not distinct keys. Example: rows (A-1, 5),
	 * (A-2, 7) and (A-1, 9) with maxResult 2 read the first two rows and yield [A-1, A-2].
	 */
	public List<String> getKeysLike(String query, Integer maxResult) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
		criteria.add(Restrictions.like("artifactKey", query + "%"));
		criteria.setProjection(Projections.distinct(Projections.projectionList().add(Projections.property("artifactKey")).add(Projections.property("id"))));
		criteria.addOrder(Property.forName("id").asc());
		if(maxResult != null) {
			criteria.setMaxResults(maxResult);
		}
		List<String> keys = new ArrayList<String>();
		for(Object[] row : (List<Object[]>) criteria.list()) if(!keys.contains(row[0])) keys.add((String) row[0]);
		return keys;
	}
	
	/**
	 * Keeps artifacts whose key is listed and which are linked as ARTIFACT under any of the given
	 * projects.
	 */
	public List<Artifact> getByKeysForProjects(Collection<String> keys, List<Long> projectIds) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
		criteria.add(SQLRestrictions.in("artifactKey", keys));
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityIds(projectIds, "PROJECT", "ARTIFACT");
		criteria.add(Property.forName("id").in(dc));
		return criteria.list();
	}
	
	/**
	 * Counts every Artifact row, including those flagged as removed.
	 */
	public Integer getTotalCount() {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
		return Util.getCriteriaCount(c);
	}

	/**
	 * Soft-deletes the project's live artifacts whose ids are not in syncedList. The links where
	 * the artifact is the entity are removed, then those where it is the linked entity. After that
	 * each remaining artifact's remove flag is set to true and saved. Any exception, including one
	 * from a null syncedList, is logged with the project id and not rethrown.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void removeForProjectExcept(Long projectId, List<Long> syncedList) {
		// Remove all artifacts of this project that are not in the synced list
		Criteria criteria;
		try {
			// A null filter gives the plain project-scope criteria without paging, which already
			// excludes artifacts flagged as removed.
			criteria = getArtifactsByProjectIdCriteria(projectId, null, false);
			criteria.setProjection(Projections.distinct(Projections.property("id")));
			Set<Long> ids = new HashSet<Long>(criteria.list());
			ids.removeAll(new HashSet<Long>(syncedList));
			if(!ids.isEmpty()) {
				log.info("Number of artifacts to remove: "+ids.size());
				
				//remove all existing links
				entityLinkManager.removeByEntityIds("ARTIFACT", ids);
				entityLinkManager.removeByLinkedEntityIds("ARTIFACT", ids);
				
				List<Artifact> artifacts = getArtifactsByIds(ids);
				for(Artifact artifact:artifacts) {
					artifact.setRemove(true);
				}
				saveOrUpdateAll(artifacts);
			}
		} catch (Exception e) {
			log.error("Error removing artifacts no longer part of project: "+projectId);
		}
	}
}
