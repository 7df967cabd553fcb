package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.dao.ChangeItemDao;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.dao.WorkflowTransitionDao;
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
	
	public List<Requirement> get(Collection<Long> reqIds) {
		if(reqIds != null && !reqIds.isEmpty())
			return getSessionFactory().getCurrentSession().createCriteria(Requirement.class).add(SQLRestrictions.in("id", reqIds)).list();
		else
			return new ArrayList<Requirement>();
	}
	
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
			
			if(internalSourceIds.isEmpty())
				return new ArrayList();
			
			parentFilter = true;
			runQuery = true;
			entityLinkMap.put("REQUIREMENT_USER_SOURCE", internalSourceIds);
		} 
		
		if(runQuery) {
			reqIds = new ArrayList<Long>(entityLinkManager.getEntityIdsByLinkedEntityNameIdMap(entityLinkMap, "REQUIREMENT", reqIds));
		}
		
		if(parentFilter && reqIds != null && !reqIds.isEmpty()) {
			Collection children = this.getChildrenIds(reqIds);
			Collection parents = this.getParentIds(reqIds);
			Set resultIds = new HashSet();
			resultIds.addAll(reqIds);
			resultIds.addAll(children);
			resultIds.addAll(parents);
			reqIds = Arrays.asList( (Long[]) resultIds.toArray(new Long[resultIds.size()]) );
		}
		
		return reqIds;
	}
	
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
			else if(filter.get("statusIds") != null) {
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
}
