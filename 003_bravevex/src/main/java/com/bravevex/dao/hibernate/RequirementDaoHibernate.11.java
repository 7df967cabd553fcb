package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.helper.HierarchySorter;
import com.bravevex.rmsis.importer.GenericImporterField;
import com.bravevex.rmsis.importer.ImporterConstants;
import com.bravevex.rmsis.importer.RequirementImporter;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.RequirementFieldManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao,ApplicationContextAware {
	
	@Autowired
	private RequirementStatusDao requirementStatusDao;
	@Autowired
	private EntityTypeManager entityTypeManager;
	@Autowired
	private EntityLinkManager entityLinkManager;
	@Autowired
	private ReleaseStatusManager releaseStatusManager;
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	@Autowired
	private StatelessSessionFactory statelessSessionFactory;
	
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
						return versions;
					}
			}
			
		} catch(Exception e) {
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();
		return result;
	}
	
	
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
		version.setRequirementHierarchy(requirementHierarchy);
		
		statelessSessionFactory.getSession().update(version);
		return version;

	}
	
	public Requirement getImmediateParent(Long requirementId) throws RMsisException { //TODO: should check requirement existence too?
		if(requirementId == null || requirementId <= 0) {
			throw new RMsisException(64, "Requirement");
		}
		
		List<Requirement> parents = getHibernateTemplate().find(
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
			vals = (Object[]) iterator.next();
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
						value = (Long) targetFieldHash.get(tf).get(sfValue);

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
	
}
