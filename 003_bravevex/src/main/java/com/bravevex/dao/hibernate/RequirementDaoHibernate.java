package com.bravevex.dao.hibernate;
import com.bravevex.BaselineStatus;
import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.dao.ChangeItemDao;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.dao.WorkflowTransitionDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ChangeItemManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementHierarchyManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.counter.ProjectRequirementCounterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpSession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;
import com.bravevex.UserStatus;
import com.bravevex.annotation.ProjectAtomicExec;
import com.bravevex.forms.RequirementForm;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.helper.HierarchySorter;
import com.bravevex.rmsis.importer.GenericImporterField;
import com.bravevex.rmsis.importer.ImporterConstants;
import com.bravevex.rmsis.importer.RequirementFieldStructure;
import com.bravevex.rmsis.importer.RequirementImporter;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.ProjectRequirementCounter;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.base.TimestampableEntity;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.webapp.event.EventSource;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiKeyMap;
import org.hibernate.LockMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Hibernate DAO for requirements. Rows are soft-deleted through the remove flag. Planned
 * requirements have a hierarchy row with parentId (null at the top), a 1-based order among
 * siblings, a level (0 at the top) and isLeaf. Methods ending in Stateless use the
 * StatelessSession and manage its transaction themselves.
 */
@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware {
    
	protected final Log log = LogFactory.getLog(getClass());
    
    @Autowired
    HttpSession session;
    
    @Autowired
    private SecurityHelper security;
    
    @Autowired
    private UserManager userManager;
    
    @Autowired
    private ProjectManager projectManager;
    
    @Autowired
    private PriorityManager priorityManager;
    
    @Autowired
    private TechnicalRiskManager technicalRiskManager;
    
    @Autowired
    private ProjectReleaseManager projectReleaseManager;
    
    @Autowired
    private CriticalityManager criticalityManager;
    
    @Autowired
    private FeasibilityManager feasibilityManager;
    
    @Autowired
    private RequirementStatusDao requirementStatusDao;
    
    @Autowired
    private RequirementDependencyManager requirementDependencyManager;
    
    @Autowired
    private AttachmentDao attachmentDao;
    
    @Autowired
    private AttachmentTypeManager attachmentTypeManager;
    
    @Autowired
    private CommentDao commentDao;
    
    @Autowired
    private CommentManager commentManager;
    
    @Autowired
    private CategoryManager categoryManager;
    
    @Autowired
    private BaselineManager baselineManager;
    
    @Autowired
    private EntityTypeManager entityTypeManager;
    
    @Autowired
    private ChangeGroupManager changeGroupManager;
    
    @Autowired
    private ChangeItemManager changeItemManager;
    
    @Autowired
    private ChangeItemDao changeItemDao;
    
    @Autowired
    private RequirementHierarchyManager requirementHierarchyManager;
    
    @Autowired
    private EntityLinkDao entityLinkDao;
    
    @Autowired
    private EntityLinkManager entityLinkManager;
    
    @Autowired
    private ReleaseStatusManager releaseStatusManager;
    
    @Autowired
    private CustomFieldManager customFieldManager;
    
    @Autowired
    private FieldTypeManager fieldTypeManager;
    
    @Autowired
    private RequirementFieldManager requirementFieldManager;
    
    @Autowired
    private FieldOptionManager fieldOptionManager;
    
    @Autowired
    private WorkflowTransitionDao workflowTransitionDao;
    
    @Autowired
    private ConfigDao configDao;
    
    @Autowired
    private RequirementUserVoteManager requirementUserVoteManager;
    
    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;
    
    @Autowired
    private RequirementSourceManager requirementSourceManager;
    
    @Autowired
    private StatelessSessionFactory statelessSessionFactory;
    
    @Autowired
    private ProjectRequirementCounterManager requirementCounterManager;
    
    private ApplicationContext ctx;

	public RequirementDaoHibernate() {
	    super(Requirement.class);
    }
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Null arguments get defaults. The default status is looked up with the caller's isPlanned
	 * before that flag itself defaults to false.
	 */
	public Requirement updateWithDefaultsIfNull(Requirement req, Long projectId, Long ownerId, String text, Long technicalRiskId, Long priorityId, Long criticalityId, Long feasibilityId, Long statusId, Boolean isPlanned, Integer eventSourceId) throws RMsisException {
		if(ownerId == null)
			ownerId = security.getUserId();

		if(technicalRiskId == null)
			technicalRiskId = technicalRiskManager.getDefaultOptionId();

		if(priorityId == null)
			priorityId = priorityManager.getDefaultOptionId();

		if(criticalityId == null)
			criticalityId = criticalityManager.getDefaultOptionId();
		
		if(feasibilityId == null)
			feasibilityId = feasibilityManager.getDefaultOptionId();

		if(statusId == null)
			statusId = requirementStatusDao.getDefaultRequirementStatusId(isPlanned); 

		if(isPlanned == null)
			isPlanned = false;

		return update(req, projectId, ownerId, text, technicalRiskId, priorityId, criticalityId, feasibilityId, statusId, isPlanned, eventSourceId);
	}
	
	/**
	 * No remove filter, so soft-deleted rows are returned too. Null or empty input returns an
	 * empty list without a query.
	 */
	public List<Requirement> get(Collection<Long> reqIds) {
		if(reqIds != null && !reqIds.isEmpty())
			return getSessionFactory().getCurrentSession().createCriteria(Requirement.class).add(SQLRestrictions.in("id", reqIds)).list();
		else
			return new ArrayList<Requirement>();
	}
	
	/**
	 * Only non-removed rows. retainOrder returns them in reqIds order, otherwise by ascending id.
	 * isPlanned join-fetches the hierarchy.
	 */
	public List<Requirement> getByRequirementIds(List<Long> reqIds, boolean retainOrder, boolean isPlanned) {
		if(reqIds != null && !reqIds.isEmpty()) {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
			if(isPlanned)
				c.setFetchMode("requirementHierarchy", FetchMode.JOIN);
			
			c.add(SQLRestrictions.in("id", reqIds))
			.add(Restrictions.eq("remove", false));
			
			if(!retainOrder)
				c.addOrder(Order.asc("id"));
			
			List requirements = c.list();
			
			if (retainOrder) {
				return (List<Requirement>) Util.getOrderedEntitiesAsInputIds(reqIds, requirements);
			}
			else
				return requirements;
		}
		else
			return new ArrayList<Requirement>();
	}
	
	/**
	 * Returns null when there is no filter, the narrowed ids otherwise, and an empty list when
	 * nothing can match. A null reqIds means no earlier restriction. Only planned, non-removed
	 * requirements are searched.
	 */
	private Collection<Long> getRequirementIdsByParentFilter(Project project, String filterKey, List<Long> reqIds, Map filter) throws RMsisException {
		if(filter == null)
			return null;
		
		if(reqIds != null && reqIds.isEmpty())
			return reqIds;
		
		Long uniqueIdSearch = null;
		String searchPattern = null;
		boolean runQuery = false;
		boolean parentFilter = false;
		String query = "select distinct r.id from Requirement r where r.projectId=:projectId and r.remove=false and r.isPlanned=true";
		
		if(filterKey.equals("search") && filter.get("search") != null) {
			String searchText = Util.getString(filter.get("search"));
			
			if(searchText != null && !searchText.trim().equals("")) {
				runQuery = true;
				// search text is bound as a parameter, not concatenated into the query
				searchPattern = "%" + searchText + "%";
				query = query + " and (lower(r.text) like lower(:searchPattern)";
				query = query + " or lower(r.plainDescription) like lower(:searchPattern)";
				
				uniqueIdSearch = Util.getUniqueIdByUniqueIdString(project.getProjectKey(), searchText);
				if(uniqueIdSearch != null) {
					query = query + " or r.uniqueId=:uniqueIdSearch";
				}
				
				// Ids found by the custom field search are written into the query text, not bound.
				DetachedCriteria customSearchCriteria = requirementFieldManager.getEntityIdsBySearch(project.getId(), searchText);
				if(customSearchCriteria != null) {
					List searchIds = customSearchCriteria.getExecutableCriteria(getSessionFactory().getCurrentSession()).list();
					if(!searchIds.isEmpty()) {
						query = query + " or " + SQLRestrictions.inQuery("r.id", searchIds);
					}
				}
				
				query = query + ")";
			}
		}
		
		// Only used when the search query runs. Otherwise reqIds pass through unchanged.
		if(reqIds != null)
			query = query + " and " +  SQLRestrictions.inQuery("r.id", reqIds);
		
		if(runQuery) {
			parentFilter = true;
			
			Query q = getSessionFactory().getCurrentSession().createQuery(query).setParameter("projectId", project.getId());
			if(searchPattern != null)
				q.setParameter("searchPattern", searchPattern);
			if(uniqueIdSearch != null)
				q.setParameter("uniqueIdSearch", uniqueIdSearch);
			
			reqIds = q.list();
		}
		
		Map customFieldFilter = (Map) filter.get("customFieldFilter");
		if (customFieldFilter != null && !customFieldFilter.isEmpty()) {
			// A null result from the custom field filter leaves reqIds unchanged.
			List parentIds = requirementFieldManager.getEntityIdsByCustomFieldFilter(project.getId(), customFieldFilter, reqIds);
			if (parentIds != null) {
				parentFilter = true;
				reqIds = parentIds;
			}
		}
		
		Map entityLinkMap = new HashMap();
		runQuery = false;
		
		if(filter.get("externalSourceIds") != null) {
			List externalSourceIds = Util.getListOfLongs(filter.get("externalSourceIds"));
			
			if(externalSourceIds != null && !externalSourceIds.isEmpty()) {
				parentFilter = true;
				runQuery = true;
				entityLinkMap.put("REQUIREMENTSOURCE", externalSourceIds);
			} 
		}
		
		if(filter.get("internalSourceIds") != null) {
			List internalSourceIds = Util.getListOfLongs(filter.get("internalSourceIds"));
			
			//special constant for non-rmsis users
			int nonRMsisUsersIndex = internalSourceIds.indexOf(-2L);
			if(nonRMsisUsersIndex != -1) {
				internalSourceIds.remove(nonRMsisUsersIndex);
				
				List inactiveUserIds = userManager.getInactiveUserIds();
				internalSourceIds.addAll(inactiveUserIds);
			}
			
			// When -2 was the only source and there are no inactive users, nothing can match.
			if(internalSourceIds.isEmpty())
				return new ArrayList();
			
			parentFilter = true;
			runQuery = true;
			entityLinkMap.put("REQUIREMENT_USER_SOURCE", internalSourceIds);
		} 
		
		if(runQuery) {
			reqIds = new ArrayList<Long>(entityLinkManager.getEntityIdsByLinkedEntityNameIdMap(entityLinkMap, "REQUIREMENT", reqIds));
		}
		
		// Any hit brings in its whole branch, with all descendants and ancestors, so the tree
		// stays connected.
		if(parentFilter && reqIds != null && !reqIds.isEmpty()) {
			Collection children = this.getChildrenIds(reqIds);
			Collection parents = this.getParentIds(reqIds);
			Set resultIds = new HashSet();
			resultIds.addAll(reqIds);
			resultIds.addAll(children);
			resultIds.addAll(parents);
			// Arrays.asList returns a fixed-size list; adding to or removing from it throws.
			reqIds = Arrays.asList( (Long[]) resultIds.toArray(new Long[resultIds.size()]) );
		}
		
		return reqIds;
	}
	
	/**
	 * Narrows reqIds by release, missing links, category and baseline. It returns null when there
	 * is no filter, and reqIds unchanged when no criterion applies.
	 */
	private Collection<Long> getRequirementIdsByEntityLinkCriteria(Long projectId, Map filter, Collection<Long> reqIds) throws RMsisException {
		if(filter == null)
			return null;
		
		Map entityLinkMap = new HashMap();
		
		boolean runQuery = false;
		
		if(filter.get("releaseIds") != null) {
			List releaseIds = Util.getListOfLongs(filter.get("releaseIds"));
			
			//special constant for requirements whose release is not allocated
			int blankReleaseIndex = releaseIds.indexOf(0L);
			if(blankReleaseIndex != -1) {
				releaseIds.remove(blankReleaseIndex);

				List otherReleaseIds = projectReleaseManager.getReleaseIdsByProjectIdOtherThan(projectId, releaseIds);
				// reqIds2 holds requirements linked to the project's other releases, those outside
				// the selected list.
				List reqIds2 = entityLinkManager.getEntityIdsByLinkedEntityIds(otherReleaseIds, "REQUIREMENT", "RELEASE");
				
				List releaseReqIds = new ArrayList();
				if(!releaseReqIds.isEmpty()) {
					releaseReqIds = entityLinkManager.getEntityIdsByLinkedEntityIds(releaseIds, "REQUIREMENT", "RELEASE");
				}
				
				String query = "select distinct r.id from Requirement r inner join r.requirementHierarchy rh where r.projectId=:projectId and r.remove=false and r.isPlanned=true and rh.isLeaf=true";
				
				if(reqIds != null && !reqIds.isEmpty())
					query = query + " and " +  SQLRestrictions.inQuery("r.id", reqIds);
				
				if(!reqIds2.isEmpty()) 
					query = query + " and " +  SQLRestrictions.inQuery("r.id", reqIds2, true);

				if(!releaseReqIds.isEmpty())
					query = query + " and " +  SQLRestrictions.inQuery("r.id", releaseReqIds);

				Query q = getSessionFactory().getCurrentSession().createQuery(query).setParameter("projectId", projectId);
				
				reqIds = q.list();
			}
			else if(!releaseIds.isEmpty()){
				runQuery = true;
				entityLinkMap.put("RELEASE", releaseIds);
			}
		}
		
		// Values can be "TESTCASE", "ARTIFACT-<artifact type id>", "DependsOn" or "Dependents".
		// With no earlier restriction, it starts from all planned leaf requirements of the
		// project.
		if(filter.get("notLinkedWith") != null) {
			List notLinkedWith = Util.getList(filter.get("notLinkedWith"));
			if(reqIds == null)
				reqIds = this.getSessionFactory().getCurrentSession().createQuery("select distinct r.id from Requirement r inner join r.requirementHierarchy rh where r.projectId=:projectId and r.remove=false and r.isPlanned=true and rh.isLeaf=true").setParameter("projectId", projectId).list();
			
			if(reqIds.isEmpty())
				return reqIds;
			
			if(notLinkedWith.contains("TESTCASE")) {
				List linkedWithTestCasesIds = entityLinkManager.filterEntityIds(reqIds, "REQUIREMENT", "TESTCASE", null);
				reqIds.removeAll(linkedWithTestCasesIds);
			}
			
			if(!reqIds.isEmpty()) {
				List artifactTypeIds = new ArrayList();
				String prefix = "ARTIFACT-";
				
				for(String aNotLinkedWith : (List<String>)notLinkedWith) {
					if(aNotLinkedWith.startsWith(prefix)) {
						Long id = Util.getLong(aNotLinkedWith.substring(prefix.length()));
						if(id != null)
							artifactTypeIds.add(id);
					}
				}
				
				if(!artifactTypeIds.isEmpty()) {
					List artifactIds = entityLinkManager.getLinkedEntityIdsByEntityIds("REQUIREMENT", "ARTIFACT", reqIds);
					if(!artifactIds.isEmpty()) {
						// The artifact manager is fetched by bean name from the application
						// context at call time; it is not injected.
						ArtifactManager artifactManager = (ArtifactManager)ctx.getBean("artifactManager");
						artifactIds = artifactManager.filterByType(artifactIds, artifactTypeIds);
						if(!artifactIds.isEmpty()) {
							List linkedWithArtifactIds = entityLinkManager.getEntityIdsByLinkedEntityIds(artifactIds, "REQUIREMENT", "ARTIFACT"); 
							reqIds.removeAll(linkedWithArtifactIds);
						}
					}
				}
			} 
			
			if(!reqIds.isEmpty() && notLinkedWith.contains("DependsOn")) {
				reqIds.removeAll(requirementDependencyManager.filterRequirementIdsHavingDependencies(reqIds));
			}
			
			if(!reqIds.isEmpty() && notLinkedWith.contains("Dependents")) {
				reqIds.removeAll(requirementDependencyManager.filterRequirementIdsHavingDependents(reqIds));
			}
			
			if(reqIds.isEmpty())
				return reqIds;
			
			// The ids that remain are limited again to planned, non-removed leaf requirements of
			// the project.
			reqIds = this.getSessionFactory().getCurrentSession().createQuery("select distinct r.id from Requirement r inner join r.requirementHierarchy rh where r.projectId=:projectId and r.remove=false and r.isPlanned=true and rh.isLeaf=true and " +  SQLRestrictions.inQuery("r.id", reqIds)).setParameter("projectId", projectId).list();
		}
		
		if(filter.get("categoryIds") != null) {
			List categoryIds = Util.getListOfLongs(filter.get("categoryIds"));
			
			if(categoryIds != null && !categoryIds.isEmpty()) {
				runQuery = true;
				entityLinkMap.put("CATEGORY", categoryIds);
			}
		}
		
		List baselineIds = new ArrayList<Long>();
		
		// A single baselineId takes precedence over baselineIds; a value <= 0 is ignored.
		if(filter.get("baselineId") != null) {
			Long baselineId = Util.getLong(filter.get("baselineId"));
			
			if(baselineId != null && baselineId > 0)
				baselineIds.add(baselineId);
		}
		else if(filter.get("baselineIds") != null) {
			baselineIds = Util.getListOfLongs(filter.get("baselineIds"));
		}
		
		if(baselineIds != null && !baselineIds.isEmpty()) {
			runQuery = true;
			entityLinkMap.put("BASELINE", baselineIds);
		}
		
		// All link criteria collected above go to the entity link manager in one call.
		if(runQuery)
			return entityLinkManager.getEntityIdsByLinkedEntityNameIdMap(entityLinkMap, "REQUIREMENT", reqIds);
		else
			return reqIds; 
	}
	
	public List<Requirement> getRequirementList(boolean isPlanned, Map filter) throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
		
		if(filter != null) {
			if(filter.get("projectId") != null) {
				Long projectId = Util.getLong(filter.get("projectId"));
				
				if(projectId != null && projectId > 0) {
					c.add(Restrictions.eq("projectId", projectId));
				}
			}
			if(filter.get("statusIds") != null) {
				List statusIds = Util.getListOfLongs(filter.get("statusIds"));
				
				if(statusIds != null && !statusIds.isEmpty())
					c.add(Restrictions.in("requirementStatusId", statusIds));
			}
		}
		c.add(Restrictions.eq("isPlanned", isPlanned));
		c.add(Restrictions.eq("remove", false));
		return c.list();
	}
	
	private static int INS_AT_TOP = 1;
	private static int INS_AS_NXT_SIB_OF_PREV = 2;
	private static int INS_AS_I_CHLD_OF_PREV = 3;
	private static int INS_AS_NXT_SIB_OF_PARENT = 4;

    /**
     * {@inheritDoc}
     */
	@Override
	public List<Long> getPlannedIdListByProject(Project project,
			Map filter) throws RMsisException {
		// Returns ids of planned, non-removed leaf requirements matching the filter, plus their
		// ancestors. From the pre-filters, a null result means no restriction and an empty one
		// means nothing can match.
		if (project == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
		}
		Long projectId = project.getId();
		
		Collection<Long> parentFilterReqIds = this.getRequirementIdsByParentFilter(project, "search", null, filter);
		if(parentFilterReqIds != null && parentFilterReqIds.isEmpty()){
			return new ArrayList<Long>();
		}
		Collection<Long> entityLinkReqIds = this.getRequirementIdsByEntityLinkCriteria(project.getId(), filter, parentFilterReqIds);
		if(entityLinkReqIds != null && entityLinkReqIds.isEmpty()){
			return new ArrayList<Long>();
		}
		// When no link criterion ran, the ids from the search and parent filter are the
		// restriction.
		if(entityLinkReqIds == null && parentFilterReqIds != null){
			entityLinkReqIds = parentFilterReqIds;
		}
        
		if (filter == null) {
			filter = new HashMap();
		}
		
		boolean hasPriorityFilter = false, hasCriticalityFilter = false, 
				hasFeasibilityFilter = false, hasStatusFilter = false, 
				hasBaselineTypesFilter = false, hasTechnicalRiskFilter = false;
		
        List priorityIds = new ArrayList(), criticalityIds = new ArrayList(), 
                feasibilityIds = new ArrayList(), statusIds = new ArrayList(), 
                technicalRiskIds = new ArrayList(), baselineTypes = null;
		
		String query = "select distinct r.id from Requirement r inner join r.requirementHierarchy rh where rh.isLeaf=true and r.isPlanned=true and r.remove=false and r.projectId=:projectId";
            
        Long baselineId = Util.getLong(filter.get("baselineId"));
        List baselineIds = Util.getListOfLongs(filter.get("baselineIds"));
        // Only latest versions are listed, unless the filter names explicit requirement ids or a
        // non-zero baseline.
        if(filter.get("inRequirementIds") == null  
                && (baselineIds == null || baselineIds.isEmpty())
                && (baselineId == null || baselineId.equals(0L))) {
            query += " and r.isLatest is true";
        }

        // Option id lists are bound as parameters. Assignee, owner and id lists are written into
        // the query text by SQLRestrictions.inQuery.
        if (filter.get("priorityIds") != null) {
            priorityIds = Util.getListOfLongs(filter.get("priorityIds"));
            if (priorityIds != null && !priorityIds.isEmpty()) {
				hasPriorityFilter = true;
                query += " and r.priorityId in (:priorityIds)";
            }
        }

		if (filter.get("technicalRiskIds") != null) {
            technicalRiskIds = Util.getListOfLongs(filter.get("technicalRiskIds"));
            if (technicalRiskIds != null && !technicalRiskIds.isEmpty()) {
				hasTechnicalRiskFilter = true;
                query += " and r.technicalRiskId in (:technicalRiskIds)";
            }
        }

		if (filter.get("baselineTypes") != null) {
            baselineTypes = Util.getListOfIntegers(filter.get("baselineTypes"));
            if (baselineTypes != null && !baselineTypes.isEmpty()) {
				hasBaselineTypesFilter = true;
                query += " and r.baselineStatus in (:baselineTypes)";
            }
        }

        if (filter.get("criticalityIds") != null) {
            criticalityIds = Util.getListOfLongs(filter.get("criticalityIds"));
            if (criticalityIds != null && !criticalityIds.isEmpty()) {
				hasCriticalityFilter = true;
                query += " and r.criticalityId  in (:criticalityIds)";
            }
        }
        
        if (filter.get("feasibilityIds") != null) {
            feasibilityIds = Util.getListOfLongs(filter.get("feasibilityIds"));
            if (feasibilityIds != null && !feasibilityIds.isEmpty()) {
				hasFeasibilityFilter = true;
                query += " and r.feasibilityId in (:feasibilityIds)";
            }
        }
        
        if (filter.get("statusIds") != null) {
            statusIds = Util.getListOfLongs(filter.get("statusIds"));
            if (statusIds != null && !statusIds.isEmpty()) {
				hasStatusFilter = true;
                query += " and r.requirementStatusId in (:statusIds)";
            }
        }
        
        if (filter.get("assigneeIds") != null) {
            List assigneeIds = Util.getListOfLongs(filter.get("assigneeIds"));
            if (assigneeIds != null && !assigneeIds.isEmpty()) {
                boolean isUnassingedFilter = false;
				String assigneeQuery = "";
                // 0 selects unassigned requirements and is or-ed with the remaining ids. Example:
                // [0, 7] keeps rows with no assignee or assignee 7.
                if(assigneeIds.contains(0L)) {
					assigneeQuery +="r.assigneeId is null";
                    int index = assigneeIds.indexOf(0L);
                    assigneeIds.remove(index);
					isUnassingedFilter = true;
                }
                List moreIds = new ArrayList();
                // -1 is replaced by the ids userManager returns when excluding the project's
                // active users who hold EDIT_ALLOCATED_PLANNED_REQUIREMENT, with DELETED passed as
                // the status; -2 is replaced by all DELETED users.
                if(assigneeIds.contains(-1L)) {
                    int index = assigneeIds.indexOf(-1L);
                    assigneeIds.remove(index);
                    List assigness = userManager.getUsersByProjectIdAndPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT);
                    List exceptions = new ArrayList();
                    if(assigness != null && !assigness.isEmpty()) {
                        Iterator it = assigness.iterator();
                        while(it.hasNext()) {
                            User assignee = (User) it.next();
                            if(UserStatus.ACTIVE.equals(assignee.getStatus()))
                                exceptions.add(assignee.getId());
                        }
                    }
                    moreIds.addAll(userManager.getExceptIdsAndStatus(exceptions, UserStatus.DELETED));
                }
                if(assigneeIds.contains(-2L)) {
                    int index = assigneeIds.indexOf(-2L);
                    assigneeIds.remove(index);
                    moreIds.addAll(userManager.getIdsByStatus(UserStatus.DELETED));
                }
                assigneeIds.addAll(moreIds);
				if(isUnassingedFilter && !assigneeIds.isEmpty()) 
					assigneeQuery += " or";
				if(!assigneeIds.isEmpty())
					assigneeQuery += " " + SQLRestrictions.inQuery("r.assigneeId", assigneeIds);
				if(!assigneeQuery.isEmpty()) {
					query += " and (";
					query += assigneeQuery;
					query += ")";
				}
            }
        }
        
        if (filter.get("ownerIds") != null) {
            List ownerIds = Util.getListOfLongs(filter.get("ownerIds"));
            if (ownerIds != null && !ownerIds.isEmpty()) {
                List moreIds = new ArrayList();
                boolean unactive = false, deleted = false;
                if(ownerIds.contains(-1L)) {
                    int index = ownerIds.indexOf(-1L);
                    ownerIds.remove(index);
                    unactive = true;
                    List owners = userManager.getUsersByProjectWithRoles(projectId);
                    List exceptions = new ArrayList();
                    if(owners != null && !owners.isEmpty()) {
                        Iterator it = owners.iterator();
                        while(it.hasNext()) {
                            User owner = (User) it.next();
                            if(UserStatus.ACTIVE.equals(owner.getStatus()))
                                exceptions.add(owner.getId());
                        }
                    }
                    moreIds.addAll(userManager.getExceptIdsAndStatus(exceptions, UserStatus.DELETED));
                }
                if(ownerIds.contains(-2L)) {
                    int index = ownerIds.indexOf(-2L);
                    ownerIds.remove(index);
                    deleted = true;
                    moreIds.addAll(userManager.getIdsByStatus(UserStatus.DELETED));
                }
                ownerIds.addAll(moreIds);
                // If only markers were given and they expand to no users, nothing can match, so an
                // empty list is returned.
                if(!ownerIds.isEmpty())
                    query += " and " + SQLRestrictions.inQuery("r.ownerId", ownerIds);
                else if(unactive || deleted)
                    return new ArrayList();
            }
        }
        
        if(filter.get("inRequirementIds") != null) {
            List inRequirementIds = Util.getListOfLongs(filter.get("inRequirementIds"));
            if(inRequirementIds != null) {
                if (inRequirementIds.isEmpty()) {
                    return new ArrayList();
                } else {
                    query += " and " + SQLRestrictions.inQuery("r.id", inRequirementIds);
                }
            }
        }
        
        if (entityLinkReqIds != null && !entityLinkReqIds.isEmpty()) {
            query += " and " + SQLRestrictions.inQuery("r.id", entityLinkReqIds);
        }
		
		Query q = getSessionFactory()
				.getCurrentSession()
				.createQuery(query)
				.setParameter("projectId", projectId);
		
		if (hasPriorityFilter) {
			q.setParameterList("priorityIds", priorityIds);
		}
		
		if (hasTechnicalRiskFilter) {
			q.setParameterList("technicalRiskIds", technicalRiskIds);
		}
		
		if (hasBaselineTypesFilter) {
			q.setParameterList("baselineTypes", baselineTypes);
		}
		
		if (hasCriticalityFilter) {
			q.setParameterList("criticalityIds", criticalityIds);
		}
		
		if (hasFeasibilityFilter) {
			q.setParameterList("feasibilityIds", feasibilityIds);
		}
		
		if (hasStatusFilter) {
			q.setParameterList("statusIds", statusIds);
		}
		
		List list = q.list();
        
        // Adds all ancestors of the matching leaves so the client can draw the tree down to them.
        Collection<Long> parentIds = this.getParentIds(list);
        list.addAll(parentIds);
		return list;
	}
    
	@Override
	public Integer getUnPlannedRequirementsCountByProject(Project project, Map filter) throws RMsisException {
        Criteria c = getUnPlannedRequirementListByProjectCriteria(project, filter, false);
        return Util.getCriteriaCount(c);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Requirement> getUnPlannedRequirementListByProject(Project project, Map filter, Boolean fetchAll) throws RMsisException {
        // Without a sort in the filter, the newest rows come first.
        Criteria c = null;
        c = getUnPlannedRequirementListByProjectCriteria(project, filter, true);
        boolean hasSorted = Util.addRequirementSorting(c, filter);
        if (!hasSorted) {
            c.addOrder(Order.desc("id"));
        }
        return c.list();
    }

    public List<Long> getDependentIdsByRequirementIds(Collection<Long> dependencyIds) throws RMsisException {
        if(dependencyIds != null && !dependencyIds.isEmpty()) {
            return getSessionFactory().getCurrentSession().createCriteria(RequirementDependency.class)
                    .add(SQLRestrictions.in("dependencyId", dependencyIds))
                    .add(Restrictions.eq("remove", false))
                    .setProjection(Projections.distinct(Projections.property("requirementId")))
                    .list();
        }
        else {
            return new ArrayList<Long>();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasAnyRequirementByReleaseId(Long releaseId) throws RMsisException {
        //Check if any requirements are associated with the release
        List count = getHibernateTemplate().find("select count(r.id) "
                + "from Requirement r inner join r.requirementHierarchy rh "
                + "where r.remove=false and rh.isLeaf=true and r.id in "
                + "(select el.entityId from EntityLink el "
                + "left join el.entityType et left join el.linkedEntityType let "
                + "where et.name=? and let.name=? and el.linkedEntityId=? and el.remove=false)", 
                new Object[]{"REQUIREMENT", "RELEASE", releaseId});
        if (count != null && (Long)count.get(0) > 0) {
            return true;
        }
        
        return false;
    }
    
    //Update requirement fields
    private Requirement update(Requirement req, Long projectId, Long ownerId,
            String text, Long technicalRiskId, Long priorityId,
            Long criticalityId, Long feasibilityId, Long statusId,
            Boolean isPlanned, Integer eventSourceId) throws RMsisException {
        
        // A blank text is rejected. With the rich text summary option, the plain text is derived
        // from the HTML.
        if (text == null || text.trim().equals("")) {
            throw new RMsisException(ET.ENTITY_REQUIRED, "Requirement text");
        }
        
        req.setProjectId(projectId);
        req.setOwnerId(ownerId);
        req.setHtmlText(text);
        if(configDao.isRequirementSummaryRte()) {
            req.setPlainText(Util.getHTMLToPlainText(text));
        }
        else {
            req.setPlainText(text);
        }

        req.setTechnicalRiskId(technicalRiskId);
        req.setPriorityId(priorityId);
        req.setCriticalityId(criticalityId);
        req.setFeasibilityId(feasibilityId);
        req.setRequirementStatusId(statusId);
        req.setIsPlanned(isPlanned);
        
        return save(req, eventSourceId);
    }
    
    //Unplanned Requirement criteria helper 
    private Criteria getUnPlannedRequirementListByProjectCriteria(Project project, Map filter, boolean addPaginator) throws RMsisException {
        if (project == null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
        }
        Long projectId = project.getId();
        Criteria c = getSessionFactory()
                .getCurrentSession()
                .createCriteria(Requirement.class)
                .add(Restrictions.eq("projectId", projectId));

        if (filter != null) {
            if (addPaginator) {
                Util.setPaginatorFilter(c, filter);
            }
            
            if(filter.get("categoryIds") != null) {
                List categoryIds = Util.getListOfLongs(filter.get("categoryIds"));
                if(categoryIds != null && !categoryIds.isEmpty()) {
                    DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(categoryIds, "REQUIREMENT", "CATEGORY");
                    c.add(Property.forName("id").in(dc));
                }
            }

            if (filter.get("externalSourceIds") != null) {
                List externalSourceIds = Util.getListOfLongs(filter.get("externalSourceIds"));
                if (externalSourceIds != null && !externalSourceIds.isEmpty()) {
                    DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(externalSourceIds, "REQUIREMENT", "REQUIREMENTSOURCE"); 
                    c.add(Property.forName("id").in(dc));
                }
            }

            if (filter.get("internalSourceIds") != null) {
                List internalSourceIds = Util.getListOfLongs(filter.get("internalSourceIds"));
                int nonRMsisUsersIndex = internalSourceIds.indexOf(-2L);
                if(nonRMsisUsersIndex != -1) {
                    internalSourceIds.remove(nonRMsisUsersIndex);
                    List inactiveUserIds = userManager.getInactiveUserIds();
                    internalSourceIds.addAll(inactiveUserIds);
                    
                    if(!internalSourceIds.isEmpty()) {
                        DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(internalSourceIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
                        c.add(Property.forName("id").in(dc));
                    }
                    else {
                        // id is never null, so this restriction matches nothing. It applies when
                        // -2 was the only source and there are no inactive users.
                        c.add(Restrictions.isNull("id"));
                    }
                }
                else {
                    if(!internalSourceIds.isEmpty()) {
                        DetachedCriteria dc = Util.getEntityIdCriteriaByLinkedEntityIds(internalSourceIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE"); 
                        c.add(Property.forName("id").in(dc));
                    }
                }
            }
            
            Map customFieldFilter = (Map)filter.get("customFieldFilter");
            if (customFieldFilter != null && !customFieldFilter.isEmpty()) {
                DetachedCriteria dc = requirementFieldManager.getEntityIdsByCustomFieldFilterCriteria(project.getId(), customFieldFilter, null);
                if(dc != null)
                    c.add(Property.forName("id").in(dc));
            }
            
            if(filter.get("search") != null) {
                String search = Util.getString(filter.get("search"));
                if(search != null && !search.equals("")) {
                    Long uniqueIdSearch = Util.getUniqueIdByUniqueIdString(project.getProjectKey(), search);
                    DetachedCriteria customSearchCriteria = requirementFieldManager.getEntityIdsBySearch(project.getId(), search);

                    Disjunction searchDisjunction = Restrictions.disjunction();
                    searchDisjunction.add(Restrictions.ilike("text", search, MatchMode.ANYWHERE));
                    searchDisjunction.add(Restrictions.ilike("plainDescription", search, MatchMode.ANYWHERE));

                    if(uniqueIdSearch != null) {
                        searchDisjunction.add(Restrictions.eq("uniqueId", uniqueIdSearch));
                    }
                    if(customSearchCriteria != null) {
                        searchDisjunction.add(Property.forName("id").in(customSearchCriteria));
                    }
                    
                    c.add(searchDisjunction);
                }
            }

            if (filter.get("statusIds") != null) {
                List statusIds = Util.getListOfLongs(filter.get("statusIds"));
                if (statusIds != null && !statusIds.isEmpty()) {
                    c.add(Restrictions.in("requirementStatusId", statusIds));
                }
            }

            if (filter.get("priorityIds") != null) {
                List priorityIds = Util.getListOfLongs(filter.get("priorityIds"));
                if (priorityIds != null && !priorityIds.isEmpty()) {
                    c.add(Restrictions.in("priorityId", priorityIds));
                }
            }

            if (filter.get("technicalRiskIds") != null) {
                List technicalRiskIds = Util.getListOfLongs(filter.get("technicalRiskIds"));
                if (technicalRiskIds != null && !technicalRiskIds.isEmpty()) {
                    c.add(Restrictions.in("technicalRiskId", technicalRiskIds));
                }
            }

            if (filter.get("criticalityIds") != null) {
                List criticalityIds = Util.getListOfLongs(filter.get("criticalityIds"));
                if (criticalityIds != null && !criticalityIds.isEmpty()) {
                    c.add(Restrictions.in("criticalityId", criticalityIds));
                }
            }

            if (filter.get("feasibilityIds") != null) {
                List feasibilityIds = Util.getListOfLongs(filter.get("feasibilityIds"));
                if (feasibilityIds != null && !feasibilityIds.isEmpty()) {
                    c.add(Restrictions.in("feasibilityId", feasibilityIds));
                }
            }
                    
            if (security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
                if (filter.get("ownerIds") != null) {
                    List ownerIds = Util.getListOfLongs(filter.get("ownerIds"));
                    // -2 selects owners outside the active users, plus the ids listed next to it.
                    // Example: active users {1, 2, 3} and ownerIds [-2, 2] give "ownerId not in
                    // {1, 3}".
                    int nonRMsisUsersIndex = ownerIds.indexOf(-2L);
                    if(nonRMsisUsersIndex != -1) {
                        ownerIds.remove(nonRMsisUsersIndex);
                        List activeUserIds = userManager.getActiveUserIds();
                        if(!ownerIds.isEmpty()) {
                            activeUserIds.removeAll(ownerIds);
                        }
                        activeUserIds.removeAll(ownerIds);
                        c.add(Restrictions.not(SQLRestrictions.in("ownerId", activeUserIds)));
                    }
                    else {
                        if(!ownerIds.isEmpty())
                            c.add(Restrictions.in("ownerId", ownerIds));
                    }
                }
            }
        }
        
        // Without permission to view others' unplanned requirements, the list is limited to the
        // caller's own, and the ownerIds filter above is not applied.
        if (!security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
            Long userId = security.getUserId();
            if(userId == null){
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "User");
            }
            c.add(Restrictions.eq("ownerId", userId));
        }
        
        c.add(Restrictions.eq("isPlanned", false));
        c.add(Restrictions.eq("remove", false));
        
        return c;
    }

	/**
	 * Get id, version and key fields of the requirements with the given unique id
	 */
	public List<Map> getIdVersionMapByUniqueId(Long uniqueId, Long projectId) throws RMsisException {
			Criteria c = getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
				.setProjection(
					Projections.projectionList()
					.add(Projections.property("id"))
					.add(Projections.property("version"))
					.add(Projections.property("requirementKey"))
					.add(Projections.property("branchNumber"))
					.add(Projections.property("originId"))
					.add(Projections.property("sequentialVersion"))
		    	)
		    	.add(Restrictions.eq("uniqueId", uniqueId))
		    	.add(Restrictions.eq("projectId", projectId))
		    	.add(Restrictions.eq("remove", false))
		    	.addOrder(Property.forName("createdAt").asc());
			List requirements = c.list();

			if(requirements != null) {
				List tm = new ArrayList();
				
				for (Object requirement : requirements) {
			        Object[] r  = (Object[])requirement;
			        Map t = new HashMap();
			        t.put("id", r[0]);
			        t.put("version", r[1]);
			        t.put("requirementKey", r[2]);
			        t.put("branchNumber", r[3]);
			        t.put("originId", r[4]);
			        t.put("sequentialVersion", r[5]);
			        tm.add(t);
			    }
				
				return tm;
			} else {
				throw new RMsisException(ET.UNABLE_TO_FIND_VERSIONS, null);
			}
	}
	
	/**
	 * Get the dependency ids of the specified requirement
	 */
	public List<Long> getDependencyIds(Long requirementId) {
		return (List<Long>) getHibernateTemplate().find("select rd.dependencyId from RequirementDependency rd inner join rd.dependency r inner join r.project p where rd.requirementId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	/**
	 * Get the dependencies of the specified requirement
	 */
	public List<Requirement> getDependencies(Long requirementId) {
		return (List<Requirement>) getHibernateTemplate().find("select rd.dependency from RequirementDependency rd inner join rd.dependency r inner join r.project p where rd.requirementId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	/**
	 * Get the dependent ids of the specified requirement
	 */
	public List<Long> getDependentIds(Long requirementId) {
		return (List<Long>) getHibernateTemplate().find("select rd.requirementId from RequirementDependency rd inner join rd.requirement r inner join r.project p where rd.dependencyId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	/**
	 * Link given requirements to baseline
	 * 
	 * @param projectId Id of requirement's project
	 * @param baseline Baseline to link requirements to
	 * @param requirementIds Ids of requirements to be linked to the baseline
	 * @throws RMsisException
	 */
	public void linkToBaseline(Long projectId, Baseline baseline, List<Long> requirementIds, Boolean confirmForLeaf, Map<String, Object> result) throws RMsisException {
		if(!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "baseline requirement");
		}
		
		if (Boolean.TRUE.equals(baseline.getIsCommitted()))
			throw new RMsisException("Unable to link requirement in committed baseline");
		
		boolean isValid = validateLeafOnlyOperation(requirementIds, confirmForLeaf, result);
		if (!isValid) return;
		
		List ids = getRequirementsForBaseline(projectId, requirementIds, false, true);
		List<Requirement> requirements = get(ids);
		
		Long userId = security.getUserId();
		Long id;
		Map baselineStatusMap = new HashMap();
		
		List baselineRequirementIds = entityLinkManager.getEntityIdsByLinkedEntityIds(Collections.singletonList(baseline.getId()), "REQUIREMENT", "BASELINE");
		
		//This list is different from baselineRequirementIds as its elements hold requirements that can be baselined.
		List baselinableIds = new ArrayList();
		for(Requirement requirement : requirements) {
			id = requirement.getId();
			if (!baselineRequirementIds.contains(id)) {
				baselinableIds.add(id);
				requirement.setIsLocked(true);
				requirement.setBaselineStatus(BaselineStatus.BASELINED);
				baselineStatusMap.put(id, requirement.getBaselineStatus());
			}
		}
		
		if (!requirements.isEmpty()) {
			saveOrUpdateAll(requirements);
			
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			List cgs = new ArrayList();
			List cis = new ArrayList();
			for(Requirement requirement : requirements) {
				cgs.add(EntityFiller.fillChangeGroup(userId, requirement.getProjectId(), reqEntityTypeId, requirement.getId()));
			}
			// Change groups get their ids only when saved. Change item i refers to group i, so
			// both lists must stay in requirement order.
			saveOrUpdateAll(cgs);
			
			int count = requirements.size();
			for (int i=0; i < count; i++) {
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "BASELINE", "BASELINE", null, null, null, baseline.getName(), null, baseline.getId(), null, null, ((ChangeGroup) cgs.get(i)).getId()));
			}
			saveOrUpdateAll(cis);
		}
		
		entityLinkManager.create(projectId, baselinableIds, "REQUIREMENT", baseline.getId(), "BASELINE", false, null);

		result.put("baseline", baseline.toMap());
		result.put("baselineStatusMap", baselineStatusMap);
		result.put("commitRequirements", baselinableIds);
	}
	
	/**
	 * A requirement falls back to NOT_BASELINED only when this is its only baseline; the link
	 * itself is removed afterwards.
	 */
	public void removeFromBaseline(Long projectId, Baseline baseline, List<Long> requirementIds, Boolean confirmForLeaf, Map<String, Object> result) throws RMsisException {
		if(!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "baseline requirement");
		}

		if (Boolean.TRUE.equals(baseline.getIsCommitted()))
			throw new RMsisException("Unable to unlink requirement from committed baseline");
		
		boolean isValid = validateLeafOnlyOperation(requirementIds, confirmForLeaf, result);
		if (!isValid) return;
		
		List ids = getRequirementsForBaseline(projectId, requirementIds, false, true);
		List<Requirement> requirements = get(ids);
		
		Long userId = security.getUserId();
		Long id;
		Map baselineStatusMap = new HashMap();
		
		List baselineRequirementIds = entityLinkManager.getEntityIdsByLinkedEntityIds(Collections.singletonList(baseline.getId()), "REQUIREMENT", "BASELINE");
		
		List baselinableIds = new ArrayList();
		for(Requirement requirement : requirements) {
			id = requirement.getId();
			if (baselineRequirementIds.contains(id)) {
				List baselines = baselineManager.getByRequirementId(id);
				baselinableIds.add(id);
				if (baselines.size() == 1) {
					requirement.setBaselineStatus(BaselineStatus.NOT_BASELINED);
				}
				baselineStatusMap.put(id, requirement.getBaselineStatus());
			}
		}
		
		if (!requirements.isEmpty()) {
			saveOrUpdateAll(requirements);
			
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			List cgs = new ArrayList();
			List cis = new ArrayList();
			for(Requirement requirement : requirements) {
				cgs.add(EntityFiller.fillChangeGroup(userId, requirement.getProjectId(), reqEntityTypeId, requirement.getId()));
			}
			saveOrUpdateAll(cgs);
			
			int count = requirements.size();
			for (int i=0; i < count; i++) {
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "BASELINE", "BASELINE", null, null, baseline.getName(), null, baseline.getId(), null, null, null, ((ChangeGroup) cgs.get(i)).getId()));
			}
			saveOrUpdateAll(cis);
		}
		
		for(Long requirementId : (List<Long>) baselinableIds) {
			entityLinkManager.remove(projectId, requirementId, "REQUIREMENT", baseline.getId(), "BASELINE", false, null);
		}

		result.put("baseline", baseline);
		result.put("baselineStatusMap", baselineStatusMap);
		result.put("removeFromBaseline", baselinableIds);
	}
	
	public List<Requirement> getDependents(Long requirementId) {
		return (List<Requirement>) getHibernateTemplate().find("select rd.requirement from RequirementDependency rd inner join rd.requirement r inner join r.project p where rd.dependencyId = ? and rd.remove=false and r.remove=false and p.remove=false", requirementId);
	}
	
	public Requirement save(Requirement requirement) {
		return save(requirement, null);
	}
	
	public Requirement save(Requirement requirement, Integer eventSourceId) {
		return super.save(requirement);
	}
	
	/**
	 * A null or <= 0 id gives null, and an unknown id throws. Removed requirements still resolve.
	 */
	public Long getProjectIdByRequirementId(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0) return null;
		List projectId = getHibernateTemplate().find("select r.projectId from Requirement r where r.id=?", requirementId);
		if(projectId.isEmpty() || projectId.get(0) == null) throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
		return (Long)projectId.get(0);
	}
	
	public Integer getArtifactCountByRequirementId(Long requirementId, Map filter) throws RMsisException {
		Criteria c = getArtifactsByRequirementIdCriteria(requirementId, filter, false);
		return Util.getCriteriaCount(c);
	}
	
	public List<Artifact> getArtifactsByRequirementId(Long requirementId, Map filter) throws RMsisException{
		Criteria c = getArtifactsByRequirementIdCriteria(requirementId, filter, true);
			
		boolean hasSorted = Util.addArtifactSorting(c, filter);
		
		if(!hasSorted) {
			c.addOrder(Order.desc("id"));
		}
			
		return c.list();
	}
	
	/**
	 * Get artifact ids linked to a requirement (sorted in descending order of ids)
	 * 
	 */
	public List<Long> getArtifactIdsByRequirementId(Long requirementId, Map filter) throws RMsisException {
		Criteria c = getArtifactsByRequirementIdCriteria(requirementId, filter, true).addOrder(Order.desc("id")).setProjection(Projections.property("id"));
		return c.list();
	}
	
	private Criteria getArtifactsByRequirementIdCriteria(Long requirementId, Map filter, boolean addPaginator) throws RMsisException{
		if(requirementId == null) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");

		Criteria c = getSessionFactory().getCurrentSession().createCriteria(Artifact.class);
		
		if(filter != null){
			if(filter.get("artifactTypeIds") != null){
				List artifactTypeIds = Util.getListOfLongs(filter.get("artifactTypeIds"));
				if(artifactTypeIds != null && !artifactTypeIds.isEmpty()){
					c.add(Restrictions.in("artifactTypeId", artifactTypeIds));
				}
			}
			
			if(filter.get("artifactStatusIds") != null){
				List artifactStatusIds = Util.getListOfLongs(filter.get("artifactStatusIds"));
				if(artifactStatusIds != null && !artifactStatusIds.isEmpty()){
					c.add(Restrictions.in("artifactStatusId", artifactStatusIds));
				}
			}
			
			if(filter.get("artifactPriorityIds") != null){
				List artifactPriorityIds = Util.getListOfLongs(filter.get("artifactPriorityIds"));
				if(artifactPriorityIds != null && !artifactPriorityIds.isEmpty()){
					c.add(Restrictions.in("artifactPriorityId", artifactPriorityIds));
				}
			}
			
			if(filter.get("search") != null){
				String search = Util.getString(filter.get("search"));
				// The search value "0" is treated as no search.
				if(search != null && (!search.equals("0") && !search.equals(""))){
					c.add(Restrictions.or(Restrictions.ilike("summary", search, MatchMode.ANYWHERE), Restrictions.ilike("artifactKey", search, MatchMode.ANYWHERE)));
				}
			}
			
			if(addPaginator) {
				Util.setPaginatorFilter(c, filter);
			}
		}
		
		DetachedCriteria dc = Util.getLinkedEntityIdCriteriaByEntityId(requirementId, "REQUIREMENT", "ARTIFACT");
		c.add(Property.forName("id").in(dc));
		return c;
	}
	
	/**
	 * Counts removed rows too and reads at most one id.
	 */
	public Boolean hasAnyRequirement() {
		Query q = getSessionFactory().getCurrentSession().createQuery("select id from Requirement r");
		q.setMaxResults(1);
		List reqs = q.list();
		
		return (!reqs.isEmpty());
	}
	
	/**
	 * Example: counter 41 becomes 42, and the key is built from the project key and 42.
	 */
	private Long setNextUniqueId(Project project, Requirement req) {
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(project.getId());
		Long noOfRequirements = projectRequirementCounter.getCount();
		noOfRequirements = noOfRequirements + 1;
		requirementCounterManager.update(projectRequirementCounter, noOfRequirements);
		req.setUniqueId(noOfRequirements);
		req.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), req.getUniqueId()));
		return noOfRequirements;
	}
	
	/**
	 * A null or <= 0 id returns null unless throwException is set. An id that matches no
	 * non-removed row always throws.
	 */
	public Requirement getByRequirementId(Long requirementId, boolean throwException) throws RMsisException{
		if(requirementId == null || requirementId <= 0){
			if(throwException) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
			else return null;
		}
		List reqs = getHibernateTemplate().find("select r from Requirement r left join fetch r.requirementHierarchy rh where r.remove=false and r.id=?", requirementId);
		if(!reqs.isEmpty()){
			return (Requirement)reqs.get(0);
		}else{
			throw new RMsisException(ET.REQ_NOT_FOUND_WITH_ID, requirementId);
		}
	}
	
	/**
	 * Takes the next unique id from the project counter. A planned requirement is also placed in
	 * the tree after prevRequirementId at the given level. Inserting as the first child of a
	 * requirement that is still a leaf throws a stale-view error.
	 */
	public Requirement createRequirement(Long projectId, String text, String description, Long prevRequirementId, Boolean isPlanned, Integer level) throws RMsisException{
		Long userId = security.getUserId();
		getSessionFactory().getCurrentSession();
		
		if(projectId == null || projectId <= 0) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		
		Requirement requirement;
		
		if (!Util.canCreateRequirement(projectId, isPlanned, security)) 
			throw new RMsisException(ET.CREATE_REQ_ACCESS_DENIED, null);
		requirement = new Requirement();
		
		Project project = projectManager.get(projectId);
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(project.getId());
		Long noOfRequirements = projectRequirementCounter.getCount();
		noOfRequirements = noOfRequirements + 1;
		requirementCounterManager.update(projectRequirementCounter, noOfRequirements);
		requirement.setUniqueId(noOfRequirements);
		requirement.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), requirement.getUniqueId()));
		
		requirement.setCreatedAt(new Date());
		requirement.setUpdatedAt(new Date());

		if(isPlanned) {
			Requirement prevReq = getByRequirementId(prevRequirementId, false);
			Map map = makeSpaceForInsert(projectId, prevReq, level, 1);

			Long parentId = Util.getLong(map.get("parentId"));
			if(parentId != null){
				Requirement parent = getByRequirementId(parentId, true);
				RequirementHierarchy parentRH = parent.getRequirementHierarchy();
				if(parentRH.getIsLeaf()){
					throw new RMsisException(ET.STALE_REQUIREMENT_VIEW_NEED_UPDATION, null);
				}
			}

			RequirementHierarchy rh = requirementHierarchyManager.create(parentId, Util.getInteger(map.get("order")), level);
			requirement.setRequirementHierarchy(rh);
			requirement.setRequirementHierarchyId(rh.getId());
		}

		if(description != null) {
			requirement.setDescription(description);
			requirement.setPlainDescription(Util.getHTMLToPlainText(description));
		}

		Integer eventSource = EventSource.RMT;
		requirement = updateWithDefaultsIfNull(requirement, projectId, userId, text, null, null, null, null, null, isPlanned, eventSource);
		
		// Reloaded after saving so the returned object is the persisted row.
		requirement = get(requirement.getId());

		changeGroupManager.create(userId, projectId, "REQUIREMENT", requirement.getId(), "REQUIREMENT", "REQ_TEXT", "CREATE", null, null, null, requirement.getText(), null, null, null, null, null);
		
		return requirement;
	}
	
	/**
	 * The link, vote, attachment, comment and custom field data are loaded once for all
	 * requirements. The per-requirement builder falls back to its own queries only when a map is
	 * null.
	 */
	public List<Map> getUnplannedRequirementsHashMap(Long orgId, Long projectId, Long userId, List<Requirement> reqs, Boolean isExport) throws RMsisException{
		List reqsMap = new ArrayList();
		if(reqs == null || reqs.isEmpty()) return reqsMap;
		Set userIds = new HashSet();
		
		if(reqs != null) {
			for(Requirement req : reqs) {
				Long assigneeId = req.getAssigneeId();
				Long ownerId = req.getOwnerId();
				if(assigneeId != null) {
					userIds.add(assigneeId);
				}
				if(ownerId != null) {
					userIds.add(ownerId);
				}
			}
		}
		
		TimeTracking timeTracking = configDao.getTimeTracking();
		List reqIds = Util.getDomainIdList(reqs);
		Map categoryMap = null;
		Map externalSourceMap = null;
		if (isExport) {
			categoryMap = categoryManager.getIdCategoryHashMap(projectId);
			externalSourceMap = requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
		}
		Map rcMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "CATEGORY", null, null);
		Map esMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);
		Map isMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE", userIds, null);
		
		MultiValueMap voteMap = requirementUserVoteManager.getRequirementIdVotesMap(reqIds);
		Map raMap = attachmentDao.getEntityIdAttachmentsMapByEntityIds(reqIds, "REQUIREMENT");
		Map rCommentMap = getRequirementCommentsByRequirementIds(reqIds);
		
		Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
		Map idUserMap = userManager.getIdUserHashByIds(userIds);
		
		for(Requirement req : reqs) {
			reqsMap.add(getUnplannedRequirementHashMap(orgId, req, userId, rcMap, raMap, rCommentMap, categoryMap, isExport, true, voteMap, reqFieldMap, isMap, esMap, idUserMap, externalSourceMap, timeTracking));
		}
		
		return reqsMap;
	}
	
	public Map getUnplannedRequirementHashMap(Long orgId, Requirement req, Long userId) throws RMsisException {
		return getUnplannedRequirementHashMap(orgId, req, userId, null, null, null, null, false, true, null, null, null, null, null, null, null);
	}
	
	/**
	 * A null map means that piece is queried for this requirement alone. With isExport, ids are
	 * resolved to the objects from the id maps; otherwise only ids are returned.
	 */
	private Map getUnplannedRequirementHashMap(Long orgId, Requirement req, Long userId, Map<Long, List<Long>> rcMap, Map<Long, List<Map>> raMap, 
		Map<Long,List<Comment>> rCommentMap, Map<Long, Category> categoryMap, Boolean isExport, boolean orderedComments, 
		MultiValueMap<Long, Long> voteMap, Map<Long, MultiValueMap<Long, String>> reqFieldMap, Map<Long, List<Long>> isMap, Map<Long, List<Long>> esMap, 
		Map<Long,User> idUserMap, Map<Long,RequirementSource> externalSourceMap, TimeTracking timeTracking) throws RMsisException {	

		if(timeTracking==null)
			timeTracking = configDao.getTimeTracking();	
		
		Map requirement = Util.getRequirementHashMap(req, timeTracking, idUserMap, configDao.isDisplayAssigneeFullName());
		if(isExport)
			requirement.put("fullRequirementKey", Util.getFullRequirementKey(req));
		
		List comments = null;
		if(rCommentMap!=null)
			comments = rCommentMap.get(req.getId());
		else
			comments = commentManager.getByRequirementId(req.getId());
		
		//collect commenter ids missing from the user map and add them to cIdUserMap
		Map cIdUserMap = new HashMap();
		if(idUserMap!=null)
			cIdUserMap.putAll(idUserMap);
		
		Set cUserIds = new HashSet();
		for(Comment comment : (List<Comment>)comments) {
			Long cUserId = comment.getUserId();
			Long cDeletedById = comment.getDeletedById();
			Long cEditedById = comment.getEditedById();
			
			if(cUserId!=null && !cUserIds.contains(cUserId) && !cIdUserMap.containsKey(cUserId))
				cUserIds.add(cUserId);
			
			if(cDeletedById!=null && !cUserIds.contains(cDeletedById) && !cIdUserMap.containsKey(cDeletedById))
				cUserIds.add(cDeletedById);
			
			if(cEditedById!=null && !cUserIds.contains(cEditedById) && !cIdUserMap.containsKey(cEditedById))
				cUserIds.add(cEditedById);
		}
		
		if(!cUserIds.isEmpty())
			cIdUserMap.putAll(userManager.getIdUserHashByIds(cUserIds));
		
		boolean hasEditPermission = Util.canEditRequirement(req, userId, security);
		if(orderedComments) {
			Comment latestComment = new Comment();
			requirement.put("comments", commentManager.getOrderedComments(orgId, comments, latestComment, isExport, cIdUserMap, hasEditPermission, false, configDao.isDisplayCommentFullName()));
			requirement.put("latestComment", latestComment.getText());
		} else {
			requirement.put("comments", Util.getDomainHashMap(comments));
		}
		
		if(raMap!=null)
			requirement.put("attachments", raMap.get(req.getId()));
		else
			requirement.put("attachments", Util.getDomainHashMap(attachmentDao.getByRequirementId(req.getId())));
				
		if(rcMap!=null) {
			List categoryIds = rcMap.get(req.getId());
			
			if(!isExport) {
				requirement.put("categories", categoryIds);
			} else {
				List categories = new ArrayList();
				if(categoryIds!=null && !categoryIds.isEmpty()) {
					for(Long categoryId : (List<Long>)categoryIds) {
						if(categoryMap.get(categoryId)!=null) {
							categories.add(categoryMap.get(categoryId));
						}
					}
				}
				requirement.put("categories", Util.getDomainHashMap(categories));
			}
		} else {
			requirement.put("categories", Util.getDomainIdList(categoryManager.getByRequirementId(req.getId())));
		}
		
		if(isMap!=null) {
			List internalSourceIds = isMap.get(req.getId());
			if(!isExport) {
				requirement.put("internalSourceIds", internalSourceIds);
			} else {
				List internalSources = new ArrayList();
				if(internalSourceIds!=null && !internalSourceIds.isEmpty()) {
					for(Long internalSourceId : (List<Long>)internalSourceIds) {
						if(idUserMap.get(internalSourceId)!=null) {
							internalSources.add(idUserMap.get(internalSourceId));
						}
					}
				}
				requirement.put("internalSources", Util.getDomainHashMap(internalSources));
			}
		} else {
			requirement.put("internalSourceIds", entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE"));
		}
		
		// internalSourceList is always read here per requirement, whether or not isMap was given.
		List internalSrcIds = entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
		if(internalSrcIds!=null && !internalSrcIds.isEmpty()) {
			String internalSourceList = "";
			if(!internalSrcIds.isEmpty()) {
				List users = userManager.getByIds(internalSrcIds);
				for(User user : (List<User>)users) {
					if(internalSourceList.isEmpty()) {
						internalSourceList = internalSourceList.concat(user.getUsername());
					} else {
						internalSourceList = internalSourceList.concat(", ".concat(user.getUsername()));
					}
				}
			}
			requirement.put("internalSourceList", internalSourceList);
		}else {
			requirement.put("internalSourceList","");
		}
		
		
		if(esMap!=null) {
			List externalSourceIds = esMap.get(req.getId());
			
			if(!isExport) {
				requirement.put("externalSourceIds", externalSourceIds);
			} else {
				List externalSources = new ArrayList();
				if(externalSourceIds!=null && !externalSourceIds.isEmpty()) {
					for(Long externalSourceId : (List<Long>)externalSourceIds) {
						if(externalSourceMap.get(externalSourceId)!=null) {
							externalSources.add(externalSourceMap.get(externalSourceId));
						}
					}
				}
				requirement.put("externalSources", Util.getDomainHashMap(externalSources));
			}
		} else {
			requirement.put("externalSourceIds", entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "REQUIREMENTSOURCE"));
		}
		
		User owner = null;
		if(idUserMap!=null) {
			owner = idUserMap.get(req.getOwnerId());
		} else {
			Long ownerId = req.getOwnerId();
			if(ownerId!=null) {
				owner = userManager.get(ownerId);
			}
		}
		if(owner!=null)
			requirement.put("owner", owner.getUsername());
		else
			requirement.put("owner", null);
		
		requirement.put("edit", hasEditPermission);
		requirement.put("delete", Util.canDeleteRequirement(req, userId, security));
		
		// Setting user vote details
		Long noOfVotes = 0L;
		boolean hasVoted = false;
		if (voteMap != null) {
			List userIds = voteMap.get(req.getId());
			if (userIds != null) {
				noOfVotes = Util.getLong("" + userIds.size());
				hasVoted = userIds.contains(userId);
			}
		}
		else {
			noOfVotes = requirementUserVoteManager.getNoOfVotesByRequirementId(req.getId());
			hasVoted = requirementUserVoteManager.hasVoted(req.getId(), userId);
		}

		requirement.put("noOfVotes", noOfVotes);
		requirement.put("hasVoted", hasVoted);
	
		MultiValueMap customFieldMap = null;
		if(reqFieldMap!=null)
			customFieldMap = reqFieldMap.get(req.getId());
		else
			customFieldMap = requirementFieldManager.getMapByEntityId(req.getId());
		
		if(customFieldMap!=null) {
			requirement.put("customFieldMap", customFieldMap.getMap());
		}
		
		return requirement;
	}
	
	private Map getPlannedExtraHashMap(Map requirement, Requirement req, Map<Long,List<Long>> rbMap, Map<Long,Baseline> baselineMap, 
		MultiValueMap<Long, Long> rdMap, MultiValueMap<Long, Long> drMap, Map<Long,Requirement> dependencyIdReqMap, Map<Long,Long> releaseMap, Map<Long, MultiValueMap<Long, String>> transitionMap, boolean isExport) throws RMsisException {	
		
		RequirementHierarchy rh = req.getRequirementHierarchy();  
		requirement.put("level",rh.getLevel());
		
		if(releaseMap!=null) {
			requirement.put("projectReleaseId", releaseMap.get(req.getId()));
		} else {
			Long releaseId = entityLinkManager.getLinkedEntityIdByEntityId(req.getId(), "REQUIREMENT", "RELEASE");
			requirement.put("projectReleaseId", releaseId);
		}
		
		requirement.put("externalId",req.getExternalId());
		requirement.put("isParent", !rh.getIsLeaf());
		requirement.put("parentRequirementId", rh.getParentId());
		requirement.put("order", rh.getOrder());
		
		
		if(rbMap!=null) {
			List baselineIds = rbMap.get(req.getId());
			if(!isExport) {
				requirement.put("baselines", baselineIds);
			} else {
				List baselines = new ArrayList();
				if(baselineIds!=null && !baselineIds.isEmpty()) {
					for(Long baselineId : (List<Long>)baselineIds) {
						if(baselineMap.get(baselineId)!=null) {
							baselines.add(baselineMap.get(baselineId));
						}
					}
				}
				requirement.put("baselines", Util.getDomainHashMap(baselines));
			}
		} else {
			requirement.put("baselines", entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "BASELINE"));
		}
		
		if(rdMap!=null) {
			List dependencyIds = rdMap.get(req.getId());
			if(dependencyIds!=null) {
				List dependencies = new ArrayList();
				for(Long dependencyId : (List<Long>) dependencyIds) {
					// Ids missing from dependencyIdReqMap become null entries in the list.
					dependencies.add(dependencyIdReqMap.get(dependencyId));
				}
				requirement.put("dependsOn", Util.getRequirementsLinkHashMap(dependencies));
			}
			
			if(drMap!=null) {
				List dependentIds = drMap.get(req.getId());
				if(dependentIds!=null) {
					List dependents = new ArrayList();
					for(Long dependentId : (List<Long>) dependentIds) {
						dependents.add(dependencyIdReqMap.get(dependentId));
					}
					requirement.put("dependents", Util.getRequirementsLinkHashMap(dependents));
				}
			}
		} else {
			List dependencies = getDependencies(req.getId());
			requirement.put("dependsOn", Util.getRequirementsLinkHashMap(dependencies));
			
			List dependents = getDependents(req.getId());
			requirement.put("dependents", Util.getRequirementsLinkHashMap(dependents));
		}
		
		requirement.put("baselineStatus",req.getBaselineStatus());
		
		MultiValueMap statusTransitionMap = null;
		if(transitionMap!=null) {
			statusTransitionMap = transitionMap.get(req.getRequirementStatusId());
		} else {
			Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
			statusTransitionMap = workflowTransitionDao.getWorkflowTransitionPermissionMap(wfId, req.getRequirementStatusId(), true);
		}
		requirement.put("activeStatusStates", Util.getActiveStatusStates(req, statusTransitionMap, security));
		
		return requirement;
	}
	
	/**
	 * Exports need orgId. All per-requirement data is loaded in bulk before building each map.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Map> getRequirementsHashMap(Long orgId, Long projectId, Long userId, List<Requirement> reqs, boolean isExport, boolean orderedComments) throws RMsisException {
		if(isExport && orgId==null)
			throw new RMsisException(ET.INVALID_ARGS, null);
		
		List reqsMap = new ArrayList();
		
		Map dependencyIdReqMap = new HashMap();
		Map<Long,Category> categoryMap = null;
		Map<Long,Baseline> baselineMap = null;
		Map<Long,RequirementSource> externalSourceMap = null;
		TimeTracking timeTracking = configDao.getTimeTracking();
		
		Set userIds = new HashSet();
		if(reqs != null) {
			for(Requirement requirement : reqs) {
				Long assigneeId = requirement.getAssigneeId();
				Long ownerId = requirement.getOwnerId();
				if(assigneeId!=null)
					userIds.add(assigneeId);
				if(ownerId!=null)
					userIds.add(ownerId);
			}
		}
		
		if(reqs!=null) {
			List reqIds = Util.getDomainIdList(reqs);
			Map rcMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "CATEGORY", null, null);
			Map rbMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "BASELINE", null, null);
			Map esMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);
			Map isMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE", userIds, null);
			MultiValueMap voteMap = requirementUserVoteManager.getRequirementIdVotesMap(reqIds);
			
			Map raMap = attachmentDao.getEntityIdAttachmentsMapByEntityIds(reqIds, "REQUIREMENT");
			Map rCommentMap = getRequirementCommentsByRequirementIds(reqIds);
			
			Set allDependencyIds = new HashSet();
			// Both dependency maps add to allDependencyIds, so a single get() loads every
			// requirement on either side.
			MultiValueMap rdMap = getRequirementDependenciesMapByRequirementIds(reqIds, allDependencyIds);		
			MultiValueMap drMap = getRequirementDependentsMapByRequirementIds(reqIds, allDependencyIds);
			
			Map releaseMap = entityLinkManager.getEntityLinkedEntityIdMapByEntityIds(reqIds, "REQUIREMENT", "RELEASE");
			Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
			Map transitionMap = workflowTransitionDao.getWorkflowTransitionPermissionMap(wfId, true);
			
			if(!allDependencyIds.isEmpty()) {
				List dependencyReqs = get(allDependencyIds);
				for(Requirement dependency : (List<Requirement>)dependencyReqs)
					dependencyIdReqMap.put(dependency.getId(), dependency);
			}
			
			if(isExport) {
				categoryMap = categoryManager.getIdCategoryHashMap(projectId);
				baselineMap = baselineManager.getIdBaselineHashMap(projectId);
				externalSourceMap = requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
			}
			
			//map of assignee and owner ids to users
			Map idUserMap = userManager.getIdUserHashByIds(userIds);			
			Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
			
			for(Requirement req : reqs) {
				reqsMap.add(getRequirementHashMap(orgId, req, userId, rcMap, rbMap, rdMap, drMap, dependencyIdReqMap,
								raMap, rCommentMap, releaseMap, categoryMap, baselineMap, transitionMap, reqFieldMap, isExport, orderedComments, voteMap, isMap, esMap, idUserMap, externalSourceMap, timeTracking));
			}
			
			return reqsMap;
		}
		
		return reqsMap;
	}
	
	@Override
	public Map getRequirementHashMap(Long orgId, Requirement req, Long userId) throws RMsisException {
		return getRequirementHashMap(orgId, req, userId, null, null, null, null, null, null, null, null, null, null, null, null, false, true, null, null, null, null, null, null);
	}
	
	private Map getRequirementHashMap(Long orgId, Requirement req, Long userId , Map rcMap, Map<Long,List<Long>> rbMap, MultiValueMap<Long, Long> rdMap, 
		MultiValueMap<Long, Long> drMap, Map<Long,Requirement> dependencyIdReqMap, Map<Long,List<Map>> raMap, Map<Long,List<Comment>> rCommentMap, Map<Long,Long> releaseMap,
		Map<Long,Category> categoryMap, Map<Long,Baseline> baselineMap, Map<Long, MultiValueMap<Long, String>> transitionMap, Map<Long, MultiValueMap<Long, String>> reqFieldMap, boolean isExport, 
		boolean orderedComments, MultiValueMap<Long, Long> voteMap, Map<Long, List<Long>> isMap, Map<Long, List<Long>> esMap, Map<Long,User> internalSourceMap, Map<Long,RequirementSource> externalSourceMap, TimeTracking timeTracking) throws RMsisException {	
		Map reqMap =  getUnplannedRequirementHashMap(orgId, req, userId, rcMap, raMap, rCommentMap, categoryMap, isExport, orderedComments, voteMap, 
			reqFieldMap, isMap, esMap, internalSourceMap, externalSourceMap, timeTracking);
		if(req.getIsPlanned()!=null && req.getIsPlanned()) {
			getPlannedExtraHashMap(reqMap, req, rbMap, baselineMap, rdMap, drMap, dependencyIdReqMap, releaseMap, transitionMap, isExport);
		}
		return reqMap;
	}
	
	/**
	 * If the sizes differ, the found ids are removed from the caller's reqIds and the rest
	 * reported as missing. Duplicates leave nothing to report: [5, 5] against one found row throws
	 * ET.ERROR.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean validateHasAllRequirements(List<Long> reqIds, List<Requirement> reqs) throws RMsisException {
		if(reqIds.size()==reqs.size()) {
			return true;
		} else {
			List newReqIds = new ArrayList();
			for(Requirement req : reqs) {
				newReqIds.add(req.getId());
			}
			reqIds.removeAll(newReqIds);
			
			if(!reqIds.isEmpty())
				throw new RMsisException(ET.REQS_NOT_FOUND, reqIds);
			else
				throw new RMsisException(ET.ERROR, null);
		}
	}
	
	private boolean validatePasteRequirements(List<Long> reqIds, List<Requirement> reqs, Long previousRequirementId, Requirement prevReq, List<RMsisException> exs) throws RMsisException {
		if(validateHasAllRequirements(reqIds, reqs)){
			if(previousRequirementId!=null && previousRequirementId>0 && prevReq==null) {
				throw new RMsisException(ET.PREV_REQ_NOT_FOUND_WITH_ID, previousRequirementId);
			} else if(prevReq!=null && !prevReq.getIsPlanned()) {
				throw new RMsisException(ET.PREV_REQ_MUST_BE_PLANNED, null);
			}
		}
		
		return exs.isEmpty();
	}

	/**
	 * Moves existing requirements, usually unplanned ones, into the plan after prevReqId at the
	 * given level. They fill consecutive slots in reqIds order and get the default planned status.
	 */
	@Override
	public Map pasteRequirements(Long projectId, List<Long> reqIds, Long prevReqId, Integer level) throws RMsisException {
		Long userId = security.getUserId();

		Map result = new HashMap();
		Requirement prevReq = this.getByRequirementId(prevReqId, false);

		List<Requirement> reqs = get(reqIds);
		List orderedReqs = new ArrayList();
		int count = reqs.size();
		Map idReqMap = new HashMap();

		List<RMsisException> exs = new ArrayList();

		if (validatePasteRequirements(reqIds, reqs, prevReqId, prevReq, exs)) {
			for(Requirement requirement : reqs) {
				idReqMap.put(requirement.getId(), requirement);
			}

			// One slot is made for each pasted requirement.
			Map map = makeSpaceForInsert(projectId, prevReq, level, count);
			Integer order = Util.getInteger(map.get("order"));
			Long parentId = Util.getLong(map.get("parentId"));

			List<RequirementHierarchy> rhs = new ArrayList();
			Double effort = 0d;
			for (int i = 0; i < count; i++) {
				RequirementHierarchy rh = requirementHierarchyManager.fill(parentId, order, level, true);
				Requirement req = (Requirement) idReqMap.get(reqIds.get(i));
				req.setRequirementHierarchy(rh);
				// Each pasted requirement must have a non-null effort, because it is unboxed here.
				effort += req.getEffort();
				rh.setLevel(level);
				order++;
				rhs.add(rh);
			}

			saveOrUpdateAllAtOnce(rhs);

			Long openStatusId = requirementStatusDao.getDefaultRequirementStatusId(true);

			for(Requirement r : reqs) {
				r.setRequirementHierarchyId(r.getRequirementHierarchy().getId());
				r.setIsPlanned(Boolean.TRUE);
				r.setRequirementStatusId(openStatusId);
			}

			saveOrUpdateAll(reqs);

			String newString = null;
			String newValue = null;
			Integer newVersion = null;
			Long newDBValue = null;
			String fieldName = null;
			if (parentId != null) {
				Requirement parentReq = get(parentId);
				fieldName = "PARENT_REQUIREMENT";
				newValue = parentReq.getRequirementKey();
				newString = parentReq.getText();
				newDBValue = parentReq.getId();
				newVersion = parentReq.getSequentialVersion();
				if (effort > 0) {
					result.put("updateEffort", updateParentsEffort());
				}
			}else{
				fieldName = "PREV_REQUIREMENT";
				if (prevReq != null) {
					newValue = prevReq.getRequirementKey();
					newString = prevReq.getText();
					newDBValue = prevReq.getId();
					newVersion = prevReq.getSequentialVersion();
				}
			}

			for (int i = 0; i < count; i++) {
				orderedReqs.add((Requirement) idReqMap.get(reqIds.get(i)));
				Requirement r = reqs.get(i);
				changeGroupManager.create(userId, projectId, "REQUIREMENT", r.getId(), "REQUIREMENT", fieldName,
						"PASTE", null, newValue, null, newString, null, newDBValue, null, Util.getString(newVersion), null);
			}

			result.put("updateRequirements", getRequirementsHashMap(null, projectId, userId, orderedReqs, false, true));
			return result;
		}

		throw new RMsisException(ET.MULTI_EXCEPTION, exs);
	}

	public boolean validateCreateVersions(List<Requirement> requirements, List<RMsisException> exs) {
		List notLeaf = new ArrayList();
		List notLocked = new ArrayList();

		for (Requirement requirement : requirements) {
			RequirementHierarchy rh = requirement.getRequirementHierarchy();
			if (!rh.getIsLeaf()) {
				notLeaf.add(requirement);
			}
			if (!requirement.getIsLocked()) {
				notLocked.add(requirement);
			}
		}

		if (!notLeaf.isEmpty()) {
			exs.add(new RMsisException(ET.CREATE_VERSION_ONLY_AT_LEAF, notLeaf));
		}
		if (!notLocked.isEmpty()) {
			exs.add(new RMsisException(ET.CREATE_VERSION_NOT_LOCKED, notLocked));
		}

		return exs.isEmpty() ? true : false;
	}

	/**
	 * Creates a new version ("version") or an independent copy ("copy") of each leaf, committed
	 * requirement. It can then copy comments, links, dependencies and custom values to the new
	 * rows, and can remove some link types from the originals.
	 */
	@Override
	public void createVersions(Long projectId, List<Long> reqIds, String operation, Boolean confirmForLeaf, Map result,
			Boolean copyDependency, Boolean copyDependents, Boolean copyTestCases, Boolean copyArtifacts,
			Boolean copySources, Boolean copyComments, Boolean removeLinks) throws RMsisException {
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if (isValid) {
			List<Requirement> reqs = getByRequirementIds(reqIds, false, true);

			if (!reqs.isEmpty()) {
				List<RMsisException> exs = new ArrayList();

				if (validateCreateVersions(reqs, exs)) {
					Map oldNewIdMap = new HashMap();
					Map effortMap = new HashMap();
					List newReqs = new ArrayList();

					// The project row is read with an UPGRADE lock held to the end of the
					// transaction. Concurrent version creation in the same project waits here.
					Project project = getSessionFactory().getCurrentSession().get(Project.class,
							projectId, LockMode.UPGRADE);

					for (Requirement req : reqs) {
						Requirement newReq = createVersion(project, req, operation);
						oldNewIdMap.put(req.getId(), newReq.getId());
						newReqs.add(newReq);
					}

					if(operation.equals("copy")){
						projectManager.save(project, EventSource.RMT);
					}

					List linkedEntityTypes = new ArrayList();
					linkedEntityTypes.add("CATEGORY");
					linkedEntityTypes.add("ATTACHMENT");

					if (Boolean.TRUE.equals(copyArtifacts)) {
						linkedEntityTypes.add("ARTIFACT");
					}
					if (Boolean.TRUE.equals(copyTestCases)) {
						linkedEntityTypes.add("TESTCASE");
					}
					if (Boolean.TRUE.equals(copySources)) {
						linkedEntityTypes.add("REQUIREMENT_USER_SOURCE");
						linkedEntityTypes.add("REQUIREMENTSOURCE");
					}

					if (Boolean.TRUE.equals(copyComments)) {
						commentManager.copyComments(projectId, "REQUIREMENT", oldNewIdMap);
					}

					entityLinkManager.copyEntityLinks(reqIds, "REQUIREMENT", linkedEntityTypes, oldNewIdMap);

					if (Boolean.TRUE.equals(removeLinks)) {
						List linkedTypes = new ArrayList();
						linkedTypes.add("ARTIFACT");
						linkedTypes.add("TESTCASE");
						linkedTypes.add("REQUIREMENT_USER_SOURCE");
						linkedTypes.add("REQUIREMENTSOURCE");
						entityLinkManager.removeByEntityIdsAndLinkedTypes(reqIds, "REQUIREMENT", linkedTypes);
					}

					requirementDependencyManager.copyRequirementDependencies(reqIds, oldNewIdMap, copyDependency, copyDependents, removeLinks);

					requirementFieldManager.copyCustomAttributes(reqIds, oldNewIdMap);

					result.put("updateEffort", effortMap);
					result.put("oldNewIdMap", oldNewIdMap);

					List<Map> reqMapList = getRequirementsHashMap(null, projectId, security.getUserId(), newReqs, false, true);
					Map idReqMap = new HashMap();
					for (Map reqMap : reqMapList) {
						idReqMap.put((Long) reqMap.get("id"), reqMap);
					}

					Map versionMap = new HashMap();
					for (Map.Entry pairs : (Set<Map.Entry>) oldNewIdMap.entrySet()) {
						Long key = (Long) pairs.getKey();
						Long value = (Long) pairs.getValue();
						if (key != null && value != null) {
							versionMap.put(key, idReqMap.get(value));
						}
					}

					result.put("versionMap", versionMap);
					return;
				} else {
					throw new RMsisException(ET.MULTI_EXCEPTION, exs);
				}
			}
		}
	}

	/**
	 * A copy gets a fresh unique id and stays latest. A new version makes the previous latest row
	 * lose isLatest. Either way the new row starts in the default planned status.
	 */
	public Requirement createVersion(Project project, Requirement req, String operation) throws RMsisException {
		RequirementHierarchy rh = req.getRequirementHierarchy();
		Long projectId = project.getId();

		Requirement newReq = req.clone();

		Util.setNextRequirementVersion(req, newReq, operation, this);

		if(operation.equals("copy")){
			this.setNextUniqueId(project, newReq);
		}else if(operation.equals("version")){
			if (req.getIsLatest()) {
				req.setIsLatest(false);
				this.save(req);
			} else {
				Requirement latest = this.getRequirementByUniqueId(req.getUniqueId(), projectId);
				latest.setIsLatest(false);
				this.save(latest);
			}
		}

		newReq.setRequirementStatusId(requirementStatusDao.getDefaultRequirementStatusId(true));
		newReq = save(newReq);

		newReq.setRequirementHierarchy(rh);
		return newReq;
	}

	/**
	 * Locks each selected leaf that is not yet locked and records one LOCK_REQUIREMENT change per
	 * requirement; those already locked are skipped.
	 */
	@Override
	public void commitVersions(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException {
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if (isValid) {
			List<Requirement> reqs = get(reqIds);

			List<Requirement> lockedReqs = new ArrayList();
			Long userId = security.getUserId();

			for (Requirement req : reqs) {
				if (!req.getIsLocked()) {
					lockedReqs.add(req);
					req.setIsLocked(true);
				}
			}

			if (!lockedReqs.isEmpty()) {
				saveOrUpdateAll(lockedReqs);

				Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
				List<ChangeGroup> cgs = new ArrayList();
				List cis = new ArrayList();
				for (Requirement req : lockedReqs) {
					cgs.add(EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
				}
				saveOrUpdateAll(cgs);

				int count = lockedReqs.size();
				for (int i = 0; i < count; i++) {
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "LOCK_REQUIREMENT", null, null, null,
							null, null, null, null, null, cgs.get(i).getId()));
				}

				changeItemDao.saveOrUpdateAll(cis);
			}

			result.put("commitRequirements", Util.getDomainIdList(lockedReqs));
			return;
		}
	}

        /**
         * If any selected requirement has baseline status 1, the call fails listing their keys and
         * nothing is saved. Otherwise every locked requirement is unlocked and logged.
         */
        @Override
	public void uncommitVersions(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException {
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if (isValid) {
			List<Requirement> requirements = get(reqIds);
			List<Requirement> unlockedRequirements = new ArrayList();
                        List<Requirement> baselinedRequirement = new ArrayList();
			Long userId = security.getUserId();

			for (Requirement requirement : requirements) {
                            if(1 == requirement.getBaselineStatus().intValue()){
                              baselinedRequirement.add(requirement);
                              continue;
                            }
                            
				if (requirement.getIsLocked()) {
					unlockedRequirements.add(requirement);
                                        requirement.setIsLocked(false);
				}
			}

                        if(!baselinedRequirement.isEmpty()){
                          Iterator<Requirement> iterator = baselinedRequirement.iterator();
                          StringBuffer keys = new StringBuffer();
                          if(iterator.hasNext()){
                            keys.append(Util.getFullRequirementKey(iterator.next()));
                            while (iterator.hasNext()) {
                              keys.append(", ").append(Util.getFullRequirementKey(iterator.next()));
                            }
                          }
                          
                          throw new RMsisException("Requirement(s) " + keys + " are baselined and cannot be uncommitted");
                        }
                        
			if (!unlockedRequirements.isEmpty()) {
				saveOrUpdateAll(unlockedRequirements);

				Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
				List<ChangeGroup> cgs = new ArrayList();
				List cis = new ArrayList();
				for (Requirement requirement : unlockedRequirements) {
					cgs.add(EntityFiller.fillChangeGroup(userId, requirement.getProjectId(), reqEntityTypeId, requirement.getId()));
				}
				saveOrUpdateAll(cgs);

				int count = unlockedRequirements.size();
				for (int i = 0; i < count; i++) {
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "UNLOCK_REQUIREMENT", null, null, null,
							null, null, null, null, null, cgs.get(i).getId()));
				}

				changeItemDao.saveOrUpdateAll(cis);
			}

			result.put("uncommitRequirements", Util.getDomainIdList(unlockedRequirements));
			return;
		}
	}

	/**
	 * Finds the requirement by its key or number within the project, using the latest version. It
	 * then takes it out of its old slot (if planned) and inserts it after prevRequirementId at the
	 * given level. An unplanned requirement becomes planned with the default planned status.
	 */
	@Override
	public Requirement moveRequirement(Long orgId, Project project, Long userId, String uniqueIdStr, Long prevRequirementId,
			Long nextRequirementId, Integer level, Map result) throws Exception {
		Requirement req = null;
		if (project != null) {
			Long projectId = project.getId();
			Long uniqueId = Util.getUniqueIdByUniqueIdString(project.getProjectKey(), uniqueIdStr);
			if(uniqueId != null && uniqueId > 0){
				req = getRequirementByUniqueId(uniqueId, project.getId());
			}

			if (req != null) {
				Boolean isPlanned = req.getIsPlanned();
				RequirementHierarchy rh = null;
				Requirement prevReq = this.getByRequirementId(prevRequirementId, false);
				Requirement nextReq = this.getByRequirementId(nextRequirementId, false);
				Long oldParentId = null;
				Long newParentId = null;
				Long oldDBValue = null;
				Long newDBValue = null;
				Requirement oldParent = null;
				Requirement newParent = null;
				String oldString = null;
				String newString = null;
				String oldValue = null;
				String newValue = null;
				String fieldName = null;
				Integer oldVersion = null;
				Integer newVersion = null;
				List oldParents = null;
				boolean updateOldParentsEffort = true;

				if (isPlanned) {
					rh = req.getRequirementHierarchy();
					// A requirement cannot be moved below itself. prevReq being a descendant would
					// put it inside its own subtree.
					if (prevReq != null && isAncestorOf(req, prevReq)) {
						throw new RMsisException(ET.REQ_CANNOT_MOVED_INTO_CHILD, null);
					} else if ((prevReq != null && req.getId().equals(prevReq.getId()))
							|| (nextReq != null && req.getId().equals(nextReq.getId()))) {
						throw new RMsisException(ET.REQ_ALREADY_THERE, null);
					} else {
						oldParents = getParents(req.getId());
						oldParentId = rh.getParentId();
						Integer oldOrder = rh.getOrder();

						// Closes the gap left at the old position by moving later siblings up one.
						boolean hasShifted = shiftOrder(projectId, oldParentId, oldOrder + 1, -1);
						// Order 1 with nothing shifted means this was the old parent's only child,
						// so the parent becomes a leaf. Its effort then needs no update.
						if (oldParentId != null && oldOrder == 1 && !hasShifted) {
							oldParent = getByRequirementId(oldParentId, false);
							RequirementHierarchy oldParentRH = oldParent.getRequirementHierarchy();
							oldParentRH.setIsLeaf(true);
							this.getHibernateTemplate().save(oldParentRH);
							result.put("removeParent", oldParentId);
							updateOldParentsEffort = false;
						}
					}
				}

				Map map = makeSpaceForInsert(projectId, prevReq, level, 1);
				Integer order = Util.getInteger(map.get("order"));
				Long parentId = Util.getLong(map.get("parentId"));
				List childIds = new ArrayList();

				Integer levelDiff = 0;

				if (!isPlanned) {
					levelDiff = level;
					rh = requirementHierarchyManager.create(parentId, order, level);
					req.setRequirementHierarchyId(rh.getId());
					req.setRequirementHierarchy(rh);
					req.setIsPlanned(true);
					req.setRequirementStatusId(requirementStatusDao.getDefaultRequirementStatusId(true));
					this.save(req);
				} else {
					rh.setOrder(order);
					rh.setParentId(parentId);
					// A level change moves the whole subtree by the same amount. Example: level 1
					// to 3 gives levelDiff 2, so a child at level 2 goes to 4.
					if (!level.equals(rh.getLevel())) {
						levelDiff = level - rh.getLevel();

						List<Requirement> children = getChildren(req.getId());
						List<RequirementHierarchy> childrenRHs = new ArrayList();
						List childrenRHIds = new ArrayList();

						for (Requirement child : children) {
							RequirementHierarchy childRH = child.getRequirementHierarchy();
							// Versions of one requirement can share one hierarchy row, so each
							// row's level is changed only once. Every child id is still reported
							// in movedRequirements.
							if (!childrenRHIds.contains(childRH.getId())) {
								childRH.setLevel(childRH.getLevel() + levelDiff);
								childrenRHs.add(childRH);
								childrenRHIds.add(childRH.getId());
							}
							childIds.add(child.getId());
						}
						this.saveOrUpdateAll(childrenRHs);
					} else {
						childIds.addAll(getChildrenIds(req.getId()));
					}

					rh.setLevel(level);
				}

				this.getHibernateTemplate().save(rh);

				childIds.add(req.getId());

				result.put("movedRequirements", childIds);
				result.put("levelDiff", levelDiff);
				List parents = new ArrayList();

				if (level > 0) {
					List newParents = getParents(req.getId());
					if (!newParents.isEmpty()) {
						newParent = (Requirement) newParents.get(0);
						newParentId = newParent.getId();
					}

					List newParentIds = Util.getDomainIdList(newParents);

					if (oldParents != null && updateOldParentsEffort) {
						for (Requirement previousParent : (List<Requirement>) oldParents) {
							if (!newParentIds.contains(previousParent.getId())) {
								parents.add(previousParent);
							}
						}
					}

					parents.addAll(newParents);
				} else if (oldParents != null && updateOldParentsEffort) {
					parents.addAll(oldParents);
				}

				result.put("updateEffort", updateEffort());

				if (oldParentId == null && newParentId == null) {
					fieldName = "PREV_REQUIREMENT";
					if (prevReq != null) {
						newValue = prevReq.getRequirementKey();
						newString = prevReq.getText();
						newDBValue = prevReq.getId();
						newVersion = prevReq.getSequentialVersion();
					}
				} else {
					fieldName = "PARENT_REQUIREMENT";
					if (oldParent != null) {
						oldValue = oldParent.getRequirementKey();
						oldString = oldParent.getText();
						oldDBValue = oldParent.getId();
						oldVersion = oldParent.getSequentialVersion();
					}
					if (newParent != null) {
						newValue = newParent.getRequirementKey();
						newString = newParent.getText();
						newDBValue = newParent.getId();
						newVersion = newParent.getSequentialVersion();
					}
				}

				changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId(), "REQUIREMENT", fieldName,
						"MOVE", oldValue, newValue, oldString, newString, oldDBValue, newDBValue, Util.getString(oldVersion),
						Util.getString(newVersion), null);

				result.put("isPlanned", isPlanned);
				result.put("movedRequirement", getRequirementHashMap(orgId, req, security.getUserId()));


				List reqIds = new ArrayList();
				reqIds.add(req.getId());

				// After a move, dependencies between the moved subtree and its new ancestors are
				// dropped; see onParentChangeUpdateDependency.
				onParentChangeUpdateDependency(reqIds, result);

				return req;
			}else{
				Boolean invalidReq = true;

				if(invalidReq){
					String invalidReqMsg = "Invalid Requirement Id .. "+ uniqueIdStr +" !!\n" +
							"Please enter the existing requirement id (Either unplanned or planned) to move here.";

					Long randomUniqueId = getRandomUniqueId(projectId);

					if(randomUniqueId != null){
						invalidReqMsg += "\ne.g. If you want to move Requirement \"" +
								Util.getRequirementKey(project.getProjectKey(), randomUniqueId) +
								"\" here then enter either " + randomUniqueId +" or " +
								Util.getRequirementKey(project.getProjectKey(), randomUniqueId) + " here.";
					}

					invalidReqMsg += "\n\nNote: If you want to create new requirement then enter the requirement text in the requirement column in this row.";

					throw new RMsisException(invalidReqMsg);
				}

			}
		}

		return req;
	}

    // Drops dependencies between the requirements (with their children) and their parents
    // or the parents' dependencies, then reports the affected dependency maps.
    private void onParentChangeUpdateDependency(List<Long> requirementIds, Map result) throws RMsisException {
        // No dependency may remain, in either direction, between the moved subtree and its
        // ancestors, or between the subtree and the ancestors' dependencies with their subtrees.
        Collection selfChildren = getChildrenIds(requirementIds);
        selfChildren.addAll(requirementIds);

        Collection parents = getParentIds(requirementIds);

        List rds1 = requirementDependencyManager.getByRequirementIdsAndDependencyIds(selfChildren, parents);
        requirementDependencyManager.deleteAll(rds1);

        List rds2 = requirementDependencyManager.getByRequirementIdsAndDependencyIds(parents, selfChildren);
        requirementDependencyManager.deleteAll(rds2);

        List parentsDependencies = requirementDependencyManager.getDependencyIdsByRequirementIds(parents);

        Collection parentsDependenciesChildren = getChildrenIds(parentsDependencies);
        parentsDependenciesChildren.addAll(parentsDependencies);

        List rds3 = requirementDependencyManager.getByRequirementIdsAndDependencyIds(selfChildren, parentsDependenciesChildren);
        requirementDependencyManager.deleteAll(rds3);

        rds1.addAll(rds2);
        rds1.addAll(rds3);
        Set reqIds = new HashSet();
        Set dependencyIds = new HashSet();

        for(RequirementDependency aRds1 : (List<RequirementDependency>) rds1) {
            reqIds.add(aRds1.getRequirementId());
            dependencyIds.add(aRds1.getDependencyId());
        }

        setDependenciesMap(reqIds, dependencyIds, result);
    }

    /**
     * Every given id appears in the result, mapped to an empty list when it has no remaining
     * links.
     */
    private void setDependenciesMap(Collection<Long> reqIds, Collection<Long> dependencyIds, Map result) {
        Map updatedDependencyReqs = new HashMap();
        Map updatedDependentReqs = new HashMap();

        Set allDependencyIds = new HashSet();
        List reqs = new ArrayList();
        Map rdMap = getRequirementDependenciesMapByRequirementIds(reqIds, allDependencyIds).getMap();
        Map drMap = getRequirementDependentsMapByRequirementIds(dependencyIds, allDependencyIds).getMap();

        if(!allDependencyIds.isEmpty()) {
             reqs = get(allDependencyIds);
        }

        Map idReqMap = new HashMap();

        for(Requirement req: (List<Requirement>) reqs) {
            idReqMap.put(req.getId(), req);
        }

        Long reqId;
        for(Iterator it = reqIds.iterator(); it.hasNext();) {
            reqId = (Long) it.next();
            List dIds = (List) rdMap.get(reqId);
            List dependencies = new ArrayList();

            if(dIds != null) {
                for(Long dId: (List<Long>) dIds) {
                    dependencies.add(idReqMap.get(dId));
                }
            }

            updatedDependencyReqs.put(reqId, Util.getRequirementsLinkHashMap(dependencies));
        }

        for(Iterator it = dependencyIds.iterator(); it.hasNext();) {
            reqId = (Long) it.next();
            List dependentIds = (List) drMap.get(reqId);
            List dependents = new ArrayList();

            if(dependentIds != null) {
                for(Long dependentId: (List<Long>) dependentIds) {
                    dependents.add(idReqMap.get(dependentId));
                }
            }

            updatedDependentReqs.put(reqId, Util.getRequirementsLinkHashMap(dependents));
        }

        result.put("updatedDependencies", updatedDependencyReqs);
        result.put("updatedDependents", updatedDependentReqs);
    }

    /**
     * Null arguments leave their field unchanged. An assignee is applied only when no status is
     * passed, and the change moves the requirement to the Assigned status if the workflow allows.
     */
    @Override
    public Requirement updateRequirementAttributeIfNotNull(Long reqId, String text, String description, Long technicalRiskId, 
                    Long priorityId, Long criticalityId, Long feasibilityId, Long requirementStatusId, Long projectReleaseId, boolean forceSameRelease, 
                    Long assigneeId, Map result) throws RMsisException {
        boolean hasReqSpecModified = false;

        Requirement req = get(reqId);
        Long userId = security.getUserId();
        Long oldValue = null;
        Long newValue = null;

        String fieldName = null;
        String oldString = null;
        String newString = null;
        String operation = "CHANGE";

        if(Boolean.TRUE.equals(req.getRemove())) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
        }

        if(Util.canEditRequirement(req, userId, security)) {
            if(text != null) {
                if(text.trim().equals("")) {
                    throw new RMsisException(ET.ENTITY_REQUIRED, "Requirement text");
                }

                if(!text.equals(req.getText())) {
                    fieldName = "REQ_TEXT";
                    oldString = req.getText();
                    newString = text;

                    hasReqSpecModified = true;
                }

                req.setHtmlText(text);

                if(configDao.isRequirementSummaryRte()) {
                    req.setPlainText(Util.getHTMLToPlainText(text));
                } else {
                    req.setPlainText(text);
                }
            }
            if(description != null) {
                if(!description.equals(req.getDescription())) {
                    fieldName = "REQ_DESCRIPTION";
                    oldString = req.getDescription();
                    newString = description;

                    hasReqSpecModified = true;
                }

                req.setDescription(description);
                req.setPlainDescription(Util.getHTMLToPlainText(description));
            }
            if(projectReleaseId != null) {
                // A release can be set only on planned leaf requirements.
                if(req.getIsPlanned() == null || !req.getIsPlanned()) {
                    throw new RMsisException(ET.REQ_NOT_PLANNED, null);
                }

                if(isParent(req.getId())) {
                    throw new RMsisException(ET.REQ_FIELD_NON_EDITABLE_FOR_PARENT, null);
                }
            }

            if(technicalRiskId != null) {
                if(!technicalRiskId.equals(req.getTechnicalRiskId())) {
                    fieldName = "REQ_TECHNICAL_RISK";
                    oldValue = req.getTechnicalRiskId();
                    newValue = technicalRiskId;

                    oldString = (oldValue != null) ? technicalRiskManager.getNameById(oldValue): "---";
                    newString = technicalRiskManager.getNameById(newValue);
                }

                req.setTechnicalRiskId(technicalRiskId);
            }
            if(priorityId != null) {
                if(!priorityId.equals(req.getPriorityId())) {
                    fieldName = "REQ_PRIORITY";
                    oldValue = req.getPriorityId();
                    newValue = priorityId;

                    oldString = (oldValue != null) ? priorityManager.getNameById(oldValue): "---";
                    newString = priorityManager.getNameById(newValue);
                }

                req.setPriorityId(priorityId);
            }
            if(criticalityId != null) {
                if(!criticalityId.equals(req.getCriticalityId())) {
                    fieldName = "REQ_CRITICALITY";
                    oldValue = req.getCriticalityId();
                    newValue = criticalityId;

                    oldString = (oldValue != null) ? criticalityManager.getNameById(oldValue): "---";
                    newString = criticalityManager.getNameById(newValue);
                }

                req.setCriticalityId(criticalityId);
            }
            if(feasibilityId != null) {
                if(!feasibilityId.equals(req.getFeasibilityId())) {
                    fieldName = "REQ_FEASIBILITY";
                    oldValue = req.getFeasibilityId();
                    newValue = feasibilityId;

                    oldString = (oldValue != null) ? feasibilityManager.getNameById(oldValue): "---";
                    newString = feasibilityManager.getNameById(newValue);
                }

                req.setFeasibilityId(feasibilityId);
            }

            if(requirementStatusId != null) {
                if(!requirementStatusId.equals(req.getRequirementStatusId())) {
                    fieldName = "REQ_STATUS";
                    oldValue = req.getRequirementStatusId();
                    newValue = requirementStatusId;

                    oldString = requirementStatusDao.getNameById(oldValue);
                    newString = requirementStatusDao.getNameById(newValue);

                    Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
                    if(!workflowTransitionDao.canDoTransition(req, wfId, oldValue, newValue, null, true)) {
                        throw new RMsisException(ET.WORKFLOW_TRANSITION_ACCESS_DENIED, null);
                    }

                    req.setRequirementStatusId(requirementStatusId);
                }
            } else if(assigneeId != null) {
                if (!assigneeId.equals(req.getAssigneeId())) {
                    fieldName = "REQ_ASSIGNEE";
                    oldValue = req.getAssigneeId();
                    newValue = assigneeId;
                    if (oldValue != null) {
                        oldString = userManager.getUsernameById(oldValue);
                    }
                    newString = userManager.getUsernameById(newValue);

                    Long assignedStatusId = requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, req.getIsPlanned());
                    Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
                    if(!workflowTransitionDao.canDoTransition(req, wfId, req.getRequirementStatusId(), assignedStatusId, assigneeId, false)) {
                        String status = requirementStatusDao.getNameById(req.getRequirementStatusId());
                        if(status.equals(SC.RPT_APPROVED) || status.equals(SC.RPT_COMPLETED) || status.equals(SC.RPT_CLOSED)) {
                            throw new RMsisException(ET.REQ_ALREADY_STATUS_CANNOT_CHANGE_ASSIGNEE, status);
                        }

                        throw new RMsisException(ET.WORKFLOW_TRANSITION_ACCESS_DENIED, null);
                    }

                    req.setRequirementStatusId(assignedStatusId);
                    req.setAssigneeId(assigneeId);
                    req.setAssignee(userManager.get(assigneeId));
                }
            }

            if(projectReleaseId != null) {
                boolean update = false;
                // Release 0 removes the link. Unless forceSameRelease is set, the change is not
                // made when another version with the same unique id is already in that release;
                // result gets "confirm" instead.
                if(forceSameRelease || projectReleaseId.equals(0L)) {
                    update = true;
                } else {
                    List sameReleaseReqs = getRequirementsByUniqueIdAndReleaseId(req.getProjectId(), req.getUniqueId(), projectReleaseId, req.getId());

                    if(sameReleaseReqs != null && !sameReleaseReqs.isEmpty()) {
                        result.put("confirm", RMsisException.generateMessage(ET.SAME_RELEASE_MULTI_VERSION, sameReleaseReqs));
                    } else {
                        update = true;
                    }
                }

                if(update) {
                    if(projectReleaseId.equals(0L)) {
                        Long oldReleaseId = entityLinkManager.getLinkedEntityIdByEntityId(req.getId(), "REQUIREMENT", "RELEASE");
                        if(oldReleaseId != null) {
                            entityLinkManager.remove(req.getProjectId(), req.getId(), "REQUIREMENT", oldReleaseId, "RELEASE", true, null);
                            req.setUpdatedAt(new Date());
                        }
                    } else {
                        EntityLink entityLink = entityLinkManager.get(req.getProjectId(), "PROJECT", projectReleaseId, "RELEASE");
                        if(entityLink == null) {
                            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Release");
                        }

                        entityLinkManager.updateLinkedEntityIdIfNotExists(req.getProjectId(), req.getId(), "REQUIREMENT", projectReleaseId, "RELEASE", true, null);
                        req.setUpdatedAt(new Date());
                    }
                }
            }

            // Text or description changes on a committed (locked) requirement throw before
            // anything is saved.
            if(hasReqSpecModified) {
                if(req.getIsLocked()) {
                    throw new RMsisException(ET.REQ_COMMITTED_NOT_MODIFIED, null);
                }

                Map reqUpdateMap = Util.fillBaselineStatus(req, null);
                result.put("baselineStatusMap", reqUpdateMap);
            }

            save(req, EventSource.RMT);

            if(fieldName != null) {
                changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId(), "REQUIREMENT", fieldName, operation, 
                        null, null, oldString, newString, oldValue, newValue, null, null, null);
            }

            return req;
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    private List<Long> getRequirementIdsByUniqueId(Long projectId, Long uniqueId) throws RMsisException {
        if(projectId == null || uniqueId == null) {
            throw new RMsisException(ET.INVALID_ARGS, null);
        }

        return getSessionFactory().getCurrentSession().createQuery("select r.id from Requirement r where r.projectId=:projectId and r.uniqueId=:uniqueId and r.remove=false")
                    .setParameter("projectId", projectId).setParameter("uniqueId", uniqueId)
                .list();
    }

    /**
     * Returns null, not an empty list, when no other version shares the release.
     */
    private List<Requirement> getRequirementsByUniqueIdAndReleaseId(Long projectId, Long uniqueId, Long releaseId, Long excludeReqId) throws RMsisException {
        Map filter = new HashMap();
        List releaseIds = new ArrayList();
        releaseIds.add(releaseId);
        filter.put("releaseIds", releaseIds);
        List reqIds = getRequirementIdsByUniqueId(projectId, uniqueId);
        
        Set ids =  new HashSet(getRequirementIdsByEntityLinkCriteria(projectId, filter, reqIds));
        if(excludeReqId != null) {
            ids.remove(excludeReqId);
        }

        if(!ids.isEmpty()) {
            return get(ids);
        }

        return null;
    }

    /**
     * Negative values are rejected. Only the first changed field, in the order planned, actual,
     * remaining, size, is applied and logged. A non-null changeGroupId adds the item to that
     * group.
     */
    @Override
    public Requirement updateRequirementEffort(Long orgId, Long projectId, Long reqId, Double plannedEffort, 
                Double actualEffort, Double remainingEffort, Double size, Map result, Long changeGroupId) throws RMsisException {
        Long userId = security.getUserId();

        if(plannedEffort != null && plannedEffort < 0) {
            throw new RMsisException(ET.EFFORT_NOT_LESS_THAN_ZERO, null);
        }

        if(actualEffort != null && actualEffort < 0) {
            throw new RMsisException(ET.EFFORT_NOT_LESS_THAN_ZERO, null);
        }

        if(remainingEffort != null && remainingEffort < 0) {
            throw new RMsisException(ET.EFFORT_NOT_LESS_THAN_ZERO, null);
        }

        if(size != null && size < 0) {
            throw new RMsisException(ET.SIZE_NOT_LESS_THAN_ZERO, null);
        }

        Requirement req = get(reqId);

        if(Util.canEditRequirement(req, userId, security)) {
            Double oldPlannedEffort = req.getEffort();
            Double oldActualEffort = req.getActualEffort();
            Double oldRemainingEffort = req.getRemainingEffort();
            Double oldSize = req.getSize();


            String fieldName = null;
            String oldEffortStr = null;
            String effortStr = null;

            if(plannedEffort != null && (oldPlannedEffort == null || !plannedEffort.equals(oldPlannedEffort))) {
                req.setEffort(plannedEffort);
                fieldName = "REQ_EFFORT";
                oldEffortStr = (oldPlannedEffort != null) ? oldPlannedEffort + "" : null;
                effortStr = plannedEffort +"";
            } else if(actualEffort != null && (oldActualEffort == null || !actualEffort.equals(oldActualEffort))) {
                req.setActualEffort(actualEffort);
                fieldName = "REQ_ACTUAL_EFFORT";
                oldEffortStr = (oldActualEffort != null) ? oldActualEffort + "" : null;
                effortStr = actualEffort + "";
            } else if(remainingEffort != null && (oldRemainingEffort == null || !remainingEffort.equals(oldRemainingEffort))) {
                req.setRemainingEffort(remainingEffort);
                fieldName = "REQ_REMAINING_EFFORT";
                oldEffortStr = (oldRemainingEffort != null) ? oldRemainingEffort + "" : null;
                effortStr = remainingEffort + "";
            } else if(size != null && (oldSize == null || !size.equals(oldSize))) {
                req.setSize(size);
                fieldName = "REQ_SIZE";
                oldEffortStr = (oldSize != null) ? oldSize + "" : null;
                effortStr = size + "";
            }

            if(fieldName != null) {
                save(req);
                Map effortMap = updateParentsEffort();

                changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId(), "REQUIREMENT", fieldName, "CHANGE", 
                    null, null, oldEffortStr, effortStr, null, null, null, null, changeGroupId);
                result.put("updateEffort", effortMap);
                result.put("requirement", getRequirementHashMap(orgId, req, userId));
            }

            return req;
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    private boolean hasLinkedIssues(Long reqId) throws RMsisException {
        return entityLinkManager.hasLinkedEntityIds(reqId, "REQUIREMENT", "ARTIFACT");
    }

    private boolean hasDependentRequirements(Long requirementId) {
        List count = getHibernateTemplate().find(
                "select count(rd.requirementId) from RequirementDependency rd where rd.dependencyId = ? and rd.remove=false"
                , new Object [] {requirementId});

        if((!count.isEmpty()) && ((Long) count.get(0)) > 0) {
            return true;
        }

        return false;
    }

    private boolean isDependsOnOtherRequirements(Long requirementId) {
        List count = getHibernateTemplate().find(
                "select count(rd.dependencyId) from RequirementDependency rd where rd.requirementId = ? and rd.remove=false"
                , new Object [] {requirementId});

        if((!count.isEmpty()) && ((Long) count.get(0)) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Errors are collected for requirements the user may not delete, for locked requirements, and
     * for unlocked ones with a locked descendant. Warnings are checked only when there are no
     * errors and checkWarnings is set.
     */
    private boolean validateDeleteRequirements(List<Long> reqIds, List<Requirement> reqs, List<RMsisException> exs, List<RMsisException> warnings, boolean checkWarnings) throws RMsisException {
        if(validateHasAllRequirements(reqIds, reqs)) {
            List cannotDeleteReqs = new ArrayList();
            List lockedReqs = new ArrayList();
            List hasLockedChildren = new ArrayList();
            Long userId = security.getUserId();

            for(Requirement req: reqs) {
                if(!req.getIsLocked()) {
                    List<Requirement> children = getChildren(req.getId());
                    for(Requirement child: children){
                        if(child.getIsLocked()) {
                            hasLockedChildren.add(req);
                            break;
                        }
                    }
                } else {
                    lockedReqs.add(req);
                }

                if(!Util.canDeleteRequirement(req, userId, security)) {
                    cannotDeleteReqs.add(req);
                }
            }

            if(!cannotDeleteReqs.isEmpty()) {
                exs.add(new RMsisException(ET.DEL_REQS_ACCESS_DENIED, cannotDeleteReqs));
            }

            if(!lockedReqs.isEmpty()) {
                exs.add(new RMsisException(ET.DEL_REQS_ALREADY_LOCKED, lockedReqs));
            }

            if(!hasLockedChildren.isEmpty()) {
                exs.add(new RMsisException(ET.DEL_REQS_HAS_LOCKED_CHILDREN, hasLockedChildren));
            }

            if(exs.isEmpty() && checkWarnings) {
                List hasLinkedIssues = new ArrayList();
                List hasDependentRequirements = new ArrayList();
                List hasDependsOnRequirements = new ArrayList();

                for(Requirement req: reqs) {
                    if(hasLinkedIssues(req.getId())) {
                        hasLinkedIssues.add(req);
                    }

                    if(hasDependentRequirements(req.getId())) {
                        hasDependentRequirements.add(req);
                    }

                    if(isDependsOnOtherRequirements(req.getId())) {
                        hasDependsOnRequirements.add(req);
                    }
                }

                if(!hasLinkedIssues.isEmpty() || !hasDependentRequirements.isEmpty() 
                        || !hasDependsOnRequirements.isEmpty()) {
                    if(!hasLinkedIssues.isEmpty()) {
                        warnings.add(new RMsisException(ET.DEL_REQS_HAS_LINKED_ISSUES, hasLinkedIssues));
                    }

                    if(!hasDependentRequirements.isEmpty()) {
                        warnings.add(new RMsisException(ET.DEL_REQS_HAS_DEPENDENTS, hasDependentRequirements));
                    }

                    if(!hasDependsOnRequirements.isEmpty()) {
                        warnings.add(new RMsisException(ET.DEL_REQS_HAS_DEPENDS_ON_REQS, hasDependsOnRequirements));
                    }
                }

                // With checkWarnings set, a total-count warning is always added, so the method
                // returns false and the caller asks for confirmation. The confirmed call passes
                // checkWarnings false. ids is the same list as reqIds, so the caller's list gets
                // the children appended. The set counts each id once: reqIds [10] with children 11
                // and 12 reports 3.
                List ids = reqIds;
                ids.addAll(getChildrenIds(reqIds));

                Set deletable = new HashSet(ids);
                warnings.add(new RMsisException("Total number of requirement(s) to be deleted: " + deletable.size()));
            }
        }

        return exs.isEmpty() && warnings.isEmpty();
    }
	
	/**
	 * Parent ids whose descendants are also selected are dropped from the selection first, because
	 * deleting a parent already removes its whole subtree.
	 */
	@Override
	public void deleteRequirements(Long orgId, Long projectId, List<Long> allReqIds, boolean checkWarnings, Map result) throws RMsisException {
		
		List<Long> reqIds = this.getMultiSelectRequirementIds(allReqIds);
		List<Requirement> reqs = get(reqIds);
		
		List<RMsisException> exs = new ArrayList<RMsisException>();
		List<RMsisException> warnings = new ArrayList<RMsisException>();
				
		boolean isValid = validateDeleteRequirements(reqIds, reqs, exs, warnings, checkWarnings);
		
		if(isValid) {
			List<Long> removeParents = new ArrayList<Long>();
			List<Long> removeRequirements = new ArrayList<Long>();
			List<Requirement> updateEffortReqs = new ArrayList<Requirement>();
			Map versionMap = new HashMap();
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			for(Requirement req : reqs) {
				deleteRequirement(orgId, projectId, req, reqEntityTypeId, updateEffortReqs, removeRequirements, removeParents, versionMap);
			}
			
			result.put("removeRequirements", removeRequirements);
			result.put("updateEffort", updateEffort());
			result.put("removeParents", removeParents);
			result.put("versionMap", versionMap);
			postDeleteRequirement(result);
		}else {
			if(!exs.isEmpty()) {
				throw new RMsisException(ET.MULTI_EXCEPTION, exs);
			}
			
			if(!warnings.isEmpty()) {
				String msg = RMsisException.generateMessage(warnings);
				msg += "\n\nAre you sure about deleting requirement(s)?";
				
				result.put("confirm", msg);
			}
		}
	}

	
	/**
	 * Called after the deleted rows are flagged and saved. The query sees only the versions that
	 * remain, and returns null when none is left.
	 */
	private Requirement getMaxVersionRequirement(Requirement req) {
		List maxVersionReq = this.getSessionFactory()
				.getCurrentSession()
				.createQuery("select r from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.remove=false " +
						"order by r.sequentialVersion desc")
				.setParameter("uniqueId", req.getUniqueId())
				.setParameter("projectId", req.getProjectId())
				.setMaxResults(1)
				.list();
		if(!maxVersionReq.isEmpty()) {
			return (Requirement) maxVersionReq.get(0);
		}
		
		return null;
	}
	
	@Override
	public Integer getMaxSequentialVersionNumber(Requirement req) throws RMsisException {
		List maxSeqVersion = this.getSessionFactory()
				.getCurrentSession()
				.createQuery("select r.sequentialVersion from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.remove=false " +
						"order by r.sequentialVersion desc")
				.setParameter("uniqueId", req.getUniqueId())
				.setParameter("projectId", req.getProjectId())
				.setMaxResults(1)
				.list();
		if(!maxSeqVersion.isEmpty()) {
			return (Integer) maxSeqVersion.get(0);
		}
		
		throw new RMsisException(ET.ERROR, null);		
	}
	
	private void deleteRequirement(Long orgId, Long projectId, Requirement req, Long reqEntityTypeId, 
			List<Requirement> updateEffortReqs, List<Long> removeRequirements,
			List<Long> removeParents, Map versionMap) throws RMsisException {
		List<Requirement> children = new ArrayList<Requirement>();
		List<Requirement> parents = null;
		Long userId = security.getUserId();
		Requirement maxVersionReq = null;
		
		children.add(req);
		RequirementHierarchy rh = null;
		if(req.getIsPlanned()) {
			parents = this.getParents(req.getId());
			
			rh = req.getRequirementHierarchy();
			if(!rh.getIsLeaf()) {
				children.addAll(this.getChildren(req.getId()));
			}
		}
		
		for(Requirement aChildren : children) {
			removeRequirements.add(aChildren.getId());
			aChildren.setRemove(true);
		}
		
		this.saveOrUpdateAll(children);
		
		if(rh != null) {
			if(rh.getIsLeaf()) {
				maxVersionReq = getMaxVersionRequirement(req);
			}
			// With no other version left, the hierarchy slot is vacated. The deleted row is
			// excluded by remove=false, so only its followers move up. Otherwise the slot stays in
			// use, and if the deleted row was the latest, the highest remaining version becomes
			// latest.
			if(maxVersionReq == null) {
				//Shift order
				shiftOrder(projectId, rh.getParentId(), rh.getOrder(), -1);
			}else if(req.getIsLatest()) {
				//There is previous version, so update
				maxVersionReq.setIsLatest(true);
				this.save(maxVersionReq);
				
				versionMap.put(req.getId(), getRequirementHashMap(orgId, maxVersionReq, userId));
			}
			
			// parents is always set when rh is, because both are filled only for planned
			// requirements.
			if(!parents.isEmpty()) {
			
				Requirement parent = parents.get(0);
				// The parent becomes a leaf only when the deleted requirement was its first child
				// and it has no non-removed child left.
				if((rh.getOrder().intValue() == 1) && (!this.hasChildren(parent.getId()))) {//remove parent
					
					RequirementHierarchy parentRH = parent.getRequirementHierarchy();
					removeParents.add(parent.getId());
					parentRH.setIsLeaf(true);
					this.getHibernateTemplate().save(parentRH);
				}else {
					updateEffortReqs.addAll(parents);
				}
			}
		}

		changeGroupManager.create(userId, projectId, reqEntityTypeId, req.getId(), reqEntityTypeId, null, "DELETE", null, null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Reads removeRequirements from result. It then drops their links, dependencies and custom
	 * field values. The ids on the other side of each dependency are captured before removal so
	 * their updated dependency lists can be returned.
	 */
	public void postDeleteRequirement(Map result) throws RMsisException {
		List<Long> removeRequirements = (List<Long>) result.get("removeRequirements");
		
		entityLinkManager.removeByEntityIds("REQUIREMENT", removeRequirements);
		
		List<Long> dependencyIds = requirementDependencyManager.getDependencyIdsByRequirementIds(removeRequirements);
		List<Long> dependentIds = requirementDependencyManager.getDependentIdsByDependencyIds(removeRequirements);
		
		requirementDependencyManager.removeAllByRequirementIds(removeRequirements);
		
		setDependenciesMap(dependentIds, dependencyIds, result);
		
		requirementFieldManager.removeByEntityIds(removeRequirements);
	}
	
	/**
	 * Keeps only ids that are not descendants of a selected parent. Example: selecting P, C and X,
	 * where C is under P, leaves P and X. The order of the result is not kept.
	 */
	private List<Long> getMultiSelectRequirementIds(List<Long> allReqIds) throws RMsisException {
		
		List<Long> parentIds = this.selectParentIds(allReqIds);
		
		Set<Long> childrenIds = new HashSet(this.getChildrenIds(parentIds));
		
		Set<Long> ids = new HashSet(allReqIds);
		ids.removeAll(childrenIds);
		
		return new ArrayList(ids);
	}
	
	// Transitive closure of dependents, including the requirement itself
	private List<Long> getCannotCheckRequirements(Long requirementId) throws RMsisException {
		// Adding any of these as a dependency of requirementId would create a cycle. Example: B
		// depends on A and C depends on B, so for A the set is {A, B, C}.
		Set<Long> cannotCheck = new HashSet<Long>();
		cannotCheck.add(requirementId);
		
		Set<Long> newIds = new HashSet<Long>();
		newIds.add(requirementId);
		
		do {
			newIds.addAll(this.getDependentIdsByRequirementIds(newIds));
			newIds.removeAll(cannotCheck);
			cannotCheck.addAll(newIds);
		}while(!newIds.isEmpty());
		
		return new ArrayList(cannotCheck);
	}
	
	private List<Long> getCheckedRequirements(Long requirementId) {
		return this.getDependencyIds(requirementId);
	}
	
	@Override
	public Map<String, Collection> getRequirementDependencyCheck(Long requirementId, Set<Long> ids) throws RMsisException {
		
		Map<String, Collection> dependencyConf = new HashMap<String, Collection>();
		List<Long> cannotCheck = getCannotCheckRequirements(requirementId);
		List<Long> disabledChecked = new ArrayList<Long>();
		List<Long> checked = getCheckedRequirements(requirementId);
		
		dependencyConf.put("cannotCheck", cannotCheck);
		dependencyConf.put("disabledChecked", disabledChecked);
		dependencyConf.put("checked", checked);
		
		if(ids != null) {
			ids.addAll(cannotCheck);
			ids.addAll(disabledChecked);
			ids.addAll(checked);
		}
		
		return dependencyConf;
	}
	
	// Transitive closure of dependencies, including the requirement itself
	private List<Long> getCannotCheckDependents(Long requirementId) throws RMsisException {
		// Adding any of these as a dependent of requirementId would create a cycle. Example: A
		// depends on B and B depends on C, so for A the set is {A, B, C}.
		Set<Long> cannotCheck = new HashSet<Long>();
		cannotCheck.add(requirementId);
		
		Set<Long> newIds = new HashSet<Long>();
		newIds.add(requirementId);
		
		do {
			newIds.addAll(requirementDependencyManager.getDependencyIdsByRequirementIds(newIds));
			newIds.removeAll(cannotCheck);
			cannotCheck.addAll(newIds);
		}while(!newIds.isEmpty());
		
		return new ArrayList(cannotCheck);
	}
	
	private List<Long> getCheckedDependents(Long requirementId) {
		return this.getDependentIds(requirementId);
	}
	
	@Override
	public Map<String, Collection> getRequirementDependentCheck(Long requirementId, Set<Long> ids) throws RMsisException {
		Map<String, Collection> dependentConf = new HashMap<String, Collection>();
		List<Long> cannotCheck = getCannotCheckDependents(requirementId);
		List<Long> disabledChecked = new ArrayList<Long>();
		List<Long> checked = getCheckedDependents(requirementId);
		
		dependentConf.put("cannotCheck", cannotCheck);
		dependentConf.put("disabledChecked", disabledChecked);
		dependentConf.put("checked", checked);
		
		if(ids != null) {
			ids.addAll(cannotCheck);
			ids.addAll(disabledChecked);
			ids.addAll(checked);
		}
		
		return dependentConf;
	}
	
	@Override
	public Requirement addDependencyToRequirement(Long requirementId, Long dependencyId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = get(requirementId);
		Requirement dependency = get(dependencyId);
		
		// Needs traceability permission in the requirement's project and view permission in the
		// dependency's project, which can be another project.
		if(security.hasPermission(requirement.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(dependency.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			
			if(Boolean.TRUE.equals(dependency.getRemove())) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
			}
			
			if(Boolean.TRUE.equals(requirement.getRemove())) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
			}
			
			Set<Long> ids = new HashSet<Long>();
			Map<String, Collection> dependencyConf = getRequirementDependencyCheck(requirementId, ids);
			List<Long> disabledChecked = (List<Long>)dependencyConf.get("disabledChecked");
			
			// ids holds the requirement's dependents (closure) and its current dependencies. An id
			// found there is either a cycle or already linked, and the branches below tell the two
			// apart.
			if(!ids.contains(dependencyId)) {
				Long userId = security.getUserId();
				RequirementDependency requirementDependency = requirementDependencyManager.createIfNotExists(requirementId, dependencyId, EventSource.RMT);
				if(requirementDependency != null) {
					List newChecked = new ArrayList();
					newChecked.add(dependencyId);
					
					result.put("newChecked", newChecked);
					result.put("newDisabledChecked", new ArrayList());
					
					Map dependents = new HashMap();
					dependents.put(dependencyId, Util.getRequirementsLinkHashMap(getDependents(dependencyId)));
					result.put("dependents", dependents);
					
					Map dependencies = new HashMap();
					dependencies.put(requirementId, Util.getRequirementsLinkHashMap(getDependencies(requirementId)));
					result.put("dependsOn", dependencies);
					
					Util.fillBaselineStatus(requirement, null);
					requirement.setUpdatedAt(new Date());
					save(requirement);
					
					changeGroupManager.create(userId, requirement.getProjectId(),
							"REQUIREMENT", requirement.getId(),
							"REQUIREMENT", "REQ_DEPENDENCY",
							"DEPENDENCY_ADD",
							null, dependency.getRequirementKey(), null, dependency.getText(), null, dependency.getId(), null, Util.getString(dependency.getSequentialVersion()), null);
					
					return requirement;
				}else {
					throw new RMsisException(ET.ERROR_IN_CONFIGURING_DEPENDENCY, null);
				}
			}else {
				if(disabledChecked != null && disabledChecked.contains(dependencyId)) {
					throw new RMsisException(ET.ALREADY_A_DEPENDENCY_OF_PARENT, null);
				}
				
				List<Long> cannotCheck = (List<Long>)dependencyConf.get("cannotCheck");
				if(cannotCheck != null && cannotCheck.contains(dependencyId)) {
					throw new RMsisException(ET.CYCLIC_DEPENDENCY_ERROR, null);
				}
				
				throw new RMsisException(ET.ERROR_IN_CONFIGURING_DEPENDENCY, null);
			}
		}else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	@Override
	public Requirement addDependentToRequirement(Long requirementId, Long dependentId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = get(requirementId);
		Requirement dependent = get(dependentId);
		
		// Mirror of addDependencyToRequirement. dependentId will depend on requirementId, so the
		// permission checks and the cycle set are taken from the other side.
		if(security.hasPermission(dependent.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(requirement.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			
			if(Boolean.TRUE.equals(dependent.getRemove())) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
			}
			
			if(Boolean.TRUE.equals(requirement.getRemove())) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
			}
			
			Set<Long> ids = new HashSet<Long>();
			Map<String, Collection> dependentConf = getRequirementDependentCheck(requirementId, ids);
			List<Long> disabledChecked = (List<Long>)dependentConf.get("disabledChecked");
			
			if(!ids.contains(dependentId)) {
				Long userId = security.getUserId();
				RequirementDependency requirementDependency = requirementDependencyManager.createIfNotExists(dependentId, requirementId, EventSource.RMT);
				if(requirementDependency != null) {
					List newChecked = new ArrayList();
					newChecked.add(dependentId);
					
					result.put("newChecked", newChecked);
					result.put("newDisabledChecked", new ArrayList());
					
					Map dependents = new HashMap();
					dependents.put(requirementId, Util.getRequirementsLinkHashMap(getDependents(requirementId)));
					result.put("dependents", dependents);
					
					Map dependencies = new HashMap();
					dependencies.put(dependentId, Util.getRequirementsLinkHashMap(getDependencies(dependentId)));
					result.put("dependsOn", dependencies);
					
					Util.fillBaselineStatus(requirement, null);
					requirement.setUpdatedAt(new Date());
					save(requirement);
					
					changeGroupManager.create(userId, requirement.getProjectId(),
							"REQUIREMENT", requirement.getId(),
							"REQUIREMENT", "REQ_DEPENDENT",
							"DEPENDENT_ADD",
							null, dependent.getRequirementKey(), null, dependent.getText(), null, dependent.getId(), null, Util.getString(dependent.getSequentialVersion()), null);
					
					return requirement;
				}else {
					throw new RMsisException(ET.ERROR_IN_CONFIGURING_DEPENDENCY, null);
				}
			}else {
				if(disabledChecked != null && disabledChecked.contains(dependentId)) {
					throw new RMsisException(ET.ALREADY_A_DEPENDENT_OF_PARENT, null);
				}
				
				List<Long> cannotCheck = (List<Long>)dependentConf.get("cannotCheck");
				if(cannotCheck != null && cannotCheck.contains(dependentId)) {
					throw new RMsisException(ET.CYCLIC_DEPENDENCY_ERROR, null);
				}
				
				throw new RMsisException(ET.ERROR_IN_CONFIGURING_DEPENDENCY, null);
			}
		}else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	@Override
	public Requirement removeDependencyFromRequirement(Long requirementId, Long dependencyId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = get(requirementId);
		Requirement dependency = get(dependencyId);
		
		if(security.hasPermission(requirement.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(dependency.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			Long userId = security.getUserId();
			
			// Removal is refused when dependencyId is inside requirementId's dependent closure,
			// the same set that blocks adding it.
			Collection<Long> cannotCheck = getCannotCheckRequirements(requirementId);
			if(cannotCheck.contains(dependencyId)) {
				throw new RMsisException(ET.CYCLIC_DEPENDENCY_ERROR, null);
			}
			
			requirementDependencyManager.remove(requirementId, dependencyId);
			
			Util.fillBaselineStatus(requirement, null);
			requirement.setUpdatedAt(new Date());
			save(requirement);
			
			Map dependents = new HashMap();
			dependents.put(dependencyId, Util.getRequirementsLinkHashMap(getDependents(dependencyId)));
			result.put("dependents", dependents);
			
			Map dependencies = new HashMap();
			dependencies.put(requirementId, Util.getRequirementsLinkHashMap(getDependencies(requirementId)));
			result.put("dependsOn", dependencies);
			
			List newUnchecked = new ArrayList();
			newUnchecked.add(dependencyId);
			result.put("newUnchecked", newUnchecked);
			
			changeGroupManager.create(userId, requirement.getProjectId(),
					"REQUIREMENT", requirement.getId(),
					"REQUIREMENT", "REQ_DEPENDENCY",
					"DEPENDENCY_REMOVE",
					null, dependency.getRequirementKey(), null, dependency.getText(), null, dependency.getId(), null, Util.getString(dependency.getSequentialVersion()), null);
			
			return requirement;
		}else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	@Override
	public Requirement removeDependentFromRequirement(Long requirementId, Long dependentId, Map<String, Object> result) throws RMsisException {
		Requirement requirement = get(requirementId);
		Requirement dependent = get(dependentId);
		
		if(security.hasPermission(dependent.getProjectId(), "MANAGE_TRACEABILITY") && security.hasPermission(requirement.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			Long userId = security.getUserId();
			
			Collection<Long> cannotCheck = getCannotCheckDependents(requirementId);
			if(cannotCheck.contains(dependentId)) {
				throw new RMsisException(ET.CYCLIC_DEPENDENCY_ERROR, null);
			}
			
			List newUnchecked = new ArrayList();
			requirementDependencyManager.remove(dependentId, requirementId);
			newUnchecked.add(dependentId);
			
			result.put("newUnchecked", newUnchecked);
			
			Util.fillBaselineStatus(requirement, null);
			requirement.setUpdatedAt(new Date());
			save(requirement);
			
			Map dependents = new HashMap();
			dependents.put(requirementId, Util.getRequirementsLinkHashMap(getDependents(requirementId)));
			result.put("dependents", dependents);
			
			Map dependencies = new HashMap();
			dependencies.put(dependentId, Util.getRequirementsLinkHashMap(getDependencies(dependentId)));
			result.put("dependsOn", dependencies);
			
			changeGroupManager.create(userId, requirement.getProjectId(),
					"REQUIREMENT", requirement.getId(),
					"REQUIREMENT", "REQ_DEPENDENT",
					"DEPENDENT_REMOVE",
					null, dependent.getRequirementKey(), null, dependent.getText(), null, dependent.getId(), null, Util.getString(dependent.getSequentialVersion()), null);
			
			return requirement;
		}else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}
	
	@Override
	public Integer getRequirementsCount() {
		Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
		return Util.getCriteriaCount(c);
	}
	
	/**
	 * Every artifact id gets a list, empty when nothing is linked.
	 */
	@Override
	public Map<Long, List<Map>> getArtifactIdRequirementsMapByArtifactIds(List<Long> artifactIds) throws RMsisException {
		
		Map<Long, List<Map>> aIdReqMap = new HashMap<Long, List<Map>>();
		
		if(artifactIds != null && !artifactIds.isEmpty()) {
			Set<Long> allReqIds = new HashSet<Long>();
			Map<Long, List<Long>> map = entityLinkManager.getEntityIdsMapByLinkedEntityIds("REQUIREMENT", "ARTIFACT", artifactIds, allReqIds);
			
			List<Requirement> reqs = get(allReqIds);
			
			Map rMap = new HashMap();
			
			for (Requirement req : reqs) {
				rMap.put(req.getId(), Util.getRequirementLinkHashMap(req));
			}
			
			for (Long artifactId : artifactIds) {
				List<Long> reqIds = map.get(artifactId);
				List<Map> maplist = new ArrayList<Map>();
				if(reqIds != null) {
					for (Long reqId : reqIds) {
						maplist.add((Map)rMap.get(reqId));
					}
				}
				aIdReqMap.put(artifactId, maplist);
			}
			
			return aIdReqMap;
		}
		return aIdReqMap;
	}
	
	public Map<Long, List<Comment>> getRequirementCommentsByRequirementIds(List<Long> reqIds) throws RMsisException {
		return Util.getEntityIdCommentsMap("REQUIREMENT", reqIds, entityLinkDao, commentDao);
	}
	
	@Override
	public MultiValueMap<Long, Long> getRequirementDependenciesMapByRequirementIds(Collection<Long> reqIds, Set<Long> allDependencyIds) {
		MultiValueMap map = new MultiValueMap();
		
		if(reqIds != null && !reqIds.isEmpty()) {
			List<RequirementDependency> rds = requirementDependencyManager.getByRequirementIds(reqIds);
			for(RequirementDependency rd : rds) {
				allDependencyIds.add(rd.getDependencyId());
				map.put(rd.getRequirementId(), rd.getDependencyId());
			}
			return map;
		}
		
		return map;
	}
	
	@Override
	public MultiValueMap<Long, Long> getRequirementDependentsMapByRequirementIds(Collection<Long> reqIds, Set<Long> allDependentIds) {
		MultiValueMap map = new MultiValueMap();
		
		if(reqIds != null && !reqIds.isEmpty()) {
			List<RequirementDependency> rds = requirementDependencyManager.getByDependencyIds(reqIds);
			for(RequirementDependency rd : rds) {
				allDependentIds.add(rd.getRequirementId());
				map.put(rd.getDependencyId(), rd.getRequirementId());
			}
			return map;
		}
		
		return map;
	}

	/**
	 * One change group is created lazily and returned. All custom fields from one form submit
	 * share it, and it is passed back in each call. Stored values arrive as lists, and
	 * single-value types use the first element.
	 */
	private ChangeGroup updateCustomField(Long projectId, Long reqId, Long userId, CustomField cf, Object oldValue, Object newValue, String fieldType, ChangeGroup cg, Map<String, String> fieldOptionHash) throws RMsisException{
		boolean isSingle = true;

		if(fieldType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)){
			isSingle = false;
		}

		//either both are null(because both are empty) or newValue is null(because nothing is selected)
		if((oldValue==null && newValue==null) ||
				(oldValue==null && fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) && newValue.toString().equals("0")) ||
				newValue==null) {
			requirementFieldManager.remove(reqId, cf.getId());
		}else{//newValue is not null
			if(oldValue==null) {
				if(isSingle)
					oldValue = "";
				else
					oldValue = new ArrayList<String>();
			}else if(isSingle && !((List)oldValue).isEmpty()) {
				oldValue = ((List)oldValue).get(0);
			}

			if(!isSingle){
				if(newValue instanceof String){
					String temp = Util.getString(newValue);
					newValue = new ArrayList<String>();
					((List)newValue).add(temp);
				}
				// Multi-value fields are diffed. Example: old [1, 2] and new [2, 3] create value 3
				// with a LINK item and remove value 1 with an UNLINK item. Nothing is written when
				// both lists match.
				List newValues = Util.getListOfStrings(newValue);
				List oldValues = Util.getListOfStrings(oldValue);
				List removeValues = new ArrayList();

				for(String oldValue1 : (List<String>)oldValues){
					if(!newValues.contains(oldValue1)){
						removeValues.add(oldValue1);
					}
				}

				newValues.removeAll(oldValues);//this line has to come after the block (newValues after this point contains values to add)

				if(newValues.isEmpty() && removeValues.isEmpty()) return cg;

				if(cg==null) {
					cg = changeGroupManager.create(userId, projectId, "REQUIREMENT", reqId);
				}

				if(!newValues.isEmpty()){
					requirementFieldManager.create(reqId, cf.getId(), newValues);

					for(String newValue1 : (List<String>)newValues){
						changeItemManager.create(cg.getEntityTypeId(), cf.getName(),
									"LINK", null, null, null, fieldOptionHash.get(newValue1), null,
									Util.getLong(newValue1), null, null, cg.getId());
					}
				}

				if(!removeValues.isEmpty()){
					requirementFieldManager.remove(reqId, cf.getId(), removeValues);

					for(String removeValue : (List<String>)removeValues){
						changeItemManager.create(cg.getEntityTypeId(), cf.getName(),
									"UNLINK", null, null, fieldOptionHash.get(removeValue), null,
									Util.getLong(removeValue), null, null, null, cg.getId());

					}
				}


				return cg;
			}

			//Only if the old value is different from the new value we need to update otherwise there is no point in going to database
			if(!newValue.equals(oldValue)){
				// For single-select, "0" means nothing selected, so the stored value is removed.
				if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) && newValue.equals("0")){
					requirementFieldManager.remove(reqId, cf.getId());
				}else{
					//should be updated only if not already exists
					requirementFieldManager.updateSingleValueFieldIfNotExists(projectId, reqId, cf,
																				fieldType, newValue.toString(), false, null);
				}

				if(cg==null){
					cg = changeGroupManager.create(userId, projectId, "REQUIREMENT", reqId);
				}

				Long oldDBValue = null;
			    Long newDBValue = null;

				// Single-select history records option names, with the option ids as DB values.
				// Date values are epoch milliseconds and are recorded as "dd MMM yyyy" text.
				if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)){
					oldDBValue = Util.getLong(oldValue);
					newDBValue = Util.getLong(newValue);

					oldValue = fieldOptionHash.get(oldValue);
					newValue = fieldOptionHash.get(newValue);
				}else if(fieldType.equals(SimpleConstants.DATE_FIELD)){
					if(oldValue!=null){
						Long oldValueLong = Util.getLong(oldValue);
						if(oldValueLong!=null)
							oldValue = Util.getFormattedDate(new Date(oldValueLong), "dd MMM yyyy");
					}

					Long newValueLong = Util.getLong(newValue);
					if(newValueLong!=null)
						newValue = Util.getFormattedDate(new Date(Util.getLong(newValueLong)), "dd MMM yyyy");
				}

				changeItemManager.create(cg.getEntityTypeId(), cf.getName(),
										"CHANGE", null, null,
										Util.getString(oldValue), Util.getString(newValue), oldDBValue, newDBValue,
										null, null, cg.getId());
			}
		}

		return cg;
	}

	@Override
	public Requirement submitRequirementForm(Long orgId, HttpServletRequest request, RequirementForm rf, Requirement req, MultipartFile document) throws Exception{
		Long reqId = req.getId();
		Long userId = security.getUserId();
		TimeTracking timeTracking = configDao.getTimeTracking();
		Map cMap = rf.getChangeMap(rf, req);
		boolean hasReqSpecModified = false;

		List<Long> categoryIds = rf.getCategoryIds();
		List<Long> oldCategoryIds = rf.getOldCategoryIds();
		List<Long> removeCategoryIds = new ArrayList();
		Long assigneeId = rf.getAssigneeId();

		// removeCategoryIds must be computed before categoryIds is reduced below. After that,
		// categoryIds holds only the categories to add.
		for(Long oldCategoryId : oldCategoryIds){
			if(!categoryIds.contains(oldCategoryId)){
				removeCategoryIds.add(oldCategoryId);
			}
		}

		categoryIds.removeAll(oldCategoryIds);

		if(!categoryIds.isEmpty() || !removeCategoryIds.isEmpty()){
			cMap.put("categories", true);
		}

		//check if document is required to be attached
		if(document!=null && !document.isEmpty()){
			hasReqSpecModified = true;
			cMap.put("document", true);
		}

		//If assigneeId has changed
		if(assigneeId!=null && 0!=(assigneeId.longValue()) && !assigneeId.equals(req.getAssigneeId())){
			Long assignedStatusId = requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, req.getIsPlanned());
			Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));

			//If we can move the requirement to assigned status then let us do it and change the assigneeId
			//Otherwise no change in assigneeId
			if(workflowTransitionDao.canDoTransition(req, wfId, req.getRequirementStatusId(), assignedStatusId, assigneeId, false)){
				req.setRequirementStatusId(assignedStatusId);
				req.setAssigneeId(assigneeId);
			}else{
				String status = requirementStatusDao.getNameById(req.getRequirementStatusId());

				if(status.equals(SC.RPT_APPROVED) || status.equals(SC.RPT_COMPLETED) || status.equals(SC.RPT_CLOSED))
					throw new RMsisException(ET.REQ_ALREADY_STATUS_CANNOT_CHANGE_ASSIGNEE, status);

				throw new RMsisException(ET.WORKFLOW_TRANSITION_ACCESS_DENIED, null);
			}
		}

		ChangeGroup cg = null;

		List<CustomField> cFields = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, req.getProjectId(), "REQUIREMENT");
		Map fTypeHash = fieldTypeManager.getIdNameHash();
		Map<String,String> optionHash = fieldOptionManager.getIdStringOptionHash();
		MultiValueMap oldReqFieldMap = requirementFieldManager.getMapByEntityId(req.getId());

		for(CustomField cf : cFields){
			// Custom fields on a committed requirement are skipped unless the field is editable
			// for committed requirements.
			if((req.getIsLocked() && !cf.getIsEditableForCommitted())) continue;

			if(cf.getFieldTypeId()==null) continue;

			String fType = (String)fTypeHash.get(cf.getFieldTypeId());

			if(oldReqFieldMap==null){
				oldReqFieldMap = new MultiValueMap();
			}

			List singleValueFields = Util.getSingleValueFields();
			List multiValueFields = Util.getMultiValueFields();

			if(singleValueFields.contains(fType)){
				cg = updateCustomField(req.getProjectId(), req.getId(), userId, cf, oldReqFieldMap.get(cf.getId()),
										request.getParameter(cf.getFieldName()), fType, cg, optionHash);
			}else if(multiValueFields.contains(fType)){
				String[] values = request.getParameterValues(cf.getFieldName());

				List newValues = null;
				if(values!=null){
					newValues = new ArrayList<String>(Arrays.asList(values));
				}

				cg = updateCustomField(req.getProjectId(), req.getId(), userId, cf, oldReqFieldMap.get(cf.getId()),
						newValues, fType, cg, optionHash);
			}
		}

		if(!cMap.isEmpty() || cg!=null){

			if(cg==null)
				cg = changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId());

			Long changeGroupId = cg.getId();
			Long reqEntityTypeId = cg.getEntityTypeId();


			// Change items read the old values from req and the new ones from rf. They must be
			// created before rf.updateRequirementAttributes copies the form onto req.
			if(cMap.get("text")!=null && (Boolean)cMap.get("text")){
				hasReqSpecModified = true;
				changeItemManager.create(reqEntityTypeId, "REQ_TEXT", "CHANGE", null, null, req.getText(), rf.getText(), null, null, null, null, changeGroupId);
			}

			if(cMap.get("technicalRiskId")!=null && (Boolean)cMap.get("technicalRiskId")){
				changeItemManager.create(reqEntityTypeId, "REQ_TECHNICAL_RISK", "CHANGE", null, null,
						technicalRiskManager.getNameById(req.getTechnicalRiskId()), technicalRiskManager.getNameById(rf.getTechnicalRiskId()),
						req.getTechnicalRiskId(), rf.getTechnicalRiskId(), null, null, changeGroupId);
			}

			if(cMap.get("priorityId")!=null && (Boolean)cMap.get("priorityId")){
				changeItemManager.create(reqEntityTypeId, "REQ_PRIORITY", "CHANGE", null, null,
						priorityManager.getNameById(req.getPriorityId()), priorityManager.getNameById(rf.getPriorityId()),
						req.getPriorityId(), rf.getPriorityId(), null, null, changeGroupId);
			}

			if(cMap.get("criticalityId")!=null && (Boolean)cMap.get("criticalityId")){
				changeItemManager.create(reqEntityTypeId, "REQ_CRITICALITY", "CHANGE", null, null,
						criticalityManager.getNameById(req.getCriticalityId()), criticalityManager.getNameById(rf.getCriticalityId()),
						req.getCriticalityId(), rf.getCriticalityId(), null, null, changeGroupId);
			}

			if(cMap.get("feasibilityId")!=null && (Boolean)cMap.get("feasibilityId")){
				changeItemManager.create(reqEntityTypeId, "REQ_FEASIBILITY", "CHANGE", null, null,
						feasibilityManager.getNameById(req.getFeasibilityId()), feasibilityManager.getNameById(rf.getFeasibilityId()),
						req.getFeasibilityId(), rf.getFeasibilityId(), null, null, changeGroupId);
			}

			if(cMap.get("requirementStatusId")!=null && (Boolean)cMap.get("requirementStatusId")){
				changeItemManager.create(reqEntityTypeId, "REQ_STATUS", "CHANGE", null, null,
						requirementStatusDao.getNameById(req.getRequirementStatusId()), requirementStatusDao.getNameById(rf.getRequirementStatusId()),
						req.getRequirementStatusId(), rf.getRequirementStatusId(), null, null, changeGroupId);
			}

			if(cMap.get("description")!=null && (Boolean)cMap.get("description")){
				hasReqSpecModified = true;
				changeItemManager.create(reqEntityTypeId, "REQ_DESCRIPTION", "CHANGE", null, null, req.getDescription(), rf.getDescription(), null, null, null, null, changeGroupId);
			}

			if(cMap.get("release")!=null && (Boolean)cMap.get("release")){
				if(rf.getReleaseId().equals(0L)){//for Unassigned releases
					entityLinkManager.remove(req.getProjectId(), reqId, "REQUIREMENT", rf.getOldReleaseId(),"RELEASE", true, changeGroupId);
				}else if(!rf.getReleaseId().equals(0L)){//selected release, not unassigned
					entityLinkManager.updateLinkedEntityIdIfNotExists(req.getProjectId(), reqId, "REQUIREMENT", rf.getReleaseId(), "RELEASE", true, changeGroupId);
				}

			}

			// Effort changes go through updateRequirementEffort with this change group, so they
			// are logged in the same group and the parent effort update runs.
			if(cMap.get("effort")!=null && (Boolean)cMap.get("effort")){
				Double newEffort = timeTracking.parseEffort(rf.getEffort());
				Double oldEffort = req.getEffort();

				if(!newEffort.equals(oldEffort)){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), newEffort, null, null, null, new HashMap(), changeGroupId);
				}
			}

			if(cMap.get("actualEffort")!=null && (Boolean)cMap.get("actualEffort")){
				Double newEffort = timeTracking.parseEffort(rf.getActualEffort());
				Double oldEffort = req.getActualEffort();
				
				if(!newEffort.equals(oldEffort)){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), null, newEffort, null, null, new HashMap(), changeGroupId);
				}
			}

			if(cMap.get("remainingEffort")!=null && (Boolean)cMap.get("remainingEffort")){
				Double newEffort = timeTracking.parseEffort(rf.getRemainingEffort());
				Double oldEffort = req.getRemainingEffort();
				
				if(!newEffort.equals(oldEffort)){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), null, null, newEffort, null, new HashMap(), changeGroupId);
				}
			}

			if(cMap.get("size")!=null && (Boolean)cMap.get("size")){
				Double newSize = rf.getSize();
				if(!newSize.equals(req.getSize())){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), null, null, null, newSize, new HashMap(), changeGroupId);
				}
			}

			// From here on req holds the form values; every old value must have been read above.
			rf.updateRequirementAttributes(req);
			req.setUpdatedAt(new Date());
			//categories modified?
			if(cMap.get("categories")!=null && (Boolean)cMap.get("categories")){
				entityLinkManager.create(rf.getProjectId(), reqId, "REQUIREMENT", categoryIds, "CATEGORY", true, changeGroupId);
				entityLinkManager.remove(rf.getProjectId(), reqId, "REQUIREMENT", removeCategoryIds, "CATEGORY", true, changeGroupId);
			}

			if(cMap.get("comment")!=null && (Boolean)cMap.get("comment")){
				commentManager.create(req.getProjectId(), rf.getComment(), userId, null, "REQUIREMENT", reqId, changeGroupId, EventSource.RMT);
			}

			if(cMap.get("document")!=null && (Boolean)cMap.get("document") && document!=null){
				attachmentDao.attachDocument(req.getProjectId(), reqId, "REQUIREMENT", userId, document.getOriginalFilename(),
										document.getContentType(), document.getSize(), attachmentTypeManager.getIdByName("ATTACHMENT"), document.getBytes(), this, changeGroupId, null);
			}

			// Text, description or a new document on a committed (locked) requirement aborts the
			// submit before the final save.
			if(hasReqSpecModified){
			if(req.getIsLocked()){
                    throw new RMsisException(ET.REQ_COMMITTED_NOT_MODIFIED, null);
                }else{
                    Util.fillBaselineStatus(req, null);
                }
			}

			save(req);
		}
		
		return req;
	}

	/**
	 * A null or empty selection throws. If some selected ids are parents, the user must confirm.
	 * Then the parents are removed from the caller's reqIds and only leaves are processed. Without
	 * confirmation, result gets "confirm" and false is returned so the caller does nothing.
	 * Example: [P, L1, L2] with confirm gives [L1, L2].
	 */
	private boolean validateLeafOnlyOperation(List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException{
		if(reqIds==null ||reqIds.isEmpty()) {
			throw new RMsisException(ET.NO_REQS_SELECTED, null);
		}

		List<Long> parentIds = selectParentIds(reqIds);
		if(!parentIds.isEmpty()){
			boolean isValid = handleLeafOnlyOperation((reqIds.size()==parentIds.size()), confirmForLeaf, result);
			//only leaf level requirements are operated upon
			if(isValid){
				reqIds.removeAll(parentIds);
			}
			return isValid;

		}

		return true;
	}

	/**
	 * && binds tighter than ||. The condition reads as (confirmForLeaf is true) or (only parents
	 * were selected). A selection of only parents always throws. Otherwise it proceeds only after
	 * confirmation.
	 */
	private boolean handleLeafOnlyOperation(boolean hasParentOnlyReqsSelected, Boolean confirmForLeaf, Map result) throws RMsisException{
		if(confirmForLeaf!=null && confirmForLeaf || hasParentOnlyReqsSelected){
			if(hasParentOnlyReqsSelected) throw new RMsisException("No Leaf level requirement(s) selected. " + RMsisException.generateMessage(ET.OPR_ALLOWED_ONLY_FOR_LEAF_LEVEL, null), null);
			return true;
		}else{
			result.put("confirm", RMsisException.generateMessage(ET.OPR_ALLOWED_ONLY_FOR_LEAF_LEVEL, null) + "\n\nDo you want to perform this operation on selected leaf level requirement(s)?");
			return false;
		}
	}

	/**
	 * Sets the selected leaves to MARKED, remembers their previous status and logs one change per
	 * requirement.
	 */
	@Override
	public void markForBaseline(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException{
		if(!security.hasPermission(projectId, "MARK_FOR_BASELINE"))
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "mark requirements for baseline");

		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if(isValid){
			List<Requirement> reqs = get(reqIds);
			Long userId = security.getUserId();
			Map baselineStatusMap = new HashMap();

			for(Requirement req : reqs){
				// The pre-marking status is kept in markedBaselineStatus so unmarking can restore
				// it. Requirements already marked keep their saved status, so marking twice does
				// not overwrite it with a marked status.
				if(req.getBaselineStatus().intValue() != 4 && req.getBaselineStatus().intValue() != 5)
					req.setMarkedBaselineStatus(req.getBaselineStatus());

				req.setBaselineStatus(BaselineStatus.MARKED);//baseline status is set to be marked for baseline
				baselineStatusMap.put(req.getId(), req.getBaselineStatus());
			}

			if(!reqs.isEmpty()){
				saveOrUpdateAll(reqs);

				Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
				List<ChangeGroup> cgs = new ArrayList();
				List cis = new ArrayList();

				for(Requirement req : reqs){
					cgs.add(EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
				}

				saveOrUpdateAll(cgs);

				int count = reqs.size();

				for(int i=0; i< count; i++){
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "MARKED_FOR_BASELINE", null, null, null, null, null, null, null, null, cgs.get(i).getId()));
				}

				saveOrUpdateAll(cis);
			}

			result.put("baselineStatusMap", baselineStatusMap);
		}
	}
	
	
	/**
	 * Only requirements in status 4 or 5 are restored. result gets "info" when none qualified.
	 */
	@Override
	public void unmarkFromBaseline(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result)
			throws RMsisException {
		if (!security.hasPermission(projectId, "UNMARK")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "unmark requirements");
		}
		
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);
		if (!isValid) {
			return;
		}
		
		Long userId = security.getUserId();
				
		List<Requirement> reqs = get(reqIds);
	
		List<Requirement> unmarkedReqs = new ArrayList<Requirement>();
		Map baselineStatusMap = new HashMap();
		
		for (Requirement req : reqs) {
			Integer status = req.getBaselineStatus();
			
			// 4 and 5 are the "marked" baseline statuses
			if (status == 4 || status == 5) {
				// Restores the status saved by markForBaseline.
				req.setBaselineStatus(req.getMarkedBaselineStatus());
				unmarkedReqs.add(req);
			}
			
			baselineStatusMap.put(req.getId(), req.getBaselineStatus());
		}
		
		if (!unmarkedReqs.isEmpty()) {
			saveOrUpdateAll(unmarkedReqs);
			
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
					
			List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
			List cis = new ArrayList();

			for (Requirement req : unmarkedReqs) {
				cgs.add(EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
			}
			
			saveOrUpdateAll(cgs);
			
			int count = unmarkedReqs.size();
			for (int i=0; i<count; i++) {
				Requirement requirement = unmarkedReqs.get(i);
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "UNMARK", null, 
						null, null, null, null, null, null, null, cgs.get(i).getId()));
			}
			
			saveOrUpdateAll(cis);
		} else {
			result.put("info", "No Requirement(s) to be unmarked.");
		}
		
		result.put("baselineStatusMap", baselineStatusMap);

	}

	/**
	 * The permission is checked first. The project id must be positive, the name must be
	 * non-blank, at most 255 characters and unused in the project, and at least one requirement is
	 * needed.
	 */
	public boolean validateCreateBaseline(Long projectId, List<Requirement> reqs, String blName) 
				throws RMsisException {
	
		if (!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "baseline requirements");
		}
		
		if (projectId == null || projectId <= 0) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
		}
		
		if (blName == null || blName.trim().equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Baseline name");
		}
		
		if (blName.length() > 255) {
			Map map = new HashMap();
			map.put("entity", "Baseline name");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		if (reqs == null || reqs.isEmpty()) {
			throw new RMsisException(ET.NO_REQS_SELECTED_OR_MARKED, null);
		}
		
		Baseline baseline = baselineManager.getBaselineByName(projectId, blName);
		if (baseline != null) {
			throw new RMsisException(ET.BASELINE_NAME_ALREADY_EXISTS, baseline.getName());
		}
		
		return true;
	}
	
	
	/**
	 * Parents in the selection are rejected. The result is the distinct selected ids followed by
	 * all their ancestors. Example: [7, 7, 9] gives [7, 9, their ancestors].
	 */
	@Override
	public List<Long> selectRequirements(List<Long> reqIds) throws RMsisException {
		
		// Requirement selected must be of leaf level
		if (reqIds != null && !reqIds.isEmpty()) {
			List<Long> parentIds = selectParentIds(reqIds);
			if (!parentIds.isEmpty()) {
				throw new RMsisException(ET.ERROR, null);
			}
		}
		
		List<Long> allReqIds = new ArrayList<Long>();
		if (reqIds != null) {
			allReqIds = new ArrayList<Long>(new HashSet<Long>(reqIds));
		}
		
		List<Long> newParentIds = getParentIds(allReqIds);
		allReqIds.removeAll(newParentIds);
		allReqIds.addAll(newParentIds);
		
		return allReqIds;
	}
	
	/**
	 * Selected parents are rejected. With addMarked, every leaf in the project with baseline
	 * status 4 or 5 is added. Duplicates are removed, and an empty result throws. fetchParents
	 * adds all ancestors; otherwise parents are removed.
	 */
	private List<Long> getRequirementsForBaseline(Long projectId, List<Long> reqIds, boolean fetchParents, boolean addMarked)
            throws RMsisException {
        // Requirement selected must be of leaf level
        if (reqIds != null && !reqIds.isEmpty()) {
            List<Long> parentIds = selectParentIds(reqIds);
            if (!parentIds.isEmpty()) {
                throw new RMsisException(ET.ERROR, null);
            }
        }

        List<Long> markedReqIds = new ArrayList<Long>();
        if (addMarked) {
            // Leaf level requirements and marked for baseline will be included

            List<Integer> baselineTypes = new ArrayList<Integer>();
            baselineTypes.add(4);
            baselineTypes.add(5);

            Criteria c = getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
                    .add(Restrictions.eq("projectId", projectId))
                    .add(Restrictions.eq("remove", false))
                    .createAlias("requirementHierarchy", "rh")
                    .add(Restrictions.eq("rh.isLeaf", true))
                    .setProjection(Projections.property("id"))
                    .add(Restrictions.in("baselineStatus", baselineTypes));

            markedReqIds = (List<Long>) c.list();
        }

        if (reqIds != null && !reqIds.isEmpty()) {
            markedReqIds.addAll(reqIds);
        }
        
        List<Long> allReqIds = new ArrayList<Long>(new HashSet<Long>(markedReqIds));
        
        if (allReqIds.isEmpty()) {
        	throw new RMsisException("No leaf level requirement selected or marked for baseline");
        }

        // add all children
        List<Long> parentIds = selectParentIds(allReqIds);
        Collection<Long> childrenIds = getChildrenIds(parentIds);
        allReqIds.removeAll(childrenIds);
        allReqIds.addAll(childrenIds);

        if (fetchParents) {
            // add all parents
            List<Long> newParentIds = getParentIds(allReqIds);
            allReqIds.removeAll(newParentIds);
            allReqIds.addAll(newParentIds);
        } else {
        	allReqIds.removeAll(parentIds);
        }

		return allReqIds;
	}
	
	
	private List<Requirement> getAlreadyVersionsExportedRequirements(Long sourceProjectId, Long targetProjectId, List<Long> uniqueIds) {
		return (List<Requirement>) getSessionFactory().getCurrentSession().createQuery("select sr from Requirement r "
				+ "inner join r.sourceRequirement sr where r.projectId=:targetProjectId and "
				+ SQLRestrictions.inQuery("sr.uniqueId", uniqueIds) + " and sr.projectId=:sourceProjectId and r.remove=false")
					.setParameter("targetProjectId", targetProjectId)
					.setParameter("sourceProjectId", sourceProjectId)
					.list();
	}
	
	/**
	 * Check whether there is already version exported relation between the requirements with the given
	 * source and target project ids. Throw an appropriate RMsisException if there is already version
	 * exported relation between two or more requirement(s). 
	 * Returns true in any other case.
	 * 
	 * @param projectId
	 * @param reqs
	 * @param targetProjectId
	 * @return boolean
	 * @throws RMsisException
	 */
	private boolean validateCopyRequirementsToProject(Long projectId, List<Requirement> reqs,
			Long targetProjectId) throws RMsisException {
		// Only leaves are checked for earlier copies into the target project. Each conflicting
		// source requirement is reported once.
		if (projectId == null || reqs == null || reqs.isEmpty() || targetProjectId == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		List<Long> uniqueIds = new ArrayList<Long>();
		
		for (Requirement req : reqs) {
			RequirementHierarchy rh = req.getRequirementHierarchy();
			if (rh.getIsLeaf() != null && rh.getIsLeaf()) {
				uniqueIds.add(req.getUniqueId());
			}
		}
		
		List<Requirement> alreadyVersionExported = getAlreadyVersionsExportedRequirements(projectId, targetProjectId, uniqueIds);
		if (alreadyVersionExported != null && !alreadyVersionExported.isEmpty()) {
			List<Requirement> rs = new ArrayList<Requirement>();

			List<Long> rIds = new ArrayList<Long>();
			for (Requirement req : alreadyVersionExported) {
				if (!rIds.contains(req.getId())) {
					rIds.add(req.getId());
					rs.add(req);
				}
			}
			
			throw new RMsisException(ET.VERSIONS_ALREADY_EXPORTED, rs);
		}
		
		return true;
	}
	
	/**
	 * Highest order among non-removed top-level requirements, or 0 when there are none, so the
	 * next top-level row gets max + 1.
	 */
	private Integer getLastZeroLevelOrder(Long projectId) {
		Object[] values = {projectId, false, 0};
		
		List maxOrder = getHibernateTemplate().find("select max(rh.order) from Requirement r inner join "+
				"r.requirementHierarchy rh where r.projectId=? and r.remove=? and rh.level=?", values);
		
		if (maxOrder == null || maxOrder.isEmpty() || maxOrder.get(0) == null) {
			return 0;
		}
		return (Integer)maxOrder.get(0);
	}
    
    
	/**
	 * Each copy is appended at the top level after the current last one and gets a new unique id.
	 * The counter is incremented in memory and saved once. Example: counter 41 and two copies give
	 * ids 42 and 43, and the counter is saved as 43.
	 */
	@Override
	public List<Requirement> duplicateRequirements(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result,
			Boolean copyDependency, Boolean copyDependents, Boolean copyTestCases, Boolean copyArtifacts,
			Boolean copySources, Boolean copyComments, Boolean removeLinks)
			throws 	RMsisException {
		
		List<Requirement> newReqs = new ArrayList<Requirement>();
		
		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);
		if (!isValid) {
			return newReqs;
		}
		
		Long userId = security.getUserId();
		
		List<Requirement> reqs = get(reqIds);
		getSessionFactory().getCurrentSession();
	    
		Project project = projectManager.get(projectId);
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(project.getId());
		Long noOfReqs = projectRequirementCounter.getCount();
		Integer zeroLevelOrder = getLastZeroLevelOrder(projectId);
		
		List<RequirementHierarchy> newRHs = new ArrayList<RequirementHierarchy>();
		
		if (!reqs.isEmpty()) {
			Long defaultStatusId = requirementStatusDao.getDefaultRequirementStatusId(true);
			
			Map<Long, Requirement> reqMap = new HashMap<Long, Requirement>();
			for (Requirement fetched : reqs) {
				reqMap.put(fetched.getId(), fetched);
			}
			
			for (Long reqId : reqIds) {
				Requirement req = reqMap.get(reqId);
				
				if (req != null) {
					Requirement newReq = new Requirement();
					noOfReqs++;
					
					RequirementHierarchy rh = req.getRequirementHierarchy();
					RequirementHierarchy newRH = new RequirementHierarchy();
					newRH.setIsLeaf(rh.getIsLeaf());
					
					newRH.setLevel(0);
					zeroLevelOrder += 1;
					newRH.setOrder(zeroLevelOrder);
					
					newReq.setProjectId(projectId);
					newReq.setUniqueId(noOfReqs);
					newReq.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), newReq.getUniqueId()));
					newReq.setSourceRequirementId(req.getId());
					
					newReq.setPlainText(req.getPlainText());
					newReq.setHtmlText(req.getHtmlText());
					newReq.setEffort(req.getEffort());
					newReq.setActualEffort(req.getActualEffort());
					newReq.setRemainingEffort(req.getRemainingEffort());
					newReq.setSize(req.getSize());
					newReq.setDescription(req.getDescription());
					newReq.setPlainDescription(req.getPlainDescription());
					newReq.setTechnicalRiskId(req.getTechnicalRiskId());
					newReq.setPriorityId(req.getPriorityId());
					newReq.setCriticalityId(req.getCriticalityId());
					newReq.setFeasibilityId(req.getFeasibilityId());
					newReq.setRequirementStatusId(defaultStatusId);
					newReq.setIsPlanned(req.getIsPlanned());
					newReq.setOwnerId(userId);
					
					newReq.setRequirementHierarchy(newRH);
					
					newReqs.add(newReq);
					newRHs.add(newRH);
				}
			}

			Map oldNewIdMap = new HashMap();

			//save associated hierarchy object
			saveOrUpdateAll(newRHs);
			
			// newReqs and newRHs are filled together, so index i of one belongs to index i of the
			// other.
			int count = newRHs.size();
			for (int i=0; i<count; i++) {
				Requirement req = newReqs.get(i);
				req.setRequirementHierarchyId(newRHs.get(i).getId());
			}
			
			saveOrUpdateAll(newReqs);
			
			int newCount = newReqs.size();
			for (int i=0; i<newCount; i++) {
				oldNewIdMap.put(newReqs.get(i).getSourceRequirementId(), newReqs.get(i).getId());
			}
			
			requirementCounterManager.update(projectRequirementCounter, noOfReqs);
			requirementFieldManager.copyCustomAttributes(Util.getDomainIdList(reqs), oldNewIdMap);


			List<String> linkedEntityTypes = new ArrayList<String>();
			linkedEntityTypes.add("CATEGORY");
			
			if (Boolean.TRUE.equals(copyTestCases)) {
				linkedEntityTypes.add("TESTCASE");
			}
			
			if (Boolean.TRUE.equals(copyArtifacts)) {
				linkedEntityTypes.add("ARTIFACT");
			}
			
			if (Boolean.TRUE.equals(copySources)) {
				linkedEntityTypes.add("REQUIREMENT_USER_SOURCE");
				linkedEntityTypes.add("REQUIREMENTSOURCE");
			}
			
			if (Boolean.TRUE.equals(copyComments)) {
				//copy discussions
				commentManager.copyComments(projectId, "REQUIREMENT", oldNewIdMap);
			}
			
			//copy linked entities of the selected types, if any
			entityLinkManager.copyEntityLinks(reqIds, "REQUIREMENT", linkedEntityTypes, oldNewIdMap);
	
			if (Boolean.TRUE.equals(removeLinks)) {
				List<String> linkedTypes = new ArrayList<String>();
				linkedTypes.add("ARTIFACT");
				linkedTypes.add("TESTCASE");
				linkedTypes.add("REQUIREMENT_USER_SOURCE");
				linkedTypes.add("REQUIREMENTSOURCE");
				
				entityLinkManager.removeByEntityIdsAndLinkedTypes(reqIds, "REQUIREMENT", linkedTypes);
			}
			
			requirementDependencyManager.copyRequirementDependencies(reqIds, oldNewIdMap, copyDependency, copyDependents, removeLinks);
		}
		
		return newReqs;
	}

	@Override
	public List<Map> getCopyRequirementsPreview(Long projectId, List<Long> requirementIds, Map result) 
			throws RMsisException {
		
			
		if (requirementIds == null || requirementIds.isEmpty()) {
			throw new RMsisException("No leaf level requirement selected.");
		}
		List<Map> requirementList = new ArrayList<Map>();
		List<Long> allReqIds = selectRequirements(requirementIds);
		List<Requirement> reqs = getOrderedRequirementHierarchy(allReqIds);
		for(Requirement req : reqs) {
			RequirementHierarchy rh = req.getRequirementHierarchy();
			Map map = new HashMap();
			Util.addRequirementIdMap(req, map);
			map.put("text", req.getText());
			map.put("isParent", !rh.getIsLeaf());
			map.put("level", rh.getLevel());
			requirementList.add(map);
		}
		result.put("requirementList", requirementList);
		return requirementList;
	}
	
	/**
	 * Previews what createBaseline would include in tree order, with ancestors. Versions sharing a
	 * unique id are flagged with "highlight", and result gets "warning".
	 */
	@Override
	public List<Map> getBaselinePreview(Long projectId, List<Long> reqIds, Map result) throws RMsisException {
		
		if (!security.hasPermission(projectId, "CREATE_BASELINE")) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "baseline requirements");
		}

		List<Long> list = getRequirementsForBaseline(projectId, reqIds, true, true);
		
		List<Requirement> reqs = getOrderedRequirementHierarchy(list);
		
		List<Map> requirementList = new ArrayList<Map>();
		List<Long> uniqueIdList = new ArrayList<Long>();
		List<Map> mapList = new ArrayList<Map>();
		boolean isHighlight = false;
		
		for(Requirement req : reqs) {
			RequirementHierarchy rh = req.getRequirementHierarchy();
			Map map = new HashMap();
			Util.addRequirementIdMap(req, map);
			map.put("text", req.getText());
			map.put("isParent", !rh.getIsLeaf());
			map.put("level", rh.getLevel());
			map.put("baselineStatus", req.getBaselineStatus());
			
			requirementList.add(map);
			
			// requirements sharing a unique id are highlighted together
			int index = uniqueIdList.indexOf(req.getUniqueId());
			if (index != -1) {
				isHighlight = true;
				map.put("highlight", true);
				// uniqueIdList and mapList grow together, so the same index finds the first row
				// with this unique id.
				mapList.get(index).put("highlight", true);
				continue;
			} 
			
			uniqueIdList.add(req.getUniqueId());
			mapList.add(map);
		}
		result.put("requirementList", requirementList);
		
		if (isHighlight) {
			result.put("warning", true);
		}
		
		return requirementList;
	}

	/**
	 * Baselines the selected leaves plus every leaf marked for baseline. Each one is locked, set
	 * to BASELINED, logged and linked to the new baseline.
	 */
	@Override
	public Baseline createBaseline(Long projectId, List<Long> pReqIds, String blName, String blDesc, Map result) throws RMsisException {
		List<Long> reqIds = getRequirementsForBaseline(projectId, pReqIds, false, true);
		List<Requirement> reqs = get(reqIds);
		validateCreateBaseline(projectId, reqs, blName);

		Long uId = security.getUserId();
		
		Baseline baseline = baselineManager.create(projectId, blName, blDesc);
		
		Map baselineStatusMap = new HashMap();
		Requirement requirement;
		List allReqIds = new ArrayList();
		
		for (int i =0; i < reqs.size(); i++) {
			requirement = reqs.get(i);
			allReqIds.add(requirement.getId());
			requirement.setIsLocked(true);
			requirement.setBaselineStatus(BaselineStatus.BASELINED);
			baselineStatusMap.put(requirement.getId(), requirement.getBaselineStatus());
		}
		
		if (!reqs.isEmpty()) {
			saveOrUpdateAll(reqs);
			Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
			ChangeGroup changeGroup;
			List cgs = new ArrayList();
			for (Requirement req: reqs) {
				changeGroup = EntityFiller.fillChangeGroup(uId, req.getProjectId(), reqEntityTypeId, req.getId());
				cgs.add(changeGroup);
			}
			saveOrUpdateAll(cgs);
		
			List cis = new ArrayList();
			int count = reqs.size();		
			for (int i =0; i < count; i++) {
				cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "BASELINE", "BASELINE", null, null, null, baseline.getName(), null, baseline.getId(), null, null, ((ChangeGroup)cgs.get(i)).getId()));
			}
			saveOrUpdateAll(cis);
		}
		
		entityLinkManager.create(projectId, allReqIds, "REQUIREMENT", baseline.getId(), "BASELINE", false, null);
		result.put("baseline", baseline.toMap());
		result.put("baselineStatusMap", baselineStatusMap);
		result.put("commitRequirements", allReqIds);
		return baseline;
	}
	
	/**
	 * Only used to build the example in the invalid-id message. Any failure gives null, which
	 * leaves the example out.
	 */
	private Long getRandomUniqueId(Long projectId) {
		try {
			List count = getHibernateTemplate().find("select count(r.id) from Requirement r where r.remove=false and r.projectId=?", projectId);
			if(count.isEmpty() || ((Long)count.get(0)).intValue() == 0){
				return null;
			}
			int random = Util.getRandomNumber(0, ((Long)count.get(0)).intValue());
			Query q = getSessionFactory().getCurrentSession().createQuery("select r.uniqueId from Requirement r where r.remove=false and r.projectId=:projectId");
			q.setParameter("projectId", projectId);
			q.setFirstResult(random);
			q.setMaxResults(1);
			List uniqueIds = q.list();
			if(uniqueIds == null || uniqueIds.isEmpty()){
				return null;
			}
			return (Long)uniqueIds.get(0);
		}catch(Exception e){
			return null;
		}
		
	}
	
	
	public boolean validateSaveCategoryAndUpdateRequirement(Long projectId, Requirement req, String categoryName) throws RMsisException {
		if(projectId == null || req == null || categoryName == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		Long userId = security.getUserId();
		if(!Util.canEditRequirement(req, userId, security))
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this requirement");
		
		if(categoryName.isEmpty())
			throw new RMsisException(ET.ENTITY_REQUIRED, "Category");
		
		if(categoryName.length() > 255) {
			Map map= new HashMap();
			map.put("entity", "Category");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		return true;
	}

	@Override
	public Requirement saveCategoryAndUpdateRequirement(Long projectId, Long reqId, String categoryName, Map result) throws RMsisException {
		
		Requirement req = get(reqId);
		if(Boolean.TRUE.equals(req.getRemove())) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
		}
		
		if (categoryName != null) categoryName = categoryName.trim();
		
		validateSaveCategoryAndUpdateRequirement(projectId, req, categoryName);
		
		Category category = categoryManager.saveOrUpdateCategory(null, categoryName, projectId);
		
		entityLinkManager.create(projectId, req.getId(), "REQUIREMENT", category.getId(), "CATEGORY", true, null);
		result.put("category", category.toMap());
		
		return req;
	}

	@Override
	public Requirement updateRequirementTimestamp(Long orgId, Requirement req, Map result) throws RMsisException{
		req.setUpdatedAt(new Date());
		save(req);
		
		if(result!=null){
			result.put("requirement", getRequirementHashMap(orgId, req, security.getUserId()));
		}
		
		return req;
	}

	/**
	 * The category must be linked to the project. orgId comes from the HTTP session attribute
	 * "organizationId".
	 */
	@Override
	public Requirement addCategoryToRequirement(Long projectId, Long reqId, Long categoryId, Map result) throws RMsisException {
		
		Requirement req = get(reqId);
		
		Long orgId = (Long)session.getAttribute("organizationId");
		
		if(categoryId == null || categoryId <= 0){
			throw new RMsisException(ET.INVALID_ENTITY, "category id");
		}
		if(Boolean.TRUE.equals(req.getRemove())) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
		}
		Category category = categoryManager.get(categoryId);
		EntityLink link = entityLinkManager.get(projectId, "PROJECT", categoryId, "CATEGORY");
		if (category == null || link == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Category");
		}
		
		Long userId = security.getUserId();
		if(!Util.canEditRequirement(req, userId, security))
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this requirement");

		entityLinkManager.createIfNotExists(req.getProjectId(), req.getId(), "REQUIREMENT", categoryId, "CATEGORY", true, null);
		
		updateRequirementTimestamp(orgId, req, null);
		return req;
		
	}

	@Override
	public Requirement removeCategoryFromRequirement(Long projectId, Long reqId, Long categoryId, Map result) throws RMsisException {
		Requirement req = get(reqId);
		
		Long orgId = (Long)session.getAttribute("organizationId");
		
		Long userId = security.getUserId();
		if(!Util.canEditRequirement(req, userId, security))
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this requirement");

		entityLinkManager.remove(projectId, req.getId(), "REQUIREMENT", categoryId, "CATEGORY", true, null);
		
		updateRequirementTimestamp(orgId, req, null);
		return req;
		
	}
	
	/**
	 * The maximum version within the same branch, plus one. Example: versions 1 and 2 on branch 0
	 * give 3.
	 */
	@Override
	public Integer getNextVersionNumber(Requirement req) throws RMsisException {
		if(req != null){			
			Query q = getSessionFactory().getCurrentSession().createQuery("select max(r.version) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.branchNumber=:branchNumber");
			q.setParameter("uniqueId", req.getUniqueId());
			q.setParameter("projectId", req.getProjectId());
			q.setParameter("branchNumber", req.getBranchNumber());
			List maxVersionNumber = q.list();
			if(!maxVersionNumber.isEmpty()){
				return (((Integer)maxVersionNumber.get(0)).intValue()+1);
			} else{
				throw new RMsisException(ET.ERROR, null);
			}
		} else {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
		}
	}
	
	/**
	 * No remove filter, so removed rows count too. Example: sequential versions 1, 2 and a removed
	 * 3 give 4.
	 */
	@Override
	public Integer getNextSequentialVersion(Requirement req) throws RMsisException {
		if(req != null){			
			Query q = getSessionFactory().getCurrentSession().createQuery("select max(r.sequentialVersion) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId");
			q.setParameter("uniqueId", req.getUniqueId());
			q.setParameter("projectId", req.getProjectId());
			List maxVersionNumber = q.list();
			if(!maxVersionNumber.isEmpty()){
				return (((Integer)maxVersionNumber.get(0)).intValue()+1);
			} else{
				throw new RMsisException(ET.ERROR, null);
			}
		} else {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
		}
	}
	
	@Override
	public Integer getNextBranchNumber(Requirement req) throws RMsisException {
		if(req != null){			
			// The maximum branch number across all versions, plus one.
			Query q = getSessionFactory().getCurrentSession().createQuery("select max(r.branchNumber) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId");
			q.setParameter("uniqueId", req.getUniqueId());
			q.setParameter("projectId", req.getProjectId());
			List maxBranchNumber = q.list();
			if(!maxBranchNumber.isEmpty()){
				return (((Integer)maxBranchNumber.get(0)).intValue()+1);
			} else{
				throw new RMsisException(ET.ERROR, null);
			}
		} else {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
		}
	}
	
	/**
	 * Only the latest, non-removed version is returned; none throws.
	 */
	@Override
	public Requirement getRequirementByUniqueId(Long uniqueId, Long projectId) throws RMsisException {
		if(uniqueId == null || uniqueId <= 0 || projectId == null || projectId<=0)
			throw new RMsisException(ET.INVALID_ARGS, null);
			
		List<Requirement> reqs = (List<Requirement>) getHibernateTemplate().find("from Requirement r where r.uniqueId=? and r.projectId=? and r.remove=? and r.isLatest=?", new Object[]{uniqueId, projectId, false, true});
		
	    if(reqs == null || reqs.isEmpty())
	    	throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
	    else
	    	return reqs.get(0);
	}
	
	/**
	 * Chooses the insert mode from the previous requirement's level and the wanted level. Example
	 * with prev at level 2: level 2 inserts as prev's next sibling, level 3 as prev's first child,
	 * level 0 or 1 as next sibling of prev's ancestor at that level, and level 4 throws because
	 * levels cannot skip. With no prev, only level 0 is allowed.
	 */
	private int getOperationType(RequirementHierarchy prh, Integer levelObj) throws RMsisException{
		int level = levelObj.intValue();
		int prhLevel = 0;
		if(prh != null) {
			prhLevel = prh.getLevel().intValue();
		}
		
		
		if(levelObj.intValue() < 0) {
			throw new RMsisException(ET.LEVEL_CANNOT_BE_NULL_OR_LESS_THAN_ZERO, null);
		}
		else if(prh == null && level == 0) {
			return INS_AT_TOP;
		} 
		else if(prh == null &&  level > 0) {
			throw new RMsisException(ET.LEVEL_MUST_BE_ZERO_TO_INSERT_AT_TOP, null);
		}
		else if(prh != null && level == prhLevel) {
			return INS_AS_NXT_SIB_OF_PREV;
		} 
		else if(prh != null && level == prhLevel + 1) {
			return INS_AS_I_CHLD_OF_PREV;
		} 
		else if(prh != null && level < prhLevel) {
			// we insert after the parent of previous req
			return INS_AS_NXT_SIB_OF_PARENT;
		}
		else if(prh != null && level > prhLevel) {
			// we can not have a gap
			throw new RMsisException(ET.REQ_CANNOT_BE_INSERTED_AT_THIS_LEVEL, Integer.valueOf(level));
		}
		
		// we don't know what to do if none of the above scenario applies
		throw new RMsisException(ET.REQ_CANNOT_BE_INSERTED_AT_THIS_POSITION, null);
	}
	
	/**
	 * A helper method to allow you insert a requirement at any desired level 
	 * of the tree relative to the previous requirement. Note that previous
	 * requirement can be null if you are inserting at the top level.
	 */
	private Map<String, Object> makeSpaceForInsert(Long projectId, Requirement prevReq, Integer level, Integer delta) throws RMsisException {
		// Works out the parentId and order for the new slot, shifts every sibling at that order or
		// later by delta, and returns both values in a map. Example: prev is order 3 under P, the
		// level equals prev's level, and delta is 2. The new slot is order 4, the siblings at 4
		// and 5 move to 6 and 7, and the caller fills 4 and 5.
		Map map = new HashMap();
		RequirementHierarchy prh = null;
		if(prevReq != null) {
			prh = prevReq.getRequirementHierarchy();
			if(prh == null) {
				// this is illegal
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Previous requirement hierarchy");
			}
		}
		//get operation Type.
		Integer order = null;
		Long parentId = null;
		int opType = getOperationType(prh, level);
		
		if(opType == INS_AT_TOP) {
			// Add it as the first requirement 
			order = 1;
		}
		else if(opType == INS_AS_NXT_SIB_OF_PREV) {
			// Add at the same level right after previous req
			if(prh != null) {
				order = prh.getOrder() + 1;
				parentId = prh.getParentId();
			}
		}
		else if(opType == INS_AS_I_CHLD_OF_PREV) {
			// add as the first child of previous requirement
			order = 1;
			if(prevReq != null) {
				parentId = prevReq.getId();
			}
		}
		else if(opType == INS_AS_NXT_SIB_OF_PARENT) {
			// add it as the next sibling of parent at the given level. 
			Requirement parent = getParentByLevel(prevReq, level);
			if(parent == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Parent Requirement");
			}
			RequirementHierarchy parentRH = parent.getRequirementHierarchy();
			order = parentRH.getOrder() + 1;
			parentId = parentRH.getParentId();
		}
		if(order != null) {
			// Shift all items having Order >= order by delta to make space
			shiftOrder(projectId, parentId, order, delta);
			map.put("parentId", parentId);
			map.put("order", order);
			return map;
		} else {
			throw new RMsisException(ET.REQ_CANNOT_BE_INSERTED_AT_THIS_POSITION, null);
		}
	}
	
	/**
	 * Walks up from the immediate parent until the level is no longer above the target. It returns
	 * null when the top is reached first or when the walk steps past the target level.
	 */
	private Requirement getParentByLevel(Requirement req, Integer level) throws RMsisException {
		Requirement parent = getImmediateParent(req.getId());
		if(parent!= null) {
			RequirementHierarchy parentRH = parent.getRequirementHierarchy();
			while(parentRH.getLevel().intValue() > level.intValue()) {
				parent = getImmediateParent(parent.getId());
				if(parent != null) {
					parentRH = parent.getRequirementHierarchy();
				} else {
					return null;
				}
			}
			// we might have accidentally passed over the required parent
			if(parentRH.getLevel().intValue() == level.intValue()) {
				// we found it
				return parent;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Moves every non-removed sibling under parentId whose order is >= order by delta. A null
	 * parentId means top level. The bulk HQL update does not change RequirementHierarchy objects
	 * already loaded in the session, so loaded copies keep their old order.
	 */
	private boolean shiftOrder(Long projectId, Long parentId, Integer order, Integer delta) {
		
		String query = "SELECT DISTINCT rh.id FROM Requirement r INNER JOIN r.requirementHierarchy rh "
			+ " WHERE rh.parentId";	
		if (parentId == null) query += " is null";
		else query += "=:parentId";
		query += " AND r.projectId=:projectId AND r.remove=false AND rh.order >= :order";
		Query q = getSessionFactory().getCurrentSession().createQuery(query);
		q.setParameter("projectId", projectId);
		q.setParameter("order", order);
		
		if(parentId!=null)
			q.setParameter("parentId", parentId);
		List ids = q.list();
		if (!ids.isEmpty()){
			query = "UPDATE RequirementHierarchy rh SET rh.order = rh.order + "
				+ ":delta WHERE " + SQLRestrictions.inQuery("rh.id", ids);
			q = getSessionFactory().getCurrentSession().createQuery(query);
			q.setParameter("delta", delta);
			int result = requirementHierarchyManager.runUpdateQuery(q, ids);
			// Returns true only when some row actually moved. moveRequirement uses a false result
			// to detect that nothing followed the old position.
			if(result > 0) {
				return true;
			}
		}
		return false;
	}
	
	public Map<Long, Double> updateParentsEffort() throws RMsisException{
		return new HashMap();
	}
	
	public Map<Long, Double> updateEffort() throws RMsisException{
		return new HashMap();
	}
	
	private boolean isAncestorOf(Requirement parentReq, Requirement childReq) throws RMsisException {
		List parentIds = getParentIds(childReq.getId());
		if(parentIds != null && parentIds.contains(parentReq.getId())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get the requirements that are children of given requirement at any level.
	 * 
	 * @param requirementId
	 */
	@Override
	public List<Requirement> getChildren(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
		}
		List ids = new ArrayList();
		ids.add(requirementId);
		return new ArrayList (getChildren(ids));
	}
	
	public boolean hasChildren(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
		}
		Query q = getSessionFactory().getCurrentSession().createQuery("select count(r.id) from Requirement r where r.requirementHierarchy.parentId=:parentId and r.remove=false");
		q.setParameter("parentId", requirementId);
		List count = q.list();
		if(count != null && !count.isEmpty() && ((Long)count.get(0)).longValue() > 0) {
			return true;
		} else{
			return false;
		}
	}
	
	@Override
	public List<Long> getChildrenIds(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
		}
		
		List ids = new ArrayList();
		ids.add(requirementId);
		return new ArrayList(getChildrenIds(ids));
	}
	
	/**
	 * Get the children of given requirements at any level
	 * 
	 * @param requirementIds
	 */
	public List<Requirement> getChildren(List<Long> requirementIds) {
		// Collects all descendants one level at a time, excluding removed rows and the given ids.
		// The loop ends when a level has no children, so it relies on parentId links having no
		// cycle.
		if(requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList();
		}
		
		List children = new ArrayList();
		// get the direct children of the given requirements
		List immediateChildren = getImmediateChildren(requirementIds);
		children.addAll(immediateChildren);
		
		// get the children of those immediate children
		while(!immediateChildren.isEmpty()){
			immediateChildren = getImmediateChildrenByRequirements(immediateChildren);
			children.addAll(immediateChildren);
		}
		return children;
	}
	
	@Override
	public List<Long> getChildrenIds(List<Long> requirementIds) {
		if(requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList();
		}
		
		List children = new ArrayList();
		// get the direct children of the given requirements
		List immediateChildren = getImmediateChildrenIds(requirementIds);
		children.addAll(immediateChildren);
		
		// get the children of those immediate children
		while(!immediateChildren.isEmpty()){
			immediateChildren = getImmediateChildrenIds(immediateChildren);
			children.addAll(immediateChildren);
		}
		return children;
	}
	
	private List<Requirement> getImmediateChildrenByRequirements(List<Requirement> requirements) {
		return getImmediateChildren(Util.getDomainIdList(requirements));
	}
	
	/**
	 * Get the children only at level just below the given requirements.  
	 * 
	 * @param requirementIds
	 */
	@Override
	public List<Requirement> getImmediateChildren(List<Long> requirementIds){
		if(requirementIds == null || requirementIds.isEmpty())
			return new ArrayList();
		return getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
				.createAlias("requirementHierarchy", "rh", 0)
				.add(Restrictions.eq("remove", false))
				.add(SQLRestrictions.in("rh.parentId", requirementIds))				
				.list();
	}
	
	public List<Long> getImmediateChildrenIds(List<Long> requirementIds) {
		if(requirementIds == null || requirementIds.isEmpty())
			return new ArrayList();
		return getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
				.createAlias("requirementHierarchy", "rh", 0)
				.add(Restrictions.eq("remove", false))
				.add(SQLRestrictions.in("rh.parentId", requirementIds))				
				.setProjection(Projections.distinct(Projections.property("id")))
				.list();
	}
	
	@Override
	public boolean isParent(Long requirementId) throws RMsisException  {
		Requirement req = getByRequirementId(requirementId, true);
		RequirementHierarchy rh = req.getRequirementHierarchy();
		if(rh != null) {
			return (!rh.getIsLeaf());
		} 
		return false;
	}
	
	/**
	 * This method gets the full parent tree of a given requirement. The given
	 * requirement itself is not returned in the list.
	 * 
	 * @param requirementId
	 */
	@Override
	public List<Requirement> getParents(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
		}
		List ids = new ArrayList();
		ids.add(requirementId);
		return new ArrayList(getParents(ids));
	}
	
	@Override
	public List<Long> getParentIds(Long requirementId) throws RMsisException {
		if(requirementId == null || requirementId <= 0){
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
		}
		List ids = new ArrayList();
		ids.add(requirementId);
		return new ArrayList(getParentIds(ids));
	}
	
	/**
	 * Runs in its own stateless transaction. For every latest, non-removed requirement with one of
	 * the external ids, it locks the original and creates a new version. It then copies the
	 * original's category links and custom field values onto that version. Any failure rolls back,
	 * closes the session and rethrows unchecked.
	 */
	@Override
	public List<Requirement> getNewVersionByExternalIds(Long projectId, Collection<String> externalIds) { 
		
		List<Requirement> result = new ArrayList<Requirement>();
		statelessSessionFactory.getSession().beginTransaction();
		
		try {
			
			if(externalIds != null && !externalIds.isEmpty()) {
			
				String query = new StringBuilder("from Requirement r left join fetch r.requirementHierarchy rh where r.projectId=:projectId and r.isLatest=true and ")
									.append(SQLRestrictions.inQuery("r.externalId", externalIds))
									.append(" and r.remove=false").toString();
				
				
				List<Requirement> reqs = statelessSessionFactory.getSession().createQuery(query).setParameter("projectId", projectId).list();
				
				if(!reqs.isEmpty()) {
						
						List<Requirement> versions = new ArrayList<Requirement>();
						Map<Long, Long> reqVersionIdMap = new HashMap<Long, Long>(); // key: requirementId, value: versionId
						List<Long> ids = new ArrayList<Long>();
						for(Requirement requirement: reqs) {
								
							ids.add(requirement.getId());
							
							requirement.setIsLocked(true);
							 
							Requirement version = createVersionStateless(requirement);
							reqVersionIdMap.put(requirement.getId(), version.getId());
							versions.add(version);
						}
						
						Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
						Long categoryEntityTypeId = entityTypeManager.getIdByName("CATEGORY");
						
						List<EntityLink> els = entityLinkManager.getByEntityIdsLongStateless(ids, reqEntityTypeId, categoryEntityTypeId);
						List<EntityLink> els2 = new ArrayList<EntityLink>();
						
						for(EntityLink el: els) {
							
							els2.add(EntityFiller.fillEntityLink(null, reqVersionIdMap.get(el.getEntityId()), reqEntityTypeId, el.getLinkedEntityId(), categoryEntityTypeId));
						}
						insertAll(els2);
						
						List<RequirementField> fields = requirementFieldManager.getByEntityIdsStateless(ids);
						
						List<RequirementField> newRfs = new ArrayList<RequirementField>();
						
						for(RequirementField field: fields) {
								
							
							// Text area values live in textValue and all others in value; a null
							// textValue marks the field as non-text.
							Long entityId = reqVersionIdMap.get(field.getEntityIdValue());
							boolean isTextAreaField = true;
							String value = field.getTextValue();
							if(value == null) {
								isTextAreaField = false;
								value = field.getValue();
							}
							
							newRfs.add((RequirementField) EntityFiller.fillEntityField(RequirementField.class, null, entityId, field.getFieldId(), value, isTextAreaField));
						}
						
						insertAll(newRfs);
						updateAll(reqs);
						result = versions;
					}
			}
			
		} catch(Exception e) {
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
			throw new RuntimeException(e.getMessage(), e);
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();
		return result;
	}
	
	
	/**
	 * Example: sequential versions 1 to 3 exist and this requirement is sequential 3 with version
	 * 3 on its branch, so the copy becomes version 4 on the same branch. If it were sequential 2,
	 * the copy starts a new branch (max branch + 1) at DEFAULT_VERSION. In both cases the
	 * sequential version becomes max + 1.
	 */
	private Requirement createVersionStateless(Requirement requirement) throws RMsisException {
		RequirementHierarchy requirementHierarchy = requirement.getRequirementHierarchy();

		Requirement version = requirement.clone();

		Integer newSequentialVersion;
		// just the highest version has the correct branch number. so check
		// the max sequential number to check the highest then change the
		// version and branch numbers accordingly.
		Integer maxSequentialVersion = getMaxSequentialVersionNumberStateless(requirement);
		if (maxSequentialVersion.equals(requirement.getSequentialVersion())) {
			// i.e. this requirement is the highest version.. so just create
			// next minor version.
			version.setBranchNumber(requirement.getBranchNumber());
			version.setVersion(getNextVersionNumberStateless(requirement)); // create and set the new version number 	
		} else {
			// should create new branch of requirement.
			version.setVersion(Requirement.DEFAULT_VERSION);
			version.setBranchNumber(getNextBranchNumberStateless(requirement));
		}
		newSequentialVersion = getNextSequentialVersionStateless(requirement);
		version.setSequentialVersion(newSequentialVersion);

		requirement.setIsLatest(false);
		
		Long defaultReqSttsId = requirementStatusDao.getDefaultRequirementStatusId(true);	
		version.setRequirementStatusId(defaultReqSttsId);

		// insert the cloned requirement
		statelessSessionFactory.getSession().insert(version);
		// The hierarchy is attached after the insert and written by the update below.
		version.setRequirementHierarchy(requirementHierarchy);
		
		statelessSessionFactory.getSession().update(version);
		return version;

	}
	
	public Requirement getImmediateParent(Long requirementId) throws RMsisException { //TODO: should check requirement existence too?
		if(requirementId == null || requirementId <= 0) {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
		}
		
		List<Requirement> parents = (List<Requirement>) getHibernateTemplate().find(
				"select rh.parent from Requirement r inner join r.requirementHierarchy rh " +
				"where r.remove=false and r.id=?",
				requirementId);
		
		if(parents == null || parents.isEmpty()) {
			return null;
		}
		
		return parents.get(0);
	}
	
	public List<Requirement> getParents(List<Long> requirementIds) { 
		if (requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList<Requirement>();
		}

		List<Requirement> parents = new ArrayList<Requirement>();

		List<Requirement> immediateParents = getImmediateParents(requirementIds);

		parents.addAll(immediateParents);

		while (!immediateParents.isEmpty()) {
			immediateParents = getImmediateParentsByRequirements(immediateParents);
			parents.addAll(immediateParents);
		}

		return parents;
	}
	
	/**
	 * Collects all ancestors one level at a time, nearest first. The loop ends at requirements
	 * with no parent.
	 */
	public List<Long> getParentIds(List<Long> requirementIds) { 
		if (requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList<Long>();
		}

		List<Long> parents = new ArrayList<Long>();

		List<Long> immediateParents = getImmediateParentIds(requirementIds);

		parents.addAll(immediateParents);

		while (!immediateParents.isEmpty()) {
			immediateParents = getImmediateParentIds(immediateParents);
			parents.addAll(immediateParents);
		}

		return parents;
	}
	
	private List<Requirement> getImmediateParentsByRequirements(List<Requirement> requirements) { 
		return getImmediateParents(Util.getDomainIdList(requirements));
	}
	
	@Override
	public List<Requirement> getImmediateParents(List<Long> requirementIds) { 
		if (requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList<Requirement>();
		}
		
		return getSessionFactory().getCurrentSession().createQuery(
				new StringBuilder("select rh.parent from Requirement r inner join r.requirementHierarchy rh ")
				.append("where r.remove=false and ").append(SQLRestrictions.inQuery("r.id", requirementIds))
				.append(" and rh.parentId is not null").toString()).list(); 
		
	}
	
	@SuppressWarnings("unchecked")
	public List<Long> getImmediateParentIds(List<Long> requirementIds) { 
		if (requirementIds == null || requirementIds.isEmpty()) return new ArrayList<Long>();
		return getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
		.createAlias("requirementHierarchy", "rh")
		.add(Restrictions.eq("remove", false))
		.add(SQLRestrictions.in("id", requirementIds))
		.add(Restrictions.isNotNull("rh.parentId"))
		.setProjection(Projections.distinct(Projections.property("rh.parentId")))
		.list();	
	}	
	
	/**
	 * No remove filter: removed requirements with isLeaf false are returned too.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> selectParentIds(List<Long> requirementIds) { //get ids that are not leafs        
		         if (requirementIds == null || requirementIds.isEmpty()) return new ArrayList<Long>();
         return getSessionFactory().getCurrentSession().createCriteria(Requirement.class)
             .createAlias("requirementHierarchy", "rh")
             .add(Restrictions.eq("rh.isLeaf", false))
             .add(SQLRestrictions.in("id", requirementIds))
             .setProjection(Projections.distinct(Projections.property("id")))
            .list();	
    }

	/**
	 * Siblings are sorted with Requirement's natural ordering and emitted depth-first, parent
	 * before children. A requirement whose parent is not in the set is not reachable from the
	 * roots and is dropped, so callers include ancestors.
	 */
	@Override
	public List<Requirement> getOrderedRequirementHierarchy(List<Long> requirementIds) {
		if(requirementIds == null || requirementIds.isEmpty()) {
			return new ArrayList<Requirement>();
		}
		
		final List<Requirement> reqs = getByRequirementIds(requirementIds, false, true);
		if(reqs == null || reqs.isEmpty()) {
			return new ArrayList<Requirement>();
		}
		
		MultiValueMap<Long, Requirement> childMap = new MultiValueMap<Long, Requirement>();
		
		for(Requirement req: reqs) {
			RequirementHierarchy rh = req.getRequirementHierarchy();
			Long parentId = rh.getParentId();
			if(parentId == null) parentId = -1L;
			childMap.put(parentId, req);
		}
		
		List<Requirement> roots = childMap.get(-1L);
		
		List<Requirement> sorted = new ArrayList<Requirement>();
		makeOrder(roots, childMap, sorted);
		
		return sorted;
	}

	@Override
	public List<ParentChild> getOrderedParentChildHierarchy(List<Long> requirementIds) {
		List<ParentChild> parenetChildByIds = getParenetChildByIds(requirementIds);
		if(parenetChildByIds.isEmpty()) {
			return new ArrayList<ParentChild>();
		}
		
		MultiValueMap<Long, ParentChild> parentChildMultiValueMap = new MultiValueMap<Long, ParentChild>();
		
		for(ParentChild parentChild: parenetChildByIds) {
			Long parent = parentChild.getParent();
			if(parent == null) parent = -1L;
			parentChildMultiValueMap.put(parent, parentChild);
		}
		
		HierarchySorter sorter = new HierarchySorter(parentChildMultiValueMap);
		
		return sorter.sorted();
	}
	
	@SuppressWarnings("unchecked")
	private List<ParentChild> getParenetChildByIds(List<Long> requirementIds) {
		List<ParentChild> parentChildren = new ArrayList<ParentChild>();
		if (requirementIds == null || requirementIds.isEmpty()) return parentChildren;
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class, "r");
		criteria.createAlias("requirementHierarchy", "rh", Criteria.LEFT_JOIN).setFetchMode("rh", FetchMode.JOIN);
		ProjectionList projList = Projections.projectionList();
	    projList.add(Projections.property("r.id"));
	    projList.add(Projections.property("r.sequentialVersion"));
	    projList.add(Projections.property("rh.parentId"));
	    projList.add(Projections.property("rh.order"));
	    projList.add(Projections.property("rh.level"));
	    projList.add(Projections.property("rh.isLeaf"));
	    criteria.setProjection( projList );
	    criteria.add(SQLRestrictions.in("id", requirementIds));
	    criteria.add(Restrictions.eq("remove", false));
	    List<Object[]> list = criteria.list();
	    Object[] vals;
	    for (Iterator<Object[]> iterator = list.iterator(); iterator.hasNext();) {
			vals = iterator.next();
			parentChildren.add(new ParentChild(/*id*/Util.getLong(vals[0]), /*sequentialVersion*/Util.getInteger(vals[1]), /*parent*/Util.getLong(vals[2]), /*order*/Util.getInteger(vals[3]), /*level*/Util.getInteger(vals[4]), /*isLeaf*/!Util.getBoolean(vals[5], true)));
		}
	    return parentChildren;
	}
	
	private void makeOrder(List<Requirement> roots, MultiValueMap<Long, Requirement> childMap, List<Requirement> sorted) {
		if(roots == null || roots.isEmpty()) {
			return;
		}
		
		Collections.sort(roots);
		
		for(Requirement req: roots) {
			sorted.add(req);
			makeOrder(childMap.get(req.getId()), childMap, sorted);
		}
	}
	
	private boolean hasMultipleRequirementsWithUniqueId(Requirement req) { 
		List counts = this.getHibernateTemplate().find("select count(*) from Requirement r where r.projectId=? and r.uniqueId=?",  
										new Object[]{req.getProjectId(), req.getUniqueId()});
		
		if(!counts.isEmpty() && (Long)counts.get(0) > 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return the ids of all ancestors of the requirements linked to a baseline.
	 *
	 * @param baselineId id of the baseline
	 * @return ancestor requirement ids
	 */
	@Override
	public List<Long> getBaselineRequirementsParentIds(Long baselineId) throws RMsisException {
		List<Long> linkedEntityIds = new ArrayList<Long>();
		linkedEntityIds.add(baselineId);
		List<Long> entityIds = entityLinkManager.getEntityIdsByLinkedEntityIds(linkedEntityIds,
				"REQUIREMENT", "BASELINE");

		return getParentIds(entityIds);
	}
	
	/**
	 * Creates an unplanned top-level requirement and links it to the given page id.
	 */
	@Override
	public Requirement createRequirementAndLinkToPage(Long userId, Long projectId, String name, String description, Long confluencePageId) throws RMsisException {
		Requirement req = createRequirement(projectId, name, description, null, false, 0);
		entityLinkManager.create(userId, projectId, req.getId(), Requirement.class.getSimpleName().toUpperCase(), confluencePageId, "CONFLUENCE_PAGE", true, null);
		return req;
	}

	/**
	 * This function should handle all the value X field cases while requirement
	 * or bug importing.
	 * 
	 * 1. Create categories or releases whose source value is mentioned as copy
	 * source value. 2. Create field options
	 * 
	 * @throws RMsisException
	 */
	private void updateSourceTargetValueMap(
			RequirementImporter importer, Map<String, Long> entityTypeHash
			) throws RMsisException {
		List<Category> newCats = new ArrayList<Category>(); // new categories
		List<ProjectRelease> newReleases = new ArrayList<ProjectRelease>(); // new releases

		Map<String, Map<String, Long>> targetFieldHash = importer
				.getTargetFieldHash();
		Map<String, Map<String, FieldOption>> newTargetFieldHash = new HashMap<String, Map<String, FieldOption>>();
		Map<String, Map<String, String>> sourceTargetValueMap = importer
				.getSourceTargetValueMap();
		Map.Entry pairs1;
		Map.Entry pairs2;
		Iterator<Map.Entry<String, Map<String, String>>> it1 = sourceTargetValueMap
				.entrySet().iterator();
		String tf, sfValue, tfValue;
		Map<String, String> valueMap;
		Long value; // temp variable to store target value from valueMap
		GenericImporterField gif;
		List<FieldOption> fos = new ArrayList<FieldOption>();
		Long defaultReleaseStatusId = releaseStatusManager.getDefaultReleaseStatusId();
		Long projectId = importer.getProjectId();
		List<EntityLink> els = new ArrayList<EntityLink>();
		Long prEntityTypeId = entityTypeHash.get("PROJECT");

		while (it1.hasNext()) {
			pairs1 = (Map.Entry) it1.next();
			tf = (String) pairs1.getKey(); // tf --> target field
			fos = new ArrayList<FieldOption>();
			gif = importer.getFieldConf(tf);
			valueMap = (Map<String, String>) pairs1.getValue();
			if (valueMap != null) {
				for (Map.Entry<String, String> stringStringEntry : valueMap
						.entrySet()) {
					pairs2 = (Map.Entry) stringStringEntry;
					sfValue = (String) pairs2.getKey(); // source value
					tfValue = (String) pairs2.getValue(); // target value

					if (tfValue != null
							&& tfValue.equals(ImporterConstants.COPY_SOURCE_VALUE)) { 
						// handle COPY_SOURCE_VALUE
						value = targetFieldHash.get(tf).get(sfValue);

						// A target value of COPY_SOURCE_VALUE with no existing option creates a
						// category, release or custom field option named after the source value.
						// Any other field throws.
						if (value == null) {
							if (tf.equals("CATEGORY")) {
								newCats.add(EntityFiller.fillCategory(null, sfValue, null));
							} else if (tf.equals("RELEASE")) {
								newReleases.add(EntityFiller.fillRelease(null, sfValue, defaultReleaseStatusId));
							} else if (gif != null
									&& gif.getCustomFieldId() != null) {
								
								if (newTargetFieldHash.get(tf) == null) {
									newTargetFieldHash
											.put(tf,
													new HashMap<String, FieldOption>());
								}
								fos.addAll(Util.fillImportedFieldOption(
										importer, targetFieldHash.get(tf), gif,
										sfValue, newTargetFieldHash.get(tf)));
							} else {
								throw new RMsisException(
										"Field value is not supposed to be created");
							}
						}
					}
				}
			}

			if (tf.equals("CATEGORY") && !newCats.isEmpty()) {
				Long categoryEntityTypeId = entityTypeHash.get("CATEGORY");
				insertAll(newCats);
				
				for (Category newCat : newCats) {
					targetFieldHash.get(tf).put(newCat.getName(),
							newCat.getId());
					EntityLink el1 = EntityFiller.fillEntityLink(null, projectId, prEntityTypeId, newCat.getId(), categoryEntityTypeId);
					els.add(el1);
				}
			} else if (tf.equals("RELEASE") && !newReleases.isEmpty()) {
				Long releaseEntityTypeId = entityTypeHash.get("RELEASE");
				insertAll(newReleases);
				
				for (ProjectRelease r : newReleases) {
					targetFieldHash.get(tf).put(r.getName(), r.getId());
					EntityLink el1 = EntityFiller.fillEntityLink(null, projectId, prEntityTypeId, r.getId(), releaseEntityTypeId);
					els.add(el1);
				}
			} else if (!fos.isEmpty()) {
				List<FieldOption> insertable = new ArrayList<FieldOption>();
				// Field options are inserted in rounds. Each round inserts new options with no
				// parent or with a parent that already has an id, which lets their children in
				// next round. The loop ends when a round inserts nothing. Example: a chain A > B >
				// C takes three rounds and one empty round.
				while (true) {
					// some field options might be waiting for their parent. So
					// insert waiting ones later.
					insertable.clear();

					for (FieldOption fo : fos) {
						FieldOption parent = fo.getParentFieldOption();
						if (fo.getId() == null) { // this is a new field option
							if (parent == null) {
								insertable.add(fo);
							} else {
								if (parent.getId() != null) {
									fo.setParentFieldOptionId(parent.getId());
									insertable.add(fo);
								}
							}
						}
					}

					if (!insertable.isEmpty()) {
						insertAll(insertable);
					}

					// New option ids are written back into targetFieldHash so rows can resolve
					// copied source values to option ids.
					if (insertable.isEmpty()) {
						if (newTargetFieldHash.get(tf) != null) {
							String optionName;
							FieldOption fo;
							Map.Entry pairs3;
							for (Object entrySet : newTargetFieldHash.get(tf)
									.entrySet()) {
								pairs3 = (Map.Entry) entrySet;
								optionName = (String) pairs3.getKey();
								fo = (FieldOption) pairs3.getValue();
								targetFieldHash.get(tf).put(optionName,
										fo.getId());
							}
						}
						break;
					}
				}

			}
		}

		if (!els.isEmpty()) {
			insertAll(els);
		}
	}
	
	/**
	 * The whole import runs in one stateless transaction, and any failure rolls everything back.
	 * Rows that resolve to an existing requirement are updated. The others are inserted with
	 * unique ids continuing from the project counter, and the counter is written once at the end.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void importMap(RequirementImporter importer) throws RMsisException {
		statelessSessionFactory.getSession().beginTransaction();
		try{
			Long projectId = importer.getProjectId(); 
			boolean isPlanned = importer.isPlanned;
			
			Project project = (Project) statelessSessionFactory.getSession().get(Project.class, projectId);
			
			ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProjectStateless(project.getId());
			
			Long lastUniqueId = projectRequirementCounter.getCount();
			
			List<Requirement> requirements = new ArrayList<Requirement>();
			List<Requirement> insertRequirements = new ArrayList<Requirement>();
			List<Requirement> updateRequirements = new ArrayList<Requirement>();
			List<RequirementHierarchy> rhs = new ArrayList<RequirementHierarchy>();
			Map<Long, Requirement> uniqueIdReqMap = new HashMap<Long, Requirement>();
			Map<Long, RequirementHierarchy> uniqueIdRHMap = new HashMap<Long, RequirementHierarchy>();
			Map<Long, List<Long>> uniqueIdCategoryIdsMap = new HashMap<Long, List<Long>>();
			Map<Long, List<Long>> reqIdCategoryIdsMap = new HashMap<Long, List<Long>>();
			Map<Long, Long> uniqueIdReleaseIdMap = new HashMap<Long, Long>();
			Map<Long, Long> reqIdReleaseIdMap = new HashMap<Long, Long>();
			// Insertion order is kept. Levels are applied by indenting, and indent attaches a row
			// to its previous sibling, so rows are processed in file order.
			Map<Long, Integer> uniqueIdLevelMap = new LinkedHashMap<Long, Integer>();
			Map<Long, Integer> reqIdLevelMap = new LinkedHashMap<Long, Integer>();
			Map<Long, Requirement> idRequirementMap = new HashMap<Long, Requirement>();
			
			Long userId = security.getUserId();
			Integer zeroLevelOrder = getLastZeroLevelOrder(projectId);
			Map<String, Long> entityTypeHash = entityTypeManager.getNameIdHash();
			Long reqEntityTypeId = entityTypeHash.get("REQUIREMENT");
			Long defaultPriorityId = priorityManager.getDefaultOptionId();
			Long defaultCriticalityId = criticalityManager.getDefaultOptionId();
			Long defaultFeasibilityId = feasibilityManager.getDefaultOptionId();
			Long defaultTechnicalRiskId = technicalRiskManager.getDefaultOptionId();
			Long defaultStatusId = requirementStatusDao.getDefaultRequirementStatusId(isPlanned);
			List<Long> reqIds = importer.reqIds; 
			MultiValueMap reverseFieldMapping = importer.getReverseFieldMapping();
			List<String> extraFields = new ArrayList<String>(importer.getInternalFields());
			Set fields = reverseFieldMapping.keySet();
			extraFields.removeAll(fields);
			
			updateSourceTargetValueMap(importer, entityTypeHash);
			
			List<Map<String, Object>> rows = importer.getTransformedRows();
			TimeTracking timeTracking = configDao.getTimeTracking();
			
			boolean hasReqIdMapped = reverseFieldMapping.containsKey("ID");
			boolean hasReqExternalIdMapped = reverseFieldMapping.containsKey("REQ_EXTERNAL_ID");
			boolean hasCategoryMapped = reverseFieldMapping.containsKey("CATEGORY");
			boolean hasReleaseMapped = reverseFieldMapping.containsKey("RELEASE");
			boolean hasLevelMapped = reverseFieldMapping.containsKey("REQ_LEVEL");
			
			List<RequirementField> rfs = requirementFieldManager.getByEntityIdsStateless(reqIds);
			MultiKeyMap reqIdFieldIdRFMap = Util.getEntityIdFieldIdEFMap(rfs);
			MultiValueMap<Requirement, RequirementField> reqRFMap = new MultiValueMap<Requirement, RequirementField>();
			List<RequirementField> sRFs = new ArrayList<RequirementField>();
			List<RequirementField> dRFs = new ArrayList<RequirementField>();
			List<RequirementField> newRFs = new ArrayList<RequirementField>();
			Map<Long, RequirementFieldStructure> uidRFSMap = new HashMap<Long, RequirementFieldStructure>();
			
			for(Map<String, Object> row: rows){
				// lastUniqueId is passed by value. The new row's uniqueId is read back to advance
				// it.
				Requirement req = fillImportedMap(project, lastUniqueId, isPlanned, row, importer, new ArrayList<String>(fields), timeTracking);
				
				if(req.getId() == null){
					insertRequirements.add(req);
					
					lastUniqueId = req.getUniqueId();
					
					// filling requirement hierarchy information					
					if(isPlanned){
						RequirementHierarchy rh = new RequirementHierarchy();
						rh.setOrder(++zeroLevelOrder);
						rhs.add(rh);
						uniqueIdRHMap.put(lastUniqueId, rh);
					}
					
					// setting default values
					for(String extraField : extraFields){
						if(extraField.equals("REQ_PRIORITY")){
							req.setPriorityId(defaultPriorityId);
						}else if(extraField.equals("REQ_CRITICALITY")){
							req.setCriticalityId(defaultCriticalityId);
						}else if(extraField.equals("REQ_FEASIBILITY")){
							req.setFeasibilityId(defaultFeasibilityId);
						}else if(extraField.equals("REQ_TECHNICAL_RISK")){
							req.setTechnicalRiskId(defaultTechnicalRiskId);
						}else if(extraField.equals("REQ_STATUS")){
							req.setRequirementStatusId(defaultStatusId);
						}
					}
				}else{
					updateRequirements.add(req);
				}
				
				uniqueIdReqMap.put(req.getUniqueId(),req);
				
				List<Long> categoryIds = Util.getListOfLongs(row.get("CATEGORY"));
				
				if(categoryIds != null && !categoryIds.isEmpty()){
					if(req.getId() == null){
						uniqueIdCategoryIdsMap.put(req.getUniqueId(), categoryIds);
					}else{
						reqIdCategoryIdsMap.put(req.getId(), categoryIds);
					}
				}
				
				if(req.getId() == null){
					Util.importCustomFields(RequirementField.class, req, importer.cfs, importer.fieldTypeHash, 
							reverseFieldMapping, row, reqIdFieldIdRFMap, dRFs, sRFs, newRFs, 
							reqRFMap, req.getIsLocked());
				}else{
					List<RequirementField> saveRFs = new ArrayList<RequirementField>();
					List<RequirementField> deleteRFs = new ArrayList<RequirementField>();
					List<RequirementField> insertRFs = new ArrayList<RequirementField>();
					Util.importCustomFields(RequirementField.class, req, importer.cfs, importer.fieldTypeHash, 
							reverseFieldMapping, row, reqIdFieldIdRFMap, deleteRFs, saveRFs, insertRFs, 
							reqRFMap, req.getIsLocked());
					uidRFSMap.put(req.getUniqueId(), new RequirementFieldStructure(saveRFs, insertRFs, deleteRFs));
				}
				
				if(isPlanned){
					Long releaseId = Util.getLong(row.get("RELEASE"));
					
					if(releaseId != null){
						if(req.getId() == null){
							uniqueIdReleaseIdMap.put(req.getUniqueId(), releaseId);
						}else{
							reqIdReleaseIdMap.put(req.getId(), releaseId);
						}
					}
					
					Integer level = Util.getInteger(row.get("REQ_LEVEL"));
					
					if(level != null){
						if(req.getId() == null){
							uniqueIdLevelMap.put(req.getUniqueId(), level);
						}else{
							reqIdLevelMap.put(req.getId(), level);
							idRequirementMap.put(req.getId(), req);
						}
					}
				}
			}
			
			// Hierarchy rows are inserted first so their ids exist before requirements reference
			// them.
			if(!rhs.isEmpty()){
				insertAll(rhs);
				
				for(Map.Entry<Long, RequirementHierarchy> pairs: uniqueIdRHMap.entrySet()){
			    	Long uniqueId = pairs.getKey();
			    	RequirementHierarchy rh = pairs.getValue();
			    	Requirement req = uniqueIdReqMap.get(uniqueId);
			    	req.setRequirementHierarchy(rh);
			    	req.setRequirementHierarchyId(rh.getId());
			    }				
			}
			
			if(!insertRequirements.isEmpty()){
				insertAll(insertRequirements);
				requirements.addAll(insertRequirements);
			}
			
			if(!updateRequirements.isEmpty()){
				updateAll(updateRequirements);
				requirements.addAll(updateRequirements);
			}
			
			if(!requirements.isEmpty()){
				List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
				List<Object> cis = new ArrayList<Object>();
				
				for(Requirement req: requirements){
					cgs.add(EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
				}
				
				insertAll(cgs);
				
				int count = requirements.size();
				for(int i=0;i<count;i++){
					Requirement req = requirements.get(i);
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "REQ_TEXT", "IMPORT", null, null, null, req.getText(), null, req.getId(), null, null, cgs.get(i).getId()));
				}
				insertAll(cis);
			}
			
			List<EntityLink> els = new ArrayList<EntityLink>();
			List<EntityLink> removeEls = new ArrayList<EntityLink>();
			List<EntityLink> updateEls = new ArrayList<EntityLink>();
			
			if(hasCategoryMapped){
				Long categoryEntityTypeId = entityTypeHash.get("CATEGORY");
				
				if(!uniqueIdCategoryIdsMap.isEmpty()){
					for(Map.Entry<Long, List<Long>> pairs: uniqueIdCategoryIdsMap.entrySet()){
				    	Long uniqueId = pairs.getKey();
				    	List<Long> categoryIds = pairs.getValue();
				    	Requirement req = uniqueIdReqMap.get(uniqueId);
				    	
				    	for(Long categoryId: categoryIds){
				    		els.add(EntityFiller.fillEntityLink(null, req.getId(), reqEntityTypeId, categoryId, categoryEntityTypeId));
				    	}
				    }
				}
				
				if(hasReqIdMapped || hasReqExternalIdMapped){
					List<EntityLink> rcEls = entityLinkManager.getByEntityIdsLongStateless(reqIds, reqEntityTypeId, categoryEntityTypeId);
					
					MultiValueMap<Long, Long> eReqIdCategoryIdsMap = new MultiValueMap<Long, Long>();
					MultiKeyMap reqIdCatIdElMap = new MultiKeyMap();
					
					for(EntityLink rcEl: rcEls){
						eReqIdCategoryIdsMap.put(rcEl.getEntityId(), rcEl.getLinkedEntityId());
						reqIdCatIdElMap.put(rcEl.getEntityId(), rcEl.getLinkedEntityId(), rcEl);
					}
					
					// Category links of existing requirements are diffed against the row. Example:
					// existing {1, 2} and row {2, 3} add 3 and remove the link to 1. A row with no
					// categories removes all of that requirement's category links.
					for(Long reqId: reqIds){ 
						List<Long> nCatIds = reqIdCategoryIdsMap.get(reqId);
						List<Long> eCatIds = eReqIdCategoryIdsMap.get(reqId);
						List<Long> newCatIds = new ArrayList<Long>();
						List<Long> removeCatIds = new ArrayList<Long>();
						
						if(eCatIds == null){
							if(nCatIds != null){
								newCatIds.addAll(nCatIds);
							}
						}else if (nCatIds == null){
							removeCatIds.addAll(eCatIds);
						}else{
							newCatIds.addAll(nCatIds);
							newCatIds.removeAll(eCatIds);
							eCatIds.removeAll(nCatIds);
							removeCatIds.addAll(eCatIds);
						}
						
						for(Long newCatId: newCatIds){
							els.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, newCatId, categoryEntityTypeId));
						}
						
						for(Long removeCatId: removeCatIds){
							removeEls.add((EntityLink)reqIdCatIdElMap.get(reqId,removeCatId));
						}
					}
				}
			}
			
			if(hasReleaseMapped){
				Long releaseEntityTypeId = entityTypeHash.get("RELEASE");
				
				if(!uniqueIdReleaseIdMap.isEmpty()){
					for(Map.Entry<Long, Long> pairs: uniqueIdReleaseIdMap.entrySet()){
				    	Long uniqueId = pairs.getKey();
				    	Long releaseId = pairs.getValue();
				    	Requirement req = uniqueIdReqMap.get(uniqueId);
				    	els.add(EntityFiller.fillEntityLink(null, req.getId(), reqEntityTypeId, releaseId, releaseEntityTypeId));
				    }
				}
				
				if(hasReqIdMapped || hasReqExternalIdMapped){
					List<EntityLink> rrEls = entityLinkManager.getByEntityIdsLongStateless(reqIds, reqEntityTypeId, releaseEntityTypeId);
					Map<Long, Long> eReqIdReleaseIdMap = new HashMap<Long, Long>();
					MultiKeyMap reqIdReleaseIdElMap = new MultiKeyMap();
					
					for(EntityLink rrEl: rrEls){
						eReqIdReleaseIdMap.put(rrEl.getEntityId(), rrEl.getLinkedEntityId());
						reqIdReleaseIdElMap.put(rrEl.getEntityId(), rrEl.getLinkedEntityId(), rrEl);
					}
					
					for(Long reqId: reqIds){ 
						Long nReleaseId = reqIdReleaseIdMap.get(reqId);
						Long eReleaseId = eReqIdReleaseIdMap.get(reqId);
						
						// Release works the same way. A missing release removes the link, and a
						// different one rewrites the existing link in place.
						if(nReleaseId == null){
							if(eReleaseId != null){
								removeEls.add((EntityLink)reqIdReleaseIdElMap.get(reqId,eReleaseId));
							}
						}else if (eReleaseId == null){
							els.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, nReleaseId, releaseEntityTypeId));
						}else if(!nReleaseId.equals(eReleaseId)){
							EntityLink el = (EntityLink) reqIdReleaseIdElMap.get(reqId,eReleaseId); 
							el.setLinkedEntityId(nReleaseId);
							updateEls.add(el);
						}
					}
				}
			}
			
			if(hasLevelMapped){
				if(!uniqueIdLevelMap.isEmpty()){
					for(Map.Entry<Long, Integer> pair: uniqueIdLevelMap.entrySet()){
						Long uniqueId = pair.getKey();
						Integer level = pair.getValue();
						Requirement req = uniqueIdReqMap.get(uniqueId);
						
						// New rows start at the top level, so indenting level times reaches the
						// wanted level. A failed indent is logged and stops only this row's
						// adjustment.
						while(level>0){
							try {
								indentRequirementStateless(projectId, req.getId());
								--level;
							} catch (Exception e) {
								Util.handleException(e, new HashMap<String, Object>(), log);
								break;
							} 
						}
					}
				}
				
				if((hasReqIdMapped || hasReqExternalIdMapped) && !reqIdLevelMap.isEmpty()){
					for(Map.Entry<Long, Integer> pair: reqIdLevelMap.entrySet()){
						Long id = pair.getKey();
						Integer level = pair.getValue();
						Requirement req = idRequirementMap.get(id);
						RequirementHierarchy rh = req.getRequirementHierarchy();
						
						// Moves one step at a time toward the wanted level. Example: originalLevel
						// 3 and level 1 outdent twice, while level counts up to 3. A failure is
						// logged and stops this row only.
						if(level >= 0){
							int originalLevel = rh.getLevel();
							
							if(originalLevel > level){
								while(originalLevel > level){
									try {
										outdentRequirementStateless(projectId, req.getId());
										++level;
									} catch (Exception e) {
										Util.handleException(e, new HashMap<String, Object>(), log);
										break;
									} 
								}
							}else{
								while(originalLevel < level){
									try {
										indentRequirementStateless(projectId, req.getId());
										--level;
									} catch (Exception e) {
										Util.handleException(e, new HashMap<String, Object>(), log);
										break;
									} 
								}
							}
						}
					}
				}
			}
			
			for(RequirementFieldStructure requirementFieldStructure: uidRFSMap.values()){
				newRFs.addAll(requirementFieldStructure.getInsertRequirementFields());
				sRFs.addAll(requirementFieldStructure.getSaveRequirementFields());
				dRFs.addAll(requirementFieldStructure.getDeleteRequirementFields());
			}
			
			postImportCustomFields(newRFs, sRFs, dRFs, reqRFMap);
			
			if(!els.isEmpty()){
				insertAll(els);
			}
			
			if(!removeEls.isEmpty()){
				removeAll(removeEls);
			}
			
			if(!updateEls.isEmpty()){
				updateAll(updateEls);
			}
			
			// Imported requirements that carry an external id are locked.
			for (Requirement requirement : requirements) {				
				String externalId = requirement.getExternalId();
				if(externalId != null && !externalId.trim().isEmpty()){
					requirement.setIsLocked(true);
				}
			}

			updateAll(requirements);
			requirementCounterManager.updateStateless(projectRequirementCounter, lastUniqueId);
		}catch(Exception e){
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
			throw new RMsisException(e.getMessage(),e);
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();
	}
	
	/**
	 * New requirements only have ids after insert, so each field gets its entity id here. An id of
	 * null or 0 means insert; anything else is an update.
	 */
	private void postImportCustomFields(List<RequirementField> newEFs, List<RequirementField> sEFs, List<RequirementField> dEFs, MultiValueMap<Requirement, RequirementField> entityEFMap){
		if(!newEFs.isEmpty() || !sEFs.isEmpty())	{
			Map entityEFListMap = entityEFMap.getMap();
			List<RequirementField> EFs = null;
			Requirement entity = null;
			
			for(Object key: entityEFListMap.keySet()){
				entity = (Requirement)key;
				EFs = (List<RequirementField>) entityEFListMap.get(entity);
				
				for(RequirementField EF: EFs){
					EF.setEntityIdValue(entity.getId()); 
				}
			}
			
			newEFs.addAll(sEFs);
			
			if(!newEFs.isEmpty()){
				for(RequirementField field: newEFs) {
					if(field.getId()==null || field.getId().equals(0L)) {
						statelessSessionFactory.getSession().insert(field);
					} else {
						statelessSessionFactory.getSession().update(field);
					}
				}
			}
		}
		
		if(!dEFs.isEmpty()) {
			removeAll(dEFs);
		}
	}
	
	/**
	 * Stateless sessions do not run the usual entity lifecycle. Timestamps are set here: createdAt
	 * only when missing, updatedAt always.
	 */
	private void insertAll(Collection collection) {
		for (Object o : collection) {
			if(o instanceof TimestampableEntity) {
				if(((TimestampableEntity ) o).getCreatedAt() == null) {
					((TimestampableEntity ) o).setCreatedAt(new Date());
				}
				((TimestampableEntity ) o).setUpdatedAt(new Date());
			}
			statelessSessionFactory.getSession().insert(o);
		}
	}
	
	private void updateAll(Collection collection) {
		for (Object o : collection) {
			if(o instanceof TimestampableEntity) {
				((TimestampableEntity ) o).setUpdatedAt(new Date());
			}
			statelessSessionFactory.getSession().update(o);
		}
	}
	
	private void removeAll(Collection collection) {
		for (Object o : collection) {
			statelessSessionFactory.getSession().delete(o);
		}
	}
	
	/**
	 * Fills a requirement from one import row: an existing one from importer.getRequirement,
	 * otherwise a new one. Text and description of an existing locked requirement are left
	 * unchanged. Reporter, creation date and key alias are set only on new rows.
	 */
	private Requirement fillImportedMap(Project project, Long lastUniqueId, boolean isPlanned, Map<String, Object> row, RequirementImporter importer, List<String> fields, TimeTracking timeTracking) throws RMsisException{
		Long userId = security.getUserId();
		
		Requirement req = importer.getRequirement(row);
		if(req == null){
			req = new Requirement();
		}
		
		for(String field : fields){
			Object value = row.get(field);
			
			// requirement summary
			if(field.equals("REQ_TEXT")){
				if(req.getId() != null && req.getIsLocked())
					continue;
				
				String summary = Util.getString(value);
				if(summary == null)
					throw new RMsisException("Requirement Summary is a required field.");
				if(configDao.isRequirementSummaryRte()){
					req.setHtmlText(Util.nlToBr(summary, false));
					req.setPlainText(Util.getHTMLToPlainText(summary));
				}else{
					req.setHtmlText(summary);
					req.setPlainText(summary);
				}
				
			//requirement description	
			}else if(field.equals("REQ_DESCRIPTION")){
				if(req.getId() != null && req.getIsLocked())
					continue;
				
				String description = Util.getString(value);
				req.setDescription(Util.nlToBr(description, false));
				req.setPlainDescription(Util.getHTMLToPlainText(description));
				
			//requirement effort	
			}else if(field.equals("REQ_EFFORT")){
				// A missing effort value is parsed as "0".
				String valueStr = "0";
				if(value != null)
					valueStr = value.toString();
				Double effort = timeTracking.parseEffort(valueStr);
				req.setEffort(effort);
				
			//requirement actual effort
			}else if(field.equals("REQ_ACTUAL_EFFORT")){
				String valueStr = "0";
				if(value != null)
					valueStr = value.toString();
				Double actualEffort = timeTracking.parseEffort(valueStr);
				req.setActualEffort(actualEffort);
				
			//requirement size	
			}else if(field.equals("REQ_SIZE")){
				Double size = Util.getDouble(value);
				req.setSize(size);
				
			//requirement priority
			}else if(field.equals("REQ_PRIORITY")){
				Long priorityId = Util.getLong(value);
				if(priorityId == null)
					throw new RMsisException("Requirement priority is required.");
				else
					req.setPriorityId(priorityId);
				
			//requirement criticality
			}else if(field.equals("REQ_CRITICALITY")){
				Long criticalityId = Util.getLong(value);
				req.setCriticalityId(criticalityId);
				
			//requirement technical risk
			}else if(field.equals("REQ_TECHNICAL_RISK")){
				Long technicalRiskId = Util.getLong(value);
				req.setTechnicalRiskId(technicalRiskId);
				
			//requirement status
			}else if(field.equals("REQ_STATUS")){
				Long statusId = Util.getLong(value);
				req.setRequirementStatusId(statusId);
				
			//requirement feasibilty	
			}else if(field.equals("REQ_FEASIBILITY")){
				Long feasibilityId = Util.getLong(value);
				req.setFeasibilityId(feasibilityId);
				
			//requirement reporter
			}else if(field.equals("REQ_REPORTER") && req.getId() == null){
				Long reporterId = Util.getLong(value);
				if(reporterId != null)
					req.setOwnerId(reporterId);
				
			//requirement created at
			}else if(field.equals("CREATED_AT") && req.getId() == null){
				Long createdAtTimestamp = Util.getLong(value);
				Date createdAt = new Date();
				if(createdAtTimestamp != null)
					createdAt = new Date(createdAtTimestamp);
				req.setCreatedAt(createdAt);
				
			//requirement key alias
			}else if(field.equals("KEY_ALIAS") && req.getId() == null){
				req.setKeyAlias(Util.getString(value));
				
			//requirement assignee
			}else if(field.equals("REQ_ASSIGNEE")){
				Long assingneeId = Util.getLong(value);
				req.setAssigneeId(assingneeId);
				
			//requirement external id
			}else if(field.equals("REQ_EXTERNAL_ID")){
				req.setExternalId(Util.getString(value));
			}
		}
		
		// New rows take the next unique id, the project, the planned flag, and the importing user
		// as owner when no reporter was given.
		if(req.getId() == null){
			req.setProjectId(project.getId());
			lastUniqueId++;
			req.setUniqueId(lastUniqueId);
			req.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), lastUniqueId));
			req.setIsPlanned(isPlanned);
			if(req.getOwnerId() == null)
				req.setOwnerId(userId);
		}
		
		return req;
	}
	
	@Override
	public List<Requirement> getByUniqueIds(Long projectId, Collection<Long> uniqueIds, boolean sorting) {
		String query = new StringBuilder("from Requirement r where r.projectId=:projectId and ").append(SQLRestrictions.inQuery("r.uniqueId", uniqueIds)).append(" and r.remove=false").toString();
		
		if(sorting){
			query = new StringBuilder(query).append(" order by r.id asc").toString();
		}
		
		return getSessionFactory().getCurrentSession().createQuery(query).setParameter("projectId",projectId).list();
	}

	@Override
	public List<Requirement> getByUniqueIds(Long projectId,	Collection<Long> uniqueIds) {
		return getByUniqueIds(projectId, uniqueIds, false);
	}
	
	/**
	 * Only planned requirements are validated. Parents may need confirmation, and workflow
	 * problems are collected per kind and thrown together. Unplanned requirements pass unchecked
	 * unless the list is empty.
	 */
	@SuppressWarnings("unchecked")
	private boolean validateBulkOperation(List<Requirement> requirements, Long optionId, String fieldName, final boolean isPlanned, final Boolean confirmForLeaf, Map result) throws RMsisException{
		boolean isValid = true;
		Long userId = security.getUserId();

		if(!requirements.isEmpty()){
			if(isPlanned){
				final List notLeaf = new ArrayList();
				final List notWTDefined = new ArrayList();
				final List wtDenied = new ArrayList();
				final List reqsMustBeAssigned	= new ArrayList();
				final List lockedReqs = new ArrayList();
				final List accessDenied = new ArrayList();		
				final List leafOperated = Arrays.asList(new String[]{"CATEGORY","RELEASE", "REQ_PRIORITY", "REQ_CRITICALITY", "REQ_TECHNICAL_RISK", "REQ_STATUS", "REQ_FEASIBILITY", "REQ_ASSIGNEE", "REQ_REPORTER"});
				final List nonleafOperated = Arrays.asList(new String[]{"REQUIREMENT_USER_SOURCE", "REQUIREMENTSOURCE"});
				
				if(!leafOperated.contains(fieldName)){
					if(nonleafOperated.contains(fieldName)){
						for(Requirement requirement : requirements){
							if(!Util.canEditRequirement(requirement, userId, security))
								accessDenied.add(requirement);
						}
					}else if(fieldName.startsWith("CustomField-")){
						Long customFieldId = Util.getLong(Util.getFixFormatString("CustomField-", fieldName));
						CustomField customField = customFieldManager.get(customFieldId);
						
						for(Requirement req : requirements){
							if(req.getIsLocked()){
								if(!Boolean.TRUE.equals(customField.getIsEditableForCommitted()))
									lockedReqs.add(req);
							}
						}
					}else{
						throw new RMsisException(ET.BULK_OPR_ON_THIS_FIELD_NOT_SUPPORTED, FieldName.get(fieldName));
					}
					
				}else{
					Long wfId = null;
					Long assignedStatusId = null;
					if(fieldName.equals("REQ_STATUS") || fieldName.equals("REQ_ASSIGNEE")){
						wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
						assignedStatusId = requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, true);
					}
					
					for(Requirement requirement : requirements){
						RequirementHierarchy rh = requirement.getRequirementHierarchy();
						
						if(!rh.getIsLeaf()){
							notLeaf.add(requirement);
						}else if(!Util.canEditRequirement(requirement, userId, security)){
							accessDenied.add(requirement);
						}else if(fieldName.equals("REQ_STATUS") || fieldName.equals("REQ_ASSIGNEE")){
							try{
								Long assigneeId = null;
								Long statusId = optionId;
								if(fieldName.equals("REQ_ASSIGNEE")){
									assigneeId = optionId;
									statusId = assignedStatusId;
								}
								
								// canDoTransition reports failures by throwing, and the error code
								// decides which list the requirement goes to.
								workflowTransitionDao.canDoTransition(requirement, wfId, requirement.getRequirementStatusId(), statusId, assigneeId, true);
							}catch(RMsisException re){
								if(re.getErrorCode() == ET.WORKFLOW_TRANSITION_NOT_DEFINED){
									notWTDefined.add(requirement);
								}else if(re.getErrorCode() == ET.WORKFLOW_TRANSITION_ACCESS_DENIED){
									wtDenied.add(requirement);
								}else if(re.getErrorCode() == ET.REQUIREMENT_MUST_BE_ASSIGNED){
									reqsMustBeAssigned.add(requirement);
								}
							}
						}
					}
				}
					
				if(!notLeaf.isEmpty()){
					isValid = handleLeafOnlyOperation(requirements.size() == notLeaf.size(), confirmForLeaf, result);
				}
				
				if(isValid){
					if(!accessDenied.isEmpty()){
						throw new RMsisException(ET.BULK_OPR_ACCESS_DENIED, accessDenied);
					}else if(!notWTDefined.isEmpty() || !wtDenied.isEmpty() || !reqsMustBeAssigned.isEmpty()){
						List exs = new ArrayList();
						if(!notWTDefined.isEmpty()){
							exs.add(new RMsisException(ET.WORKFLOW_TRANSITION_NOT_DEFINED, notWTDefined));
						}
						if(!wtDenied.isEmpty()){
							exs.add(new RMsisException(ET.WORKFLOW_TRANSITION_ACCESS_DENIED, wtDenied));
						}
						if(!reqsMustBeAssigned.isEmpty()){
							exs.add(new RMsisException(ET.REQUIREMENT_MUST_BE_ASSIGNED, reqsMustBeAssigned));
						}
						
						throw new RMsisException(ET.MULTI_EXCEPTION, exs);
					}else if(!lockedReqs.isEmpty()){
						throw new RMsisException(ET.OPR_NOT_ALLOWED_FOR_LOCKED_REQS, lockedReqs);
					}
				}
			}
		}else{
			throw new RMsisException(ET.REQS_NOT_FOUND, null);
		}
		
		return isValid;
	}
	
	/**
	 * Single-value fields take optionId. Multi-value fields add the ids in checked and remove
	 * those in unchecked. Release or custom field value 0 or null clears the value.
	 */
	@Override
	public List<Requirement> bulkOperation(Long orgId, Long projectId, List<Long> ids, String fieldName, 
			Long optionId, List<Long> checked, List<Long> unchecked, List<Long> middleChecked, 
			boolean isPlanned, Boolean confirmForLeaf, Map result) throws RMsisException {
		List<Requirement> reqs = getByRequirementIds(ids, false, isPlanned);
		Long userId = security.getUserId();
		
		boolean isValid = validateBulkOperation(reqs, optionId, fieldName, isPlanned, confirmForLeaf, result);
		
		if (!isValid) return reqs;
		
		if (optionId != null || (checked != null && !checked.isEmpty()) || 
				(unchecked != null && !unchecked.isEmpty()) || (middleChecked != null && !middleChecked.isEmpty()) ||
				(optionId == null && fieldName.startsWith("CustomField-"))){
			List<Long> reqIds = Util.getDomainIdList(reqs);
			Map entityTypeHash = entityTypeManager.getNameIdHash();
			Long reqEntityTypeId = (Long)entityTypeHash.get("REQUIREMENT");
			Long releaseEntityTypeId = (Long)entityTypeHash.get("RELEASE");
			Long categoryEntityTypeId = (Long)entityTypeHash.get("CATEGORY");
			Long internalSourceTypeId = (Long)entityTypeHash.get("REQUIREMENT_USER_SOURCE");
			Long externalSourceTypeId = (Long)entityTypeHash.get("REQUIREMENTSOURCE");
			
			List<EntityLink> els = null;
			EntityLink el = null;
			List<EntityLink> removeEls = new ArrayList<EntityLink>();
			List<EntityLink> newEls = new ArrayList<EntityLink>();
			
			MultiValueMap eReqIdEntityIdsMap = new MultiValueMap();
			MultiKeyMap reqIdEntityIdElMap = new MultiKeyMap();
			
			if (fieldName.equals("RELEASE") || fieldName.equals("CATEGORY") || 
					fieldName.equals("REQUIREMENT_USER_SOURCE") || fieldName.equals("REQUIREMENTSOURCE")){
				Long entityTypeId = null;
				
				if (fieldName.equals("RELEASE")) {
					entityTypeId = releaseEntityTypeId;
				} else if (fieldName.equals("CATEGORY")) {
					entityTypeId = categoryEntityTypeId;
				} else if (fieldName.equals("REQUIREMENT_USER_SOURCE")) {
					entityTypeId = internalSourceTypeId;
				} else if (fieldName.equals("REQUIREMENTSOURCE")) {
					entityTypeId = externalSourceTypeId;
				}
				
				els = entityLinkManager.getByEntityIdsLong(reqIds, reqEntityTypeId, entityTypeId);
				for (Iterator<EntityLink> it = els.iterator(); it.hasNext();){
					el = it.next();
					eReqIdEntityIdsMap.put(el.getEntityId(), el.getLinkedEntityId());
					reqIdEntityIdElMap.put(el.getEntityId(), el.getLinkedEntityId(), el);
				}
			}
			
			Long customFieldId = null;
			RequirementField rf = null;
			MultiValueMap reqIdRFMap = new MultiValueMap();
			MultiValueMap reqIdFieldValuesMap = new MultiValueMap();
			MultiKeyMap reqIdFieldValueRFMap = new MultiKeyMap();
			
			List<RequirementField> rfs = null;
			List<RequirementField> newRFs = new ArrayList<RequirementField>();
			List<RequirementField> removeRFs = new ArrayList<RequirementField>();
			
			if (isPlanned && fieldName.startsWith("CustomField-")){
				customFieldId = Util.getLong(Util.getFixFormatString("CustomField-", fieldName));
				
				rfs = requirementFieldManager.getByEntityIdsAndFieldId(reqIds, customFieldId);
				for (Iterator<RequirementField> it = rfs.iterator(); it.hasNext();){
					rf = it.next();
					reqIdRFMap.put(rf.getRequirementId(), rf);
					reqIdFieldValuesMap.put(rf.getRequirementId(), Util.getLong(rf.getValue()));
					reqIdFieldValueRFMap.put(rf.getRequirementId(), Util.getLong(rf.getValue()), rf);
				}
			}
			
			Map optionHash = null;
			if (fieldName.equals("RELEASE")) optionHash = projectReleaseManager.getIdNameHashByProjectId(projectId, false);
			else if (fieldName.equals("CATEGORY")) optionHash = categoryManager.getIdNameHashByProjectId(projectId); 
			else if (fieldName.equals("REQ_PRIORITY")) optionHash = priorityManager.getIdNameHash();
			else if (fieldName.equals("REQ_CRITICALITY")) optionHash = criticalityManager.getIdNameHash();
			else if (fieldName.equals("REQ_TECHNICAL_RISK")) optionHash = technicalRiskManager.getIdNameHash();
			else if (fieldName.equals("REQ_STATUS")) optionHash = requirementStatusDao.getIdNameHash(isPlanned);
			else if (fieldName.equals("REQ_FEASIBILITY")) optionHash = feasibilityManager.getIdNameHash();
			else if (fieldName.equals("REQ_ASSIGNEE")) optionHash = userManager.getUsersIdUsernameHashByProjectId(projectId);
			else if (fieldName.equals("REQ_REPORTER")) optionHash = userManager.getUsersIdUsernameHashByProjectId(projectId);
			else if (fieldName.startsWith("CustomField-")) optionHash = fieldOptionManager.getIdOptionHash();
			else if (fieldName.equals("REQUIREMENT_USER_SOURCE")) optionHash = userManager.getIdUsernameMapByOrganizationId(orgId);
			else if (fieldName.equals("REQUIREMENTSOURCE")) optionHash = requirementSourceManager.getIdRequirementSourceNameHashMapByProjectId(projectId);

			
			List cis;
			Long reqId = null;
			Requirement req = null;
			ChangeGroup cg = null;
			
			Map cgciMap = new HashMap();
			for (Iterator<Requirement> it = reqs.iterator(); it.hasNext();) {
				req = it.next();
				cis = new ArrayList();
				reqId = req.getId();
				
				Long eOptionId = null;
				
				if (fieldName.equals("RELEASE")){
					List<Long> eReleaseIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					Long eReleaseId = null;
					if (eReleaseIds != null && !eReleaseIds.isEmpty()){
						eReleaseId = eReleaseIds.get(0);
					}
					
					if (optionId != null && !optionId.equals(0L)){
						if (eReleaseId == null){
							newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, optionId, releaseEntityTypeId));
							cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(optionId), null, optionId, null, null, null));
						} else if (!optionId.equals(eReleaseId)){
							el = (EntityLink)reqIdEntityIdElMap.get(reqId, eReleaseId);
							el.setLinkedEntityId(optionId);
							cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "CHANGE", null, null, (String)optionHash.get(eReleaseId), (String)optionHash.get(optionId), eReleaseId, optionId, null, null, null));
						}
					} else {
						if (eReleaseId != null){
							removeEls.add((EntityLink)reqIdEntityIdElMap.get(reqId, eReleaseId));
							cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(eReleaseId), null, eReleaseId, null, null, null, null));
						}
					}
				} else if (fieldName.equals("CATEGORY")){
					List<Long> eCatIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					if (eCatIds == null) eCatIds = new ArrayList<Long>();
					Collection disjunction = null;
					
					if (unchecked != null && !unchecked.isEmpty() && !eCatIds.isEmpty()){
						disjunction = CollectionUtils.intersection(eCatIds, unchecked);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								el = (EntityLink)reqIdEntityIdElMap.get(reqId, id);
								removeEls.add(el);
								// Links to be deleted are taken out of els, because every link
								// left in els is saved again at the end.
								els.remove(el);
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
							}
						}
					}
					
					if (checked != null && !checked.isEmpty()){
						disjunction = CollectionUtils.subtract(checked, eCatIds);
						if (!disjunction.isEmpty()){
							Long id = null;
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								id = (Long)it2.next();
								newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, id, categoryEntityTypeId));
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
							}
						}
					}
				} else if (fieldName.equals("REQUIREMENTSOURCE")){
					List<Long> eExternalSourceIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					if (eExternalSourceIds == null) eExternalSourceIds = new ArrayList<Long>();
					Collection disjunction = null;
					
					if (unchecked != null && !unchecked.isEmpty() && !eExternalSourceIds.isEmpty()){
						disjunction = CollectionUtils.intersection(eExternalSourceIds, unchecked);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								el = (EntityLink)reqIdEntityIdElMap.get(reqId, id);
								removeEls.add(el);
								els.remove(el);
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
							}
						}
					}
					
					if (checked != null && !checked.isEmpty()){
						disjunction = CollectionUtils.subtract(checked, eExternalSourceIds);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, id, externalSourceTypeId));
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
							}
						}
					}
				} else if (fieldName.equals("REQUIREMENT_USER_SOURCE")){
					List<Long> eInternalSourceIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					if (eInternalSourceIds == null) eInternalSourceIds = new ArrayList<Long>();
					Collection disjunction = null;
					
					if (unchecked != null && !unchecked.isEmpty() && !eInternalSourceIds.isEmpty()){
						disjunction = CollectionUtils.intersection(eInternalSourceIds, unchecked);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								el = (EntityLink)reqIdEntityIdElMap.get(reqId, id);
								removeEls.add(el);
								els.remove(el);
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
							}
						}
					}
					
					if (checked != null && !checked.isEmpty()){
						disjunction = CollectionUtils.subtract(checked, eInternalSourceIds);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, id, internalSourceTypeId));
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
							}
						}
					}
				} else if (fieldName.equals("REQ_PRIORITY")){
					eOptionId = req.getPriorityId();
					req.setPriorityId(optionId);
				} else if (fieldName.equals("REQ_CRITICALITY")){
					eOptionId = req.getCriticalityId();
					req.setCriticalityId(optionId);
				} else if (fieldName.equals("REQ_TECHNICAL_RISK")){
					eOptionId = req.getTechnicalRiskId();
					req.setTechnicalRiskId(optionId);
				} else if (fieldName.equals("REQ_STATUS")){
					eOptionId = req.getRequirementStatusId();
					req.setRequirementStatusId(optionId);
				} else if (fieldName.equals("REQ_FEASIBILITY")){
					eOptionId = req.getFeasibilityId();
					req.setFeasibilityId(optionId);
				} else if (fieldName.equals("REQ_ASSIGNEE")){
					eOptionId = req.getAssigneeId();
					req.setAssigneeId(optionId);
					req.setRequirementStatusId(requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, true));
				} else if (fieldName.equals("REQ_REPORTER")){
					eOptionId = req.getOwnerId();
					req.setOwnerId(optionId);
				} else if (fieldName.startsWith("CustomField-")){
					CustomField cf = customFieldManager.get(customFieldId);
					String fType = fieldTypeManager.getNameById(cf.getFieldTypeId());
					
					if (fType != null && (fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD))){
						List<Long> eOptionIds = (List<Long>)reqIdFieldValuesMap.get(reqId);
						if (eOptionIds == null) eOptionIds = new ArrayList<Long>();
						Collection disjunction = null;
						
						if (unchecked != null && !unchecked.isEmpty() && !eOptionIds.isEmpty()){
							disjunction = CollectionUtils.intersection(eOptionIds, unchecked);
							if (!disjunction.isEmpty()){
								for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
									Long id = (Long)it2.next();
									rf = (RequirementField)reqIdFieldValueRFMap.get(reqId, id);
									removeRFs.add(rf);
									rfs.remove(rf);
									cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
								}
							}
						}
						
						Long id = null;
						if (checked != null && !checked.isEmpty()){
							disjunction = CollectionUtils.subtract(checked, eOptionIds);
							if (!disjunction.isEmpty()){
								for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
									id = (Long)it2.next();
									newRFs.add(EntityFiller.fillRequirementField(null, reqId, cf.getId(), id.toString(), false));
									cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
								}
							}	
						}
					} else if(fType != null && (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.DATE_FIELD))){
						Long eCFOptionId = null;
						rf = null;
						List<RequirementField> eOptions = (List<RequirementField>)reqIdRFMap.get(reqId);
						List<Long> eOptionIds = (List<Long>)reqIdFieldValuesMap.get(reqId);
						if (eOptionIds != null && !eOptionIds.isEmpty()) {
							eCFOptionId = eOptionIds.get(0);
							rf = eOptions.get(0);
						}
						
						if (eCFOptionId == null && optionId != null){
							newRFs.add(EntityFiller.fillRequirementField(null, req.getId(), cf.getId(), optionId.toString(), false));
							if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "CHANGE", null, null, null, (String)optionHash.get(optionId), null, optionId, null, null, null));
							}
						} else if (eCFOptionId != null && optionId != null && !eCFOptionId.equals(optionId)) {
							if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) { 
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "CHANGE", null, null, (String)optionHash.get(eCFOptionId), (String)optionHash.get(optionId), eCFOptionId, optionId, null, null, null));
							}
							rf.setValue(optionId.toString());
						} else if (eCFOptionId != null && ((optionId != null && optionId.equals(0L)) || optionId == null)){
							removeRFs.add(rf);
							rfs.remove(rf);
							if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "UNLINK", null, null, (String)optionHash.get(eCFOptionId), null, eCFOptionId, null, null, null, null));
							}
						}
						
						if (fType.equals(SimpleConstants.DATE_FIELD)) {
							String oldValue = null;
							String newValue = null;
							if (eCFOptionId != null) oldValue = Util.getFormattedDate(new Date(eCFOptionId), "dd MMM yyyy");
							if (optionId != null) newValue = Util.getFormattedDate(new Date(Util.getLong(optionId)), "dd MMM yyyy");
							if (oldValue == null || newValue == null || !oldValue.equals(newValue) || oldValue!=null || newValue!=null) {
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "CHANGE", null, null, oldValue, newValue, null, null, null, null, null));
							}
						}
					}								
				}
				
				// Scalar fields log a CHANGE with option names from optionHash when the old value
				// differs.
				if (eOptionId != null && !eOptionId.equals(optionId)) cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "CHANGE", null, null, (String)optionHash.get(eOptionId), (String)optionHash.get(optionId), eOptionId, optionId, null, null, null));
				if (!cis.isEmpty()) {
					cg = EntityFiller.fillChangeGroup(userId, projectId, reqEntityTypeId, req.getId());
					cgciMap.put(cg, cis);
				}
				req.setUpdatedAt(new Date());
			}
			
			// els still holds the loaded links that are being kept; saving them writes release
			// links changed in place above.
			if (els != null && !els.isEmpty()) newEls.addAll(els);
			if (!newEls.isEmpty()) saveOrUpdateAll(newEls);
			if (!removeEls.isEmpty()) getHibernateTemplate().deleteAll(removeEls);
			
			if (rfs != null && !rfs.isEmpty()) newRFs.addAll(rfs);
			if (!newRFs.isEmpty()) saveOrUpdateAll(newRFs);
			if (!removeRFs.isEmpty()) getHibernateTemplate().deleteAll(removeRFs);
			
			if (!reqs.isEmpty()) saveOrUpdateAll(reqs);  
			
			Util.saveHistoryByMap(cgciMap, getHibernateTemplate());
		}
		
		return reqs;
	}

    /**
     * The requirement must belong to projectId, and the caller needs view permission.
     */
    @Override
    public Requirement addVote(Long projectId, Long reqId) throws RMsisException {
        Long userId = security.getUserId();
        Long orgId = (Long)session.getAttribute("organizationId");
        Requirement req = this.get(reqId);

        if (!req.getProjectId().equals(projectId)) {
            throw new RMsisException("Requirement doesn't extsts in this project");
        }

        if (Util.canViewRequirement(req, userId, security)) {
            requirementUserVoteManager.addVote(projectId, reqId, userId);
            updateRequirementTimestamp(orgId, req, null);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "vote on this requirement");
        }
        return req;
    }

    @Override
    public Requirement removeVote(Long projectId, Long reqId) throws RMsisException {
        Long userId = security.getUserId();
        Long orgId = (Long)session.getAttribute("organizationId");
        Requirement req = this.get(reqId);

        if (!req.getProjectId().equals(projectId)) {
            throw new RMsisException("Requirement doesn't extsts in this project");
        }

        if (Util.canViewRequirement(req, userId, security)) {
            requirementUserVoteManager.removeVote(projectId, reqId, userId);
            updateRequirementTimestamp(orgId, req, null);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "vote on this requirement");
        }
        return req;
    }

    /**
     * An edit permission failure comes first. A committed (locked) requirement then rejects
     * attaching or removing documents.
     */
    @Override
    public void hasAttachPermission(Long projectId, Long entityId, String entityType, Long userId, String operationType) throws RMsisException {
        Requirement req = this.get(entityId);
        if (!Util.canEditRequirement(req, userId, security)) {
            if (operationType.equals("LINK")) {
                throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "update this requirement");
            } else if (operationType.equals("UNLINK")) {
                throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "delete this document");
            } else {
                throw new RMsisException(ET.OPERATION_NOT_SUPPORTED, operationType);
            }
        } else if (req.getIsLocked()) {
            if (operationType.equals("LINK")) {
                throw new RMsisException(ET.REQ_COMMITTED_ATTACH_DOCUMENT, null);
            } else if (operationType.equals("UNLINK")) {
                throw new RMsisException(ET.REQ_COMMITTED_REMOVE_DOCUMENT, null);
            } else {
                throw new RMsisException(ET.OPERATION_NOT_SUPPORTED, operationType);
            }
        }
    }

    @Override
    public void postDocumentAttach(Long projectId, Long entityId, String entityType, Long userId, String operationType, Map result) throws RMsisException {
        if (result != null) {
            Requirement req = this.get(entityId);
            req.setUpdatedAt(new Date());
            save(req);
            result.put("updatedAt", req.getUpdatedAt());
            result.put("baselineStatusMap", Util.fillBaselineStatus(req, null));
        }
    }

    @Override
    public void postCommentInsert(Long orgId, Long reqId, Map result) throws RMsisException {
        Requirement req= this.get(reqId);
        updateRequirementTimestamp(orgId, req, result);
    }

    @Override
    public boolean canEditEntity(Long projectId, Long reqId) throws RMsisException {
        Requirement req = this.get(reqId);

        Long userId = security.getUserId();
        return Util.canEditRequirement(req, userId, security);
    }

    @Override
    public void postCommentRemove(Long orgId, Long reqId, Map result) throws RMsisException {
        Requirement req= this.get(reqId);
        updateRequirementTimestamp(orgId, req, result);
    }

    /*** Requirements with a null feasibility, criticality, technical risk or priority ***/
    @Override
    public List<Requirement> getRequirementWithNullWeitageEntities() {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.disjunction()
                .add(Restrictions.isNull("feasibilityId"))
                .add(Restrictions.isNull("criticalityId"))
                .add(Restrictions.isNull("technicalRiskId"))
                .add(Restrictions.isNull("priorityId")));
        return criteria.list();
    }

    @Override
    public Requirement getByKeyAndVersion(String key, Integer version) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.eq("requirementKey", key));
        criteria.add(Restrictions.eq("sequentialVersion", version));

        List list = criteria.list();
        if (!list.isEmpty()) {
            return (Requirement)list.get(0);
        }
        return null;
    }

    @Override
    public Requirement getByKeyAlias(Long projectId, String keyAlias) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.eq("keyAlias", keyAlias));
        criteria.add(Restrictions.eq("isPlanned", true));
        criteria.add(Restrictions.eq("projectId", projectId));
        List list = criteria.list();
        if (!list.isEmpty()) {
            return (Requirement)list.get(0);
        }
        return null;
    }

    @Override
    public List<Requirement> getByKeyAliases(Long projectId, Collection<String> keyAliases) {
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.in("keyAlias", keyAliases));
        criteria.add(Restrictions.eq("isPlanned", true));
        if (projectId != null) {
            criteria.add(Restrictions.eq("projectId", projectId));
        }
        return criteria.list();
    }

    @Override
    public List<Requirement> getByUniqueIdsStateless(Long projectId, Set<Long> uniqueIds) {
        String query = new StringBuilder("from Requirement r left join fetch r.requirementHierarchy rh")
                .append(" where r.projectId=:projectId and ").append(SQLRestrictions.inQuery("r.uniqueId", uniqueIds))
                .append(" and r.remove=false").toString();
        return (List<Requirement>)statelessSessionFactory.getSession().createQuery(query)
                .setParameter("projectId", projectId).list();
    }

    /**
     * Indenting makes the requirement the last child of its previous sibling. Example: under P are
     * A(1), B(2), C(3). Indenting B puts it at order 1 under A if A was a leaf, otherwise at A's
     * highest child order + 1, and C moves up to order 2.
     */
    private Requirement indentRequirementStateless(Long projectId, Long id) throws RMsisException {
        Requirement requirement = getByIdStateless(id);
        validateIndentRequirementStateless(projectId, requirement);

        Requirement previousRequirement = getPreviousSiblingStateless(projectId, requirement);
        if (previousRequirement == null) {
            throw new RMsisException(ET.INDENT_REQ_ALREADY_INDENTED, requirement);
        }
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        RequirementHierarchy prh = previousRequirement.getRequirementHierarchy();
        Long oldParentId = rh.getParentId();

        Integer order = 1;
        if (prh.getIsLeaf()) {
            prh.setIsLeaf(false);
            statelessSessionFactory.getSession().update(prh);
        } else {
            order = getMaxImmediateChildrenOrderStateless(previousRequirement.getId()) + 1;
        }
        // A StatelessSession has no identity map. This shift loads its own copy of every row with
        // order >= rh.order and updates it, and that includes this requirement's own row. The rh
        // object written later by updateAll carries the final order and overwrites that copy.
        shiftOrderStateless(projectId, oldParentId, rh.getOrder(), -1);

        rh.setOrder(order);
        rh.setParentId(previousRequirement.getId());

        //Update children level
        List children = getChildrenStatelss(requirement.getId());
        children.add(requirement);
        List childrenRHs = new ArrayList();
        List childrenRHIds = new ArrayList();
        for (Requirement child: (List<Requirement>)children) {
            RequirementHierarchy childRH = child.getRequirementHierarchy();
            // Versions of one requirement can share one hierarchy row, so each row's level is
            // changed only once even when several versions are in the list.
            if(!childrenRHIds.contains(childRH.getId())){
                childRH.setLevel(childRH.getLevel()+1);
                childrenRHIds.add(childRH.getId());
                childrenRHs.add(childRH);
            }
        }
        updateAll(childrenRHs);
        statelessSessionFactory.getSession().update(requirement);
        return requirement;
    }

    /**
     * Outdenting makes the requirement the next sibling of its old parent. Every sibling that
     * followed it becomes its child and goes after its own children. Example: under P are A(1),
     * B(2), C(3), D(4), and B has children b1(1), b2(2). Then delta = 2 - 2 = 0, so C and D keep
     * orders 3 and 4 under B. If B were a leaf, delta = 0 - 2 = -2, and C and D become 1 and 2.
     */
    private Requirement outdentRequirementStateless(Long projectId, Long id) throws RMsisException {
        Requirement requirement = getByIdStateless(id);
        validateOutdentRequirementStateless(projectId, requirement);

        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        Long oldParentId = rh.getParentId();
        Requirement oldParent = getByIdStateless(oldParentId);
        if (null == oldParent) {
            throw new RMsisException(ET.OUTDENT_REQS_ALREADY_OUTDENTED, requirement);
        }
        RequirementHierarchy oldParentRH = oldParent.getRequirementHierarchy();

        List childRHsAO = getImmediateChildrenHierarchyAfterOrderStateless(projectId, rh.getParentId(),
                rh.getOrder());

        Long newParentId = oldParentRH.getParentId();

        Integer delta = getMaxImmediateChildrenOrderStateless(requirement.getId())- rh.getOrder();

        List children = getChildrenStatelss(requirement.getId());
        List childrenRHs = new ArrayList();
        children.add(requirement);
        List childrenRHIds = new ArrayList();
        //Update children level
        for (Requirement child: (List<Requirement>)children) {
            RequirementHierarchy childRH = child.getRequirementHierarchy();
            if(!childrenRHIds.contains(childRH.getId())){
                childrenRHs.add(childRH);
                childRH.setLevel(childRH.getLevel()-1);
                childrenRHIds.add(childRH.getId());
            }
        }

        // Following siblings become children of the outdented requirement
        for (RequirementHierarchy childRH: (List<RequirementHierarchy>)childRHsAO) {
            childRH.setParentId(requirement.getId());
            // The moved followers keep their level. The requirement drops one level, so its old
            // level is exactly one below its new level, which is the right level for its new
            // children.
            childRH.setOrder(childRH.getOrder() + delta);
            childrenRHs.add(childRH);
        }

        if (rh.getIsLeaf() && !childRHsAO.isEmpty()) {
            rh.setIsLeaf(false);
        }
        // Order 1 means every former sibling has just moved under this requirement. The old parent
        // has no children left, so it is turned back into a leaf.
        if (rh.getOrder() == 1) {
            oldParentRH.setIsLeaf(true);
            childrenRHs.add(oldParentRH);
        }

        // Siblings after the old parent move down one. This frees order oldParent.order + 1, which
        // the requirement takes below.
        List newChildRHs = getImmediateChildrenHierarchyAfterOrderStateless(projectId, newParentId,
                oldParentRH.getOrder());
        for (RequirementHierarchy childRH: (List<RequirementHierarchy>)newChildRHs) {
             childRH.setOrder(childRH.getOrder() + 1);
            childrenRHs.add(childRH);
        }

        rh.setParentId(newParentId);
        rh.setOrder(oldParentRH.getOrder()+1);
        updateAll(childrenRHs);
        statelessSessionFactory.getSession().update(requirement);
        return requirement;
    }

    private List<RequirementHierarchy> getImmediateChildrenHierarchyAfterOrderStateless(Long projectId, Long parentId, Integer order) throws RMsisException {
        if (null != projectId && null != order) {
            String query = getImmediateChildrenHierarchyAfterOrderQuery(parentId);
            Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("projectId", projectId)
                    .setParameter("order", order);
            if (null != parentId) {
                q.setParameter("parentId", parentId);
            }
            return (List<RequirementHierarchy>)q.list();
        } else {
            throw new RMsisException(ET.INVALID_ARGS, null);
        }
    }

    private Requirement getByIdStateless(Long id) {
        String str = "select r from Requirement r left join fetch r.requirementHierarchy rh where r.remove=false and " +
                "r.id=:id";
        Query query = statelessSessionFactory.getSession().createQuery(str).setParameter("id", id);
        List requirements = query.list();
        if (!requirements.isEmpty()) {
            return (Requirement)requirements.get(0);
        }
        return null;
    }

    //#Validation
    private void validateOutdentRequirementStateless(Long projectId, Requirement requirement) throws RMsisException {
        // A requirement that has a next sibling becomes a parent when outdented, so it must pass
        // canMakeParentStateless.
        Long userId = security.getUserId();

        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        Long id = requirement.getId();
        if (!requirement.getIsPlanned()) {
            throw new RMsisException("Requirement " + id + " is not planned", null);
        }

        if (!Util.canEditRequirement(requirement, userId, security)) {
            throw new RMsisException("You do not have edit permission on Requirement " + id, null);
        }

        if (rh.getLevel() <= 0) {
            throw new RMsisException("Requirement " + id + " is already outdented", null);
        }

        Requirement previousParent = getImmediateParentStateless(id);
        if (null != previousParent && !Util.canEditRequirement(previousParent, userId, security)) {
            throw new RMsisException("Previous parent of Requirement " + id + " cannot be edited", null);
        }

        Requirement nextSibling = getNextSiblingStateless(projectId, requirement);
        if (null != nextSibling && !canMakeParentStateless(requirement)) {
            throw new RMsisException("Requirement " + id + " cannot be converted to parent", null);
        }
    }

    private Requirement getNextSiblingStateless(Long projectId, Requirement requirement) throws RMsisException {
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        String query = getSiblingQueryString(rh);
        Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("order", rh.getOrder() + 1)
                .setParameter("projectId", projectId);
        if (null != rh.getParentId()) {
            q.setParameter("parentId", rh.getParentId());
        }
        List reqs = q.list();
        if (!reqs.isEmpty()) {
            return (Requirement)reqs.get(0);
        }
        return null;
    }

    private List<Requirement> getChildrenStatelss(Long id) throws RMsisException {
        if (null != id && id > 0) {
            List ids = new ArrayList();
            ids.add(id);
            List children = new ArrayList();
            List immediateChildren = getImmediateChildrenStateless(ids);
            children.addAll(immediateChildren);

            while (!immediateChildren.isEmpty()) {
                immediateChildren = getImmediateChildrenByRequirementsStateless(immediateChildren);
                children.addAll(immediateChildren);
            }
            return children;
        } else {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
        }
    }

    private List<Requirement> getImmediateChildrenByRequirementsStateless(List<Requirement> requirements) {
        return getImmediateChildrenStateless(Util.getDomainIdList(requirements));
    }

    private List<Requirement> getImmediateChildrenStateless(List<Long> ids) {
        if (null != ids && !ids.isEmpty()) {
            return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                    .createAlias("requirementHierarchy", "rh", Criteria.INNER_JOIN)
                    .add(Restrictions.eq("remove", false))
                    .add(SQLRestrictions.in("rh.parentId", ids)).list();
        } else {
            return new ArrayList<Requirement>();
        }
    }

    private boolean shiftOrderStateless(Long projectId, Long parentId, Integer order, Integer delta) {
        String query = getShiftOrderQuery(parentId);
        Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("projectId", projectId)
                .setParameter("order", order);
        if (null != parentId) {
            q.setParameter("parentId", parentId);
        }
        List rhs = q.list();
        if (!rhs.isEmpty()) {
            for(RequirementHierarchy rh: (List<RequirementHierarchy>)rhs){
                rh.setOrder(rh.getOrder() + delta);
                statelessSessionFactory.getSession().update(rh);
            }
            return true;
        }
        return false;
    }

    private int getMaxImmediateChildrenOrderStateless(Long id) throws RMsisException {
        if (null != id && id > 0) {
            String q = "select max(rh.order) from Requirement r inner join r.requirementHierarchy rh where " +
                    "r.remove=false and rh.parentId=:id";
            Query query = statelessSessionFactory.getSession().createQuery(q).setParameter("id", id);
            List count = query.list();
            if (!count.isEmpty() && count.get(0) != null) {
                return Integer.valueOf(count.get(0).toString());
            }
            return 0;
        } else {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
        }
    }

    private Requirement getImmediateParentStateless(Long id) throws RMsisException {
        if (null != id && id > 0) {
            String q = "select rh.parent from Requirement r inner join r.requirementHierarchy rh where " +
                    "r.remove=false and r.id=:id";
            Query query = statelessSessionFactory.getSession().createQuery(q).setParameter("id", id);
            List parents = query.list();
            if (!parents.isEmpty()) {
                return (Requirement)parents.get(0);
            }
            return null;
        } else {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Requirement");
        }
    }

    //#Validation
    private void validateIndentRequirementStateless(Long projectId, Requirement requirement) throws RMsisException {
        Long id = requirement.getId();

        Requirement previousRequirement = getPreviousSiblingStateless(projectId, requirement);

        if (!requirement.getIsPlanned()) {
            throw new RMsisException("Requirement " + id + " is not planned", null);
        }

        if (!Util.canEditRequirement(requirement, security.getUserId(), security)) {
            throw new RMsisException("You do not have edit permission on Requirement " + id, null);
        }

        if (null == previousRequirement) {
            throw new RMsisException("Requirement " + id + " is already indented", null);
        }

        if (!canMakeParentStateless(previousRequirement)) {
            throw new RMsisException("Top Requirement " + id + " cannot be converted to parent", null);
        }
    }

    /**
     * Only an unlocked, editable requirement with a single row for its unique id and sequential
     * version 1 can become a parent.
     */
    private boolean canMakeParentStateless(Requirement requirement) {
        boolean hasMultiple = hasMultipleRequirementsWithUniqueIdStateless(requirement);
        if (hasMultiple) {
            return false;
        }
        if (!Util.canEditRequirement(requirement, security.getUserId(), security)) {
            return false;
        }
        if (!requirement.getIsLocked() && requirement.getSequentialVersion() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * No remove filter, so removed versions count too.
     */
    private boolean hasMultipleRequirementsWithUniqueIdStateless(Requirement requirement) {
        String str = "select count(*) from Requirement r where r.projectId=:projectId and r.uniqueId=:uniqueId";
        Query query = statelessSessionFactory.getSession().createQuery(str).setParameter("projectId",
                requirement.getProjectId()).setParameter("uniqueId", requirement.getUniqueId());
        List count = query.list();
        if (!count.isEmpty() && (Long)count.get(0) > 1) {
            return true;
        }
        return false;
    }

    /**
     * Sibling with order - 1 under the same parent, latest version only; null for the first child.
     */
    private Requirement getPreviousSiblingStateless(Long projectId, Requirement requirement) throws RMsisException {
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        String query = getSiblingQueryString(rh);
        Query q = statelessSessionFactory.getSession().createQuery(query).setParameter("order", rh.getOrder() -1)
                .setParameter("projectId", projectId);
        if(null != rh.getParentId()) {
            q.setParameter("parentId", rh.getParentId());
        }
        List reqs = q.list();
        if (!reqs.isEmpty()) {
            return (Requirement)reqs.get(0);
        }
        return null;
    }

    private String getSiblingQueryString(RequirementHierarchy rh) throws RMsisException {
        if (rh == null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement hierarchy");
        }
        String query  = "select r from Requirement r inner join fetch r.requirementHierarchy rh" +
                " where rh.parentId";
        if (null != rh.getParentId()) {
            query += "=:parentId";
        } else {
            query += " is null";
        }

        query += " and rh.order=:order and r.remove=false and r.projectId=:projectId " +
                "and r.isLatest=true";
        return query;
    }

    private String getShiftOrderQuery(Long parentId) {
        String query = "from RequirementHierarchy rh1 where rh1.id in (select distinct rh.id from Requirement r " +
                "inner join r.requirementHierarchy rh  where rh.parentId";
        if (null == parentId) {
            query += " is null";
        } else {
            query += "=:parentId";
        }
        query += " and r.projectId=:projectId and r.remove=false and rh.order >= :order)";

        return query;
    }

    private String getImmediateChildrenHierarchyAfterOrderQuery(Long parentId) {
        String query = "from RequirementHierarchy rh1 where rh1.id in (select distinct rh.id from Requirement r " +
                "inner join r.requirementHierarchy rh where";
        if (null == parentId) {
            query += " rh.parentId is null";
        } else {
            query += " rh.parentId=:parentId";
        }
        query += " and r.projectId=:projectId and r.remove=false and rh.order > :order)";

        return query;
    }

    /**
     * Descendants of selected parents are dropped because they move with their parent. The rest
     * are indented in tree order after all have been validated, in one stateless transaction.
     */
    @Override
    public void indentRequirementsStateless(Long projectId, List<Long> requirementIds, Map<String, Object> result) throws RMsisException
    {
    	statelessSessionFactory.getSession().beginTransaction();
    	try {
	        List<Long> ids = getMultiSelectRequirementIdsStateless(requirementIds);
	        List<RMsisException> exceptions = new ArrayList<>();
	        List<Requirement> requirements = getTreeOrderedRequirementsByIdsStateless(ids);
	        boolean isValid = validateIndentRequirementsStateless(projectId, requirements, exceptions);
	        if(!isValid){
	            throw new RMsisException(ET.MULTI_EXCEPTION, exceptions);
	        }
	        Set<Long> makeParents = new HashSet<>();
	        List<Long> incrementLevel = new ArrayList<>();
	        Map<Long, Date> updateTimestamp = new HashMap<Long, Date>();
	        for (Requirement requirement : requirements) {
	        	Map<String, Object> reqResult = new HashMap<>();
	        	Requirement updatedRequirement = indentRequirementStateless(projectId, getByIdStateless(requirement.getId()), incrementLevel, reqResult);
	        	if(reqResult.get("makeParent") != null)
	        		makeParents.add((Long)reqResult.get("makeParent"));
	        	updateTimestamp.put(updatedRequirement.getId(), updatedRequirement.getUpdatedAt());
	        }
            result.put("updateEffort", updateEffort());
	        result.put("incrementLevel", incrementLevel);
	        result.put("makeParents", makeParents);
	        result.put("updateTimestamp", updateTimestamp);
    	} catch (Exception e) {
    		statelessSessionFactory.getSession().getTransaction().rollback();
    		statelessSessionFactory.closeSession();
    		throw new RMsisException(e.getMessage(), e);
    	}
    	statelessSessionFactory.getSession().getTransaction().commit();
    	statelessSessionFactory.closeSession();
    }

    @Override
    public void outdentRequirementsStateless(Long projectId, List<Long> requirementIds, Map<String, Object> result) throws RMsisException
    {
    	statelessSessionFactory.getSession().beginTransaction();
    	try {
	        List<Long> ids = getMultiSelectRequirementIdsStateless(requirementIds);
	        List<Requirement> requirements = getTreeOrderedRequirementsByIdsStateless(ids);
	        List<RMsisException> exceptions = new ArrayList<>();
	        boolean isValid = validateOutdentRequirementsStateless(requirements, exceptions);
	        if(!isValid){
	            throw new RMsisException(ET.MULTI_EXCEPTION, exceptions);
	        }
	        Set<Long> makeParents = new HashSet<>();
	        Set<Long> removeParents = new HashSet<>();
	        List<Long> decrementLevel = new ArrayList<>();
	        Map<Long, Date> updateTimestamp = new HashMap<Long, Date>();
	        for (Requirement requirement : requirements) {
	        	Map<String, Object> reqResult = new HashMap<>();
	        	Requirement updatedRequirement = outdentRequirementStateless(projectId, getByIdStateless(requirement.getId()), decrementLevel, reqResult);
	            updateTimestamp.put(updatedRequirement.getId(), updatedRequirement.getUpdatedAt());
	        	Long makeParent = Util.getLong(reqResult.get("makeParent"));
	        	Long removeParent = Util.getLong(reqResult.get("removeParent"));

	        	// A requirement can be made a parent by one outdent and emptied by a later one, or
	        	// the other way round. Keeping each id in only one of the two sets means the last
	        	// change wins.
	        	if(makeParent != null){
	        		if(removeParents.contains(makeParent))
	        			removeParents.remove(makeParent);
	        		makeParents.add(makeParent);
	        	}
	        	if(removeParent != null){
	        		if(makeParents.contains(removeParent))
	        			makeParents.remove(removeParent);
	        		removeParents.add(removeParent);
	        	}
	        }
            result.put("updateEffort", updateEffort());
	        result.put("decrementLevel", decrementLevel);
	        result.put("makeParents", makeParents);
	        result.put("removeParents", removeParents);
	        result.put("updateTimestamp", updateTimestamp);
    	} catch (Exception e) {
    		statelessSessionFactory.getSession().getTransaction().rollback();
    		statelessSessionFactory.closeSession();
    		throw new RMsisException(e.getMessage(), e);
    	}
    	statelessSessionFactory.getSession().getTransaction().commit();
    	statelessSessionFactory.closeSession();
    }

    private List<Long> getMultiSelectRequirementIdsStateless(List<Long> allReqIds) throws RMsisException {
        List<Long> parentIds = selectParentIdsStateless(allReqIds);
        Set<Long> childrenIds = new HashSet<>(getChildrenIdsStateless(parentIds));
        Set<Long> ids = new HashSet<>(allReqIds);
        ids.removeAll(childrenIds);
        return new ArrayList<>(ids);
    }

    @SuppressWarnings("unchecked")
    private List<Long> selectParentIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                .createAlias("requirementHierarchy","rh", CriteriaSpecification.INNER_JOIN)
                .add(Restrictions.eq("rh.isLeaf", Boolean.FALSE)).add(SQLRestrictions.in("id", requirementIds))
                .setProjection(Projections.distinct(Projections.property("id"))).list();
    }

    private List<Long> getChildrenIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        List<Long> children = new ArrayList<>();
        List<Long> immediateChildrenIds = getImmediateChildrenIdsStateless(requirementIds);
        children.addAll(immediateChildrenIds);
        while(!immediateChildrenIds.isEmpty()) {
            immediateChildrenIds = getImmediateChildrenIdsStateless(immediateChildrenIds);
            children.addAll(immediateChildrenIds);
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getImmediateChildrenIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                .createAlias("requirementHierarchy", "rh", CriteriaSpecification.INNER_JOIN)
                .add(Restrictions.eq("remove", false))
                .add(SQLRestrictions.in("rh.parentId", requirementIds))
                .setProjection(Projections.distinct(Projections.property("id"))).list();
    }

    /**
     * Ancestors are added so the tree walk can reach the selected rows, then filtered out again.
     * ids is extended in place.
     */
    private List<Requirement> getTreeOrderedRequirementsByIdsStateless(List<Long> ids) throws RMsisException {
        Set<Long> idSet = new HashSet<>(ids);
        ids.addAll(getParentIdsStateless(ids));
        List<Requirement> requirements = new ArrayList<>();
        List<Requirement> orderedRequirementHierarchy = getOrderedRequirementHierarchyStateless(ids);
        for (Requirement requirement : orderedRequirementHierarchy) {
            if(idSet.contains(requirement.getId())){
                requirements.add(requirement);
            }
        }
        return requirements;
    }

    private List<Long> getParentIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        List<Long> parents = new ArrayList<>();
        List<Long> immediateParents = getImmediateParentIdsStateless(requirementIds);
        parents.addAll(immediateParents);
        while(!immediateParents.isEmpty()) {
            immediateParents = getImmediateParentIdsStateless(immediateParents);
            parents.addAll(immediateParents);
        }
        return parents;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getImmediateParentIdsStateless(List<Long> requirementIds) {
        if(requirementIds == null || requirementIds.isEmpty())
            return new ArrayList<>();
        return statelessSessionFactory.getSession().createCriteria(Requirement.class)
                .createAlias("requirementHierarchy", "rh", CriteriaSpecification.INNER_JOIN)
                .add(Restrictions.eq("remove", false))
                .add(SQLRestrictions.in("id", requirementIds))
                .add(Restrictions.isNotNull("rh.parentId"))
                .setProjection(Projections.distinct(Projections.property("rh.parentId"))).list();
    }

    private List<Requirement> getOrderedRequirementHierarchyStateless(List<Long> ids) {
        if(ids == null || ids.isEmpty()){
            return new ArrayList<>();
        }
        List<Requirement> requirements = getByRequirementIdsStateless(ids, false, true);
        if(requirements == null || requirements.isEmpty()) {
            return new ArrayList<>();
        }
        MultiValueMap<Long,Requirement> childMap = new MultiValueMap<>();
        for (Requirement req : requirements){
            RequirementHierarchy rh = req.getRequirementHierarchy();
            Long parentId = rh.getParentId();
            if(parentId == null){
                parentId = -1L;
            }
            childMap.put(parentId, req);
        }
        List<Requirement> roots = childMap.get(-1L);
        List<Requirement> sorted = new ArrayList<>();
        makeOrder(roots, childMap, sorted);
        return sorted;
    }


    @SuppressWarnings("unchecked")
    private List<Requirement> getByRequirementIdsStateless(List<Long> reqIds, boolean retainOrder, boolean isPlanned) {
        if(reqIds == null || reqIds.isEmpty())
            return new ArrayList<>();
        Criteria c = statelessSessionFactory.getSession().createCriteria(Requirement.class);
        if(isPlanned)
            c.setFetchMode("requirementHierarchy", FetchMode.JOIN);
        c.add(SQLRestrictions.in("id", reqIds)).add(Restrictions.eq("remove", false));
        if(!retainOrder)
            c.addOrder(Order.asc("id"));
        List<Requirement> requirements = (List<Requirement>)c.list();
        if(retainOrder)
            return Util.getOrderedEntitiesAsInputIds(reqIds, requirements);
        return requirements;
    }

    /**
     * Checks every selected requirement before anything is indented, and collects the failures by
     * kind so they can be reported together.
     */
    private boolean validateIndentRequirementsStateless(Long projectId, List<Requirement> requirements,
                                               List<RMsisException> exceptions) throws RMsisException {
        Long userId = security.getUserId();
        List<Requirement> alreadyIndented = new ArrayList<>();
        List<Requirement> accessDenied = new ArrayList<>();
        List<Requirement> notPlanned = new ArrayList<>();
        List<Requirement> cannotMakeParent = new ArrayList<>();
        Map<Long, Requirement> idParentMap = new HashMap<>();
        for (Requirement requirement : requirements) {
            Requirement prevRequirement = getPreviousSiblingStateless(projectId, requirement);
            if(!requirement.getIsPlanned())
                notPlanned.add(requirement);
            else if(!Util.canEditRequirement(requirement, userId, security))
                accessDenied.add(requirement);
            else if(prevRequirement == null)
                alreadyIndented.add(requirement);
            // Consecutive selected siblings all end up under the same new parent. When the
            // previous sibling is itself selected, it will already have moved under its own
            // previous sibling by the time this one is indented. Example: A, B, C are siblings and
            // B and C are selected: B goes under A, and C's previous sibling then becomes A. So C
            // inherits B's resolved parent, and canMakeParent is checked once for A.
            if(prevRequirement != null){
                if(idParentMap.get(prevRequirement.getId()) == null) {
                    idParentMap.put(requirement.getId(), prevRequirement);
                    if (!canMakeParentStateless(prevRequirement)) {
                        cannotMakeParent.add(prevRequirement);
                    }
                } else {
                    idParentMap.put(requirement.getId(), idParentMap.get(prevRequirement.getId()));
                }
            }
        }
        if(!alreadyIndented.isEmpty()){
            exceptions.add(new RMsisException(ET.INDENT_REQS_ALREADY_INDENTED, alreadyIndented));
        }
        if(!notPlanned.isEmpty()){
            exceptions.add(new RMsisException(ET.INDENT_REQS_NOT_PLANNED, notPlanned));
        }
        if(!accessDenied.isEmpty()){
            exceptions.add(new RMsisException(ET.INDENT_REQS_ACCESS_DENIED, accessDenied));
        }
        if(!cannotMakeParent.isEmpty()){
            exceptions.add(new RMsisException(ET.INDENT_REQS_CANNOT_MAKE_PARENT, cannotMakeParent));
        }
        return exceptions.isEmpty();
    }

    /**
     * Same hierarchy rewrite as the two-argument variant. It also adds every moved id to
     * incrementLevel, reports a previous sibling that turned from leaf into parent under
     * makeParent, and records the parent change in history.
     */
    private Requirement indentRequirementStateless(Long projectId, Requirement requirement,
                                          List<Long> incrementLevel, Map<String, Object> result) throws RMsisException {
        Requirement previousRequirement = getPreviousSiblingStateless(projectId, requirement);
        if (previousRequirement == null) {
            throw new RMsisException(ET.INDENT_REQ_ALREADY_INDENTED, requirement);
        } else {
            RequirementHierarchy rh = requirement.getRequirementHierarchy();
            RequirementHierarchy prh = previousRequirement.getRequirementHierarchy();
            Requirement oldParent = getImmediateParentStateless(requirement.getId());
            Long oldParentId = rh.getParentId();
            Integer order = 1;
            if (prh.getIsLeaf()) {
                prh.setIsLeaf(false);
                result.put("makeParent", previousRequirement.getId());
                statelessSessionFactory.getSession().update(prh);
            } else {
                order = getMaxImmediateChildrenOrderStateless(previousRequirement.getId()) + 1;
            }
            shiftOrderStateless(projectId, oldParentId, rh.getOrder(), -1);
            rh.setOrder(order);
            rh.setParentId(previousRequirement.getId());
            List<Requirement> children = getChildrenStatelss(requirement.getId());
            children.add(requirement);
            List<RequirementHierarchy> childrenRHs = new ArrayList<>();
            List<Long> childrenRHIds = new ArrayList<>();
            for (Requirement child : children) {
            	RequirementHierarchy childRH = child.getRequirementHierarchy();
                if(!childrenRHIds.contains(childRH.getId())) {
                    childRH.setLevel(childRH.getLevel() + 1);
                    childrenRHIds.add(childRH.getId());
                    childrenRHs.add(childRH);
                }
            	incrementLevel.add(child.getId());
            }
            updateAll(childrenRHs);
            requirement.setUpdatedAt(new Date());
            statelessSessionFactory.getSession().update(requirement);
            String oldValue = null;
            String oldString = null;
            Integer oldVersion = null;
            if(oldParent != null){
                oldValue = oldParent.getRequirementKey();
                oldString = oldParent.getText();
                oldVersion = oldParent.getSequentialVersion();
            }
            Long userId = security.getUserId();
            changeGroupManager.create(userId, projectId, "REQUIREMENT",
                    requirement.getId(), "REQUIREMENT", "PARENT_REQUIREMENT",
                    "INDENT", oldValue, previousRequirement.getRequirementKey(),
                    oldString, previousRequirement.getText(), oldParentId, previousRequirement.getId(),
                    Util.getString(oldVersion), Util.getString(previousRequirement.getSequentialVersion()), null);
            return requirement;
        }
    }

    /**
     * Reverses the caller's list in place. outdentRequirementsStateless iterates that same list
     * afterwards, so outdents run bottom-up in tree order.
     */
    private boolean validateOutdentRequirementsStateless(List<Requirement> requirements,
                                                List<RMsisException> exceptions) throws RMsisException {
        Long userId = security.getUserId();
        List<Requirement> alreadyOutdented = new ArrayList<>();
        List<Requirement> accessDenied = new ArrayList<>();
        List<Requirement> notPlanned = new ArrayList<>();
        List<Requirement> cannotMakeParent = new ArrayList<>();
        List<Requirement> cannotUnlinkParent = new ArrayList<>();
        Collections.reverse(requirements);
        List<Long> ids = Util.getDomainIdList(requirements);
        for (Requirement requirement : requirements) {
        	RequirementHierarchy rh = requirement.getRequirementHierarchy();
            if(!requirement.getIsPlanned())
                notPlanned.add(requirement);
            else if(!Util.canEditRequirement(requirement, userId, security))
                accessDenied.add(requirement);
            else if(rh.getLevel() <= 0)
                alreadyOutdented.add(requirement);
            else {
                Requirement prevParent = getImmediateParentStateless(requirement.getId());
                if(prevParent != null && !Util.canEditRequirement(prevParent, userId, security)) {
                    if(!cannotUnlinkParent.contains(requirement))
                        cannotUnlinkParent.add(requirement);
                }
                Requirement nextSib = getNextSiblingStateless(requirement.getProjectId(), requirement);
                // A next sibling that is also selected will be outdented itself and will not
                // become a child. Only an unselected next sibling forces this requirement to be
                // able to become a parent.
                if(nextSib != null && !ids.contains(nextSib.getId())){
                    if(!canMakeParentStateless(requirement))
                        cannotMakeParent.add(requirement);
                }
            }
        }
        if(!alreadyOutdented.isEmpty())
            exceptions.add(new RMsisException(ET.OUTDENT_REQS_ALREADY_OUTDENTED, alreadyOutdented));
        if(!notPlanned.isEmpty())
            exceptions.add(new RMsisException(ET.OUTDENT_REQS_NOT_PLANNED, notPlanned));
        if(!accessDenied.isEmpty())
            exceptions.add(new RMsisException(ET.OUTDENT_REQS_ACCESS_DENIED, accessDenied));
        if(!cannotMakeParent.isEmpty())
            exceptions.add(new RMsisException(ET.OUTDENT_REQS_CANNOT_MAKE_PARENT, cannotMakeParent));
        if(!cannotUnlinkParent.isEmpty())
            exceptions.add(new RMsisException(ET.OUTDENT_REQS_CANNOT_UNLINK_PARENT, cannotUnlinkParent));
        return exceptions.isEmpty();
    }

    /**
     * Same hierarchy rewrite as the two-argument variant. It also adds every moved id to
     * decrementLevel and reports makeParent / removeParent, which the caller merges across the
     * whole selection.
     */
    private Requirement outdentRequirementStateless(Long projectId, Requirement requirement,
                                           List<Long> decrementLevel, Map<String, Object> result) throws RMsisException {
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        Long oldParentId = rh.getParentId();
        Requirement oldParent = getByIdStateless(oldParentId);
        if(oldParent == null){
            throw new RMsisException(ET.OUTDENT_REQS_ALREADY_OUTDENTED, requirement);
        }
        RequirementHierarchy oldParentRH = oldParent.getRequirementHierarchy();
        List<RequirementHierarchy> childRHsAO = getImmediateChildrenHierarchyAfterOrderStateless(projectId, rh.getParentId(), rh.getOrder());
        Long newParentId = oldParentRH.getParentId();
        Integer delta = getMaxImmediateChildrenOrderStateless(requirement.getId()) - rh.getOrder();
        List<Requirement> children = getChildrenStatelss(requirement.getId());
        List<RequirementHierarchy> childrenRHs = new ArrayList<>();
        children.add(requirement);
        List<Long> childrenRHIds = new ArrayList<>();
        for (Requirement child : children) {
            RequirementHierarchy childRH = child.getRequirementHierarchy();
            if(!childrenRHIds.contains(childRH.getId())) {
                childrenRHs.add(childRH);
                childRH.setLevel(childRH.getLevel() - 1);
                childrenRHIds.add(childRH.getId());
            }
            decrementLevel.add(child.getId());
        }
        for (RequirementHierarchy childRH : childRHsAO) {
        	childRH.setParentId(requirement.getId());
        	childRH.setOrder(childRH.getOrder() + delta);
            childrenRHs.add(childRH);
        }
        if(rh.getIsLeaf() && !childRHsAO.isEmpty()) {
            rh.setIsLeaf(false);
            result.put("makeParent", requirement.getId());
        }
        if(rh.getOrder() == 1) {
            oldParentRH.setIsLeaf(true);
            childrenRHs.add(oldParentRH);
            result.put("removeParent", oldParent.getId());
        }
        List<RequirementHierarchy> newChildRHs = getImmediateChildrenHierarchyAfterOrderStateless(projectId, newParentId, oldParentRH.getOrder());
        for (RequirementHierarchy childRH : newChildRHs) {
            childRH.setOrder(childRH.getOrder() + 1);
            childrenRHs.add(childRH);
        }
        rh.setParentId(newParentId);
        rh.setOrder(oldParentRH.getOrder() + 1);
        updateAll(childrenRHs);
        requirement.setUpdatedAt(new Date());
        statelessSessionFactory.getSession().update(requirement);
        String newValue = null;
        String newString = null;
        Integer newVersion = null;
        if(newParentId != null){
            Requirement newParent = get(newParentId);
            newValue = newParent.getRequirementKey();
            newString = newParent.getText();
            newVersion = newParent.getSequentialVersion();
        }
        Long userId = security.getUserId();
        changeGroupManager.create(userId, projectId, "REQUIREMENT",
                requirement.getId(), "REQUIREMENT", "PARENT_REQUIREMENT",
                "OUTDENT", oldParent.getRequirementKey(), newValue, oldParent.getText(),
                newString, oldParent.getId(), newParentId, Util.getString(oldParent.getSequentialVersion()),
                Util.getString(newVersion), null);
        return requirement;
    }

    @SuppressWarnings("unchecked")
	@Override
    public List<String> getKeysLike(String query, Integer maxResult){
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.eq("remove", false));
        criteria.add(Restrictions.eq("isPlanned", true));
        criteria.add(Restrictions.like("requirementKey", new StringBuilder(String.valueOf(query)).append("%").toString()));
		criteria.setProjection(Projections.distinct(Projections.projectionList().add(Projections.property("requirementKey")).add(Projections.property("uniqueId"))));
		criteria.addOrder(Property.forName("uniqueId").asc());
		if(maxResult != null)
			criteria.setMaxResults(maxResult);
		List<String> keys = new ArrayList<String>();
		for(Object[] row : (List<Object[]>) criteria.list()) keys.add((String) row[0]);
		return keys;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Requirement> getAllVersionsByUniqueId(Long projectId, Long uniqueId){
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
		criteria.add(Restrictions.eq("uniqueId", uniqueId));
		criteria.add(Restrictions.eq("projectId", projectId));
		criteria.add(Restrictions.eq("remove", false));
		criteria.add(Restrictions.eq("isPlanned", true));
		criteria.addOrder(Property.forName("sequentialVersion").asc());
		return criteria.list();
	}

    @SuppressWarnings("unchecked")
    @Override
    public List<Requirement> getByKeyAliasesForProjects(Collection<Long> projectIds, Collection<String> keyAliases){
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(Requirement.class);
        criteria.add(Restrictions.in("keyAlias", keyAliases));
        criteria.add(Restrictions.eq("isPlanned", true));
        criteria.add(SQLRestrictions.in("projectId", projectIds));
        return criteria.list();
    }

	private Integer getNextVersionNumberStateless(Requirement requirement) throws RMsisException {
		List maxVersionNumber = statelessSessionFactory.getSession().createQuery("select max(r.version) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.branchNumber=:branchNumber")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.setParameter("branchNumber", requirement.getBranchNumber())
				.list();
		if (!maxVersionNumber.isEmpty()) {
			return (Integer)maxVersionNumber.get(0) + 1;
		} else {
			throw new RMsisException(ET.ERROR, null);
		}
	} 
	
	private Integer getNextSequentialVersionStateless(Requirement requirement) throws RMsisException {
		List maxVersionNumber = statelessSessionFactory.getSession().createQuery("select max(r.sequentialVersion) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.list();
		if (!maxVersionNumber.isEmpty()) {
			return (Integer)maxVersionNumber.get(0) + 1;
		} else {
			throw new RMsisException(ET.ERROR, null);
		}
	} 
	
	private Integer getMaxSequentialVersionNumberStateless(Requirement requirement) throws RMsisException {
		List maxSeqVersion = statelessSessionFactory.getSession().createQuery("select r.sequentialVersion from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId and r.remove=false order by r.sequentialVersion desc")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.setMaxResults(1)
				.list();
		if (!maxSeqVersion.isEmpty()) {
			return (Integer)maxSeqVersion.get(0);
		} else {
			throw new RMsisException(ET.ERROR, null);
		}
	} 
	
	private Integer getNextBranchNumberStateless(Requirement requirement) throws RMsisException {
		List maxBranchNumber = statelessSessionFactory.getSession().createQuery("select max(r.branchNumber) from Requirement r where r.uniqueId=:uniqueId and r.projectId=:projectId")
				.setParameter("uniqueId", requirement.getUniqueId())
				.setParameter("projectId", requirement.getProjectId())
				.list();
		if (!maxBranchNumber.isEmpty()) {
			return (Integer)maxBranchNumber.get(0) + 1;
		} else {
			throw new RMsisException(ET.ERROR, null);
		}
	}
	
	/**
	 * Copies the selection plus its ancestors into the target project in tree order, with new
	 * unique ids from the target counter. validateCopyRequirementsToProject refuses leaves already
	 * copied into the target before.
	 */
	@Override
	@ProjectAtomicExec(paramName = "targetProjectId")
	@Transactional(readOnly=false)
	public List<Requirement> copyRequirementsToProject(Long projectId, List<Long> requirementIds, Long targetProjectId, Boolean copyDependency, Boolean copyDependents, Boolean copyArtifacts, Boolean copyComments) throws RMsisException {
		List<Long> newReqIds = selectRequirements(requirementIds);
		List<Requirement> reqs = getOrderedRequirementHierarchy(newReqIds);
		
		validateCopyRequirementsToProject(projectId, reqs, targetProjectId);
		
		List<Requirement> newReqs = new ArrayList<Requirement>();
		Project targetProject = projectManager.get(targetProjectId);
		ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProject(targetProject.getId());
		Long noOfReqs = projectRequirementCounter.getCount();
		Map<Long, Long> reqMap = new HashMap<Long, Long>();
		Long lastUniqueId = null; 
		Requirement lastRequirement = null;
		Requirement lastOtherProjectReq = null;
		Integer zeroLevelOrder = getLastZeroLevelOrder(targetProjectId);
		Long defaultStatusId = requirementStatusDao.getDefaultRequirementStatusId(true);
		Map<Integer, Integer> orderMap = new HashMap<Integer, Integer>();
		int prevLevel = -1;
		for (Requirement req : reqs) {
			Requirement newReq = new Requirement();
		
			RequirementHierarchy newRH;
			// A row with the same uniqueId as the row just copied is treated as another version.
			// It gets the same new unique id and shares the hierarchy node of the previous copy.
			// The previous copy stops being latest.
			if (lastUniqueId != null && req.getUniqueId().equals(lastUniqueId)) {
				// another version of the requirement just copied: share its hierarchy node
				newRH = lastRequirement.getRequirementHierarchy();
				int seqVersion = lastRequirement.getSequentialVersion();
				int version = lastRequirement.getVersion();
				int branchNumber = lastRequirement.getBranchNumber();
				seqVersion++;
				int versionDiff = req.getVersion() - lastOtherProjectReq.getVersion();
				int branchDiff = req.getBranchNumber() - lastOtherProjectReq.getBranchNumber();
				// Version numbers follow the source's step between consecutive versions. A higher
				// version on the same branch becomes the next version, a branch step of 1 becomes
				// the next branch, and anything else becomes the next version.
				if (versionDiff > 0 && branchDiff == 0) {
					newReq.setVersion(version+1);
					newReq.setBranchNumber(branchNumber);
				} else if (branchDiff == 1) {
					newReq.setBranchNumber(branchNumber+1);
				} else {
					newReq.setVersion(version+1);
					newReq.setBranchNumber(branchNumber);
				}
				newReq.setSequentialVersion(seqVersion);
				Long originId = lastRequirement.getId();
				if (lastOtherProjectReq.getOriginId() != null && reqMap.get(req.getOriginId()) != null) {
					originId = reqMap.get(req.getOriginId());
				}
				newReq.setOriginId(originId);
				lastRequirement.setIsLatest(false);
			} else {
				noOfReqs++;
				RequirementHierarchy rh = req.getRequirementHierarchy();
				//This will help to sync orderMap at base level
				if (rh.getLevel() == 0) {
					orderMap = new HashMap<Integer, Integer>();
				}
				newRH = new RequirementHierarchy();
				
				if (rh.getParentId() != null) {
					// Parents come before children in tree order, so the parent's new id is
					// already in reqMap.
					newRH.setParentId(reqMap.get(rh.getParentId()));
				}
				newRH.setIsLeaf(rh.getIsLeaf());
				newRH.setLevel(rh.getLevel());

				int lvl = rh.getLevel();
				
				// orderMap counts children per level within the current top-level subtree. When
				// the walk goes back up, the counter of the deeper level restarts. Example: levels
				// 0, 1, 1, 2, 1 get orders z+1, 1, 2, 1, 3.
				if (-1 != prevLevel && lvl < prevLevel) {
					orderMap.put(prevLevel, 0);
				}

				if (lvl == 0) {
					zeroLevelOrder++;
					newRH.setOrder(zeroLevelOrder);
					orderMap = new HashMap<Integer, Integer>();
				} else {
					Integer order = orderMap.get(rh.getLevel());
					if(order==null) {
						order = 0;
					}
					order++;
					newRH.setOrder(order);
					orderMap.put(rh.getLevel(), order);
				}
				
				prevLevel = lvl;

				getHibernateTemplate().saveOrUpdate(newRH);
			}
			
			newReq.setProjectId(targetProjectId);
			newReq.setUniqueId(noOfReqs);
			newReq.setRequirementKey(Util.getRequirementKey(targetProject.getProjectKey(), newReq.getUniqueId()));
			newReq.setSourceRequirementId(req.getId());
			newReq.setHtmlText(req.getHtmlText());
			newReq.setPlainText(req.getPlainText());
			newReq.setEffort(req.getEffort());
			newReq.setActualEffort(req.getActualEffort());
			newReq.setRemainingEffort(req.getRemainingEffort());
			newReq.setSize(req.getSize());
			newReq.setDescription(req.getDescription());
			newReq.setPlainDescription(req.getPlainDescription());
			newReq.setTechnicalRiskId(req.getTechnicalRiskId());
			newReq.setPriorityId(req.getPriorityId());
			newReq.setCriticalityId(req.getCriticalityId());
			newReq.setFeasibilityId(req.getFeasibilityId());
			newReq.setRequirementStatusId(defaultStatusId);
			newReq.setIsPlanned(req.getIsPlanned());
			newReq.setIsLocked(req.getIsLocked());
			newReq.setOwnerId(req.getOwnerId());
			newReq.setRequirementHierarchyId(newRH.getId());
			newReq.setRequirementHierarchy(newRH);
			
			getHibernateTemplate().saveOrUpdate(newReq);
			
			reqMap.put(req.getId(), newReq.getId());
			lastRequirement = newReq;
			lastOtherProjectReq = req;
			lastUniqueId = req.getUniqueId();

			newReqs.add(newReq);
		}
		
		if (!newReqs.isEmpty()) {
			saveOrUpdateAll(newReqs);
		}

		requirementCounterManager.update(projectRequirementCounter, noOfReqs);
		
		requirementDependencyManager.copyRequirementDependencies(newReqIds, reqMap, copyDependency, copyDependents, false);
		List<String> linkedEntityTypes = new ArrayList<String>();
		linkedEntityTypes.add("ATTACHMENT");
		if (Boolean.TRUE.equals(copyArtifacts)) {
			linkedEntityTypes.add("ARTIFACT");
		}
		entityLinkManager.copyEntityLinks(newReqIds, "REQUIREMENT", linkedEntityTypes, reqMap);
		requirementFieldManager.copyCustomAttributes(newReqIds, reqMap);

		if (Boolean.TRUE.equals(copyComments)) {
			commentManager.copyComments(targetProjectId, "REQUIREMENT", reqMap);
		}
		
		//Work on categories
		List<EntityLink> els = entityLinkManager.getByEntityIds(newReqIds, "REQUIREMENT", "CATEGORY", null);
		Set<Long> categoryIds = new HashSet<Long>();
		for (EntityLink el : els) {
			if (el.getLinkedEntityId() != null) {
				categoryIds.add(el.getLinkedEntityId());
			}
		}
		
		if (!categoryIds.isEmpty()) {
			//Get Category name
			Map<Long, Long> categoryMap = new HashMap<Long, Long>();
			@SuppressWarnings("unchecked")
			Map<Long, String> idNameMap = categoryManager.getIdNameHashByIds(new ArrayList<Long>(categoryIds));
			for (@SuppressWarnings("rawtypes") Map.Entry pairs : idNameMap.entrySet()) {
				Long key = (Long) pairs.getKey();
		        String value = (String) pairs.getValue();
		        if (key != null && value != null) {
					Category cat = categoryManager.createIfNotExists(targetProjectId, value);
					categoryMap.put(key, cat.getId());
		        }
			}
			
			entityLinkManager.copyEntityLinks(els, reqMap, categoryMap);
		}
		
		return newReqs;
	}
}
