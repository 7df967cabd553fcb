/*
 * Records and reads change history for project entities as change groups, each holding change
 * items, stored through Hibernate. The create paths turn entity type names into ids, build a group
 * with EntityFiller, then save, flush and refresh it so it has a database id before a change item
 * that points at that id is written. The link-history paths fetch display data (string, value,
 * version) for linked entities from manager beans looked up by name in the Spring application
 * context, so the context must be set before they run. A link whose linked type is TESTCASE also
 * writes a mirrored entry under the test case, and the query paths build Criteria on the current
 * session with distinct roots, newest first.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ChangeGroupDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.base.BaseEntity;
import com.bravevex.rmsis.model.base.ChangeLogActivity;
import com.bravevex.rmsis.util.MailUtility;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ChangeItemManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.collections.map.MultiKeyMap;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

/**
 * Registered as the changeGroupDao repository; it also receives the application context so that
 * manager beans can be looked up by name when needed.
 */
@Repository("changeGroupDao") public class ChangeGroupDaoHibernate extends BaseDaoHibernate<ChangeGroup, Long> implements ChangeGroupDao, ApplicationContextAware{
	
	@Autowired EntityTypeManager entityTypeManager;
	@Autowired ChangeItemManager changeItemManager;
	@Autowired ServletContext servletContext;
	/**
	 * Set by Spring through setApplicationContext; every lookup helper below reads manager beans
	 * from it by bean name.
	 */
	private ApplicationContext ctx;
	
	public ChangeGroupDaoHibernate()
	{
		super(ChangeGroup.class);
	}
	
	public void setApplicationContext(ApplicationContext ctx)
	{
		this.ctx = ctx;
	}
	
	/**
	 * Thin wrapper that builds an unsaved group for the user, project, entity type id and entity
	 * id; callers save it themselves.
	 */
	private ChangeGroup fill(Long userId, Long projectId, Long entityTypeId, Long entityId) throws RMsisException 
	{
		return EntityFiller.fillChangeGroup(userId, projectId, entityTypeId, entityId);
	}
	
	/**
	 * Creates and saves a change group for the given entity type name and entity.
	 */
	public ChangeGroup create(Long userId, Long projectId, String entityType, Long entityId) throws RMsisException{
		// Turns the type name into its id; a name with no match comes back as null and goes to the
		// error branch.
		Long entityTypeId = entityTypeManager.getIdByName(entityType);
		
		if(entityTypeId != null){
			ChangeGroup changeGroup = fill(userId, projectId, entityTypeId, entityId);
			return save(changeGroup);
		}
		else{
			 // The group is never built or saved when the type name is unknown.
			 throw new RMsisException(ET.ENTITY_NOT_FOUND, "Entity Type");
		}
	}

	/**
	 * Reuses the group given by changeGroupId, or builds a new one when it is null, then adds one
	 * change item to it. The group is saved and flushed before the item is created because the
	 * item needs cg.getId(). For a new group the in-memory item list is set to hold just this
	 * item. For a reused group the list is left as it was loaded. The group is saved a second time
	 * at the end and returned.
	 */
	public ChangeGroup create(Long userId, Long projectId, Long entityTypeId, 
		Long entityId, Long ciEntityTypeId, String fieldName,
		String operationType, String oldValue, String newValue,
		String oldString, String newString, Long oldDBValue,
		Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException {
		boolean isNew = false;
		ChangeGroup cg = null;
		if (changeGroupId == null) {
			cg = fill(userId, projectId, entityTypeId, entityId);
			isNew = true;
		} else {
			cg = get(changeGroupId);
		}
		cg = save(cg);
		getHibernateTemplate().flush();
		//this is going to further generate ID. So, forcing it generating here.
		getHibernateTemplate().refresh(cg);	
		ChangeItem ci = changeItemManager.create(ciEntityTypeId, fieldName, operationType, oldValue,
				newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, cg.getId());
		// Only a group made in this call gets a fresh list, so a loaded group's existing items are
		// not replaced.
		if (isNew) {
			List<ChangeItem> cis = new ArrayList<ChangeItem>();
			cis.add(ci);
			cg.setChangeItems(cis);
		}
		return save(cg);
	}
	
	/**
	 * Same as the id-based create, but both type names are resolved in one lookup. A name that is
	 * missing from the returned map gives a null id to the delegate.
	 */
	public ChangeGroup create(Long userId, Long projectId, String entityType, 
		Long entityId, String ciEntityType, String fieldName,
			String operationType, String oldValue, String newValue,
			String oldString, String newString, Long oldDBValue,
			Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException {
		List<String> entityTypes = new ArrayList<String>();
		entityTypes.add(entityType);
		entityTypes.add(ciEntityType);
		// One query covers both the entity type and the change-item entity type. If both names are
		// equal, the map simply holds one entry.
		Map<String, Long> etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);
		
		return create(userId, projectId, etMap.get(entityType), entityId, etMap.get(ciEntityType), fieldName, operationType, oldValue, 
			newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, changeGroupId);
	}

	/**
	 * Writes history for a batch of links and returns one change group per distinct source entity,
	 * with one change item per link. For example, links from requirement 5 to test cases 1 and 2
	 * and from requirement 7 to test case 3 give two groups and three items. Linked-entity display
	 * data is fetched once per linked type rather than once per link. Null user, project or
	 * operation, or a null or empty link list, is rejected before anything is written.
	 */
	public List<ChangeGroup> addEntityLinksHistory(Long userId, Long projectId, List<EntityLink> els, String operationType, Long changeGroupId) throws RMsisException {
		if (userId == null || projectId == null || operationType == null || (els == null || els.isEmpty())) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
		List<ChangeItem> cis = new ArrayList<ChangeItem>();
		
		Map<Long, String> entityTypeMap = entityTypeManager.getIdNameHash();
		
		// Keyed by (entityTypeId, entityId) and holding the list of links from that source entity,
		// so that later each source gets a single group.
		MultiKeyMap map = new MultiKeyMap();
		MultiValueMap<Long, Long> entityTypeIdEntityIdMap = new MultiValueMap<Long, Long>(true);
		MultiValueMap<Long, Long> linkedEntityTypeIdLinkedEntityIdMap = new MultiValueMap<Long, Long>(true);
		
		for (EntityLink el: els) {
			List<EntityLink> links = (List<EntityLink>) map.get(el.getEntityTypeId(), el.getEntityId());
			if (links == null) {
				links = new ArrayList<EntityLink>();
				map.put(el.getEntityTypeId(), el.getEntityId(), links);
			}
			links.add(el);
			// Collects every linked id per linked type for the batch lookup. The old linked id is
			// added too, so that CHANGE can show the previous target.
			linkedEntityTypeIdLinkedEntityIdMap.put(el.getLinkedEntityTypeId(), el.getLinkedEntityId());
			
			if (el.getOldLinkedEntityId() != null) {
				linkedEntityTypeIdLinkedEntityIdMap.put(el.getLinkedEntityTypeId(), el.getOldLinkedEntityId());
			}
			
			entityTypeIdEntityIdMap.put(el.getEntityTypeId(), el.getEntityId());
		}
		
		Iterator it = linkedEntityTypeIdLinkedEntityIdMap.entrySet().iterator();
		Map<Long, Map> entityMap = new HashMap<Long, Map>();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        Long entityTypeId = (Long)pairs.getKey();
	        List<Long> entityIds = (List<Long>)pairs.getValue();
	        // A linked type id that is not in entityTypeMap gives a null name, and the batch
	        // lookup then throws INVALID_ARGS.
	        Map<Long, Map<String,String>> entityIdEntityMap = getEntityMapByIdsAndEntityTypeName(entityIds, entityTypeMap.get(entityTypeId));
	        entityMap.put(entityTypeId, entityIdEntityMap);
		}
		
		it = entityTypeIdEntityIdMap.entrySet().iterator();
		
		// The second pass walks source entities by type; each (type, id) pair in this map has
		// links in the multi-key map, because both were filled in the same loop.
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        Long entityTypeId = (Long)pairs.getKey();
	        List<Long> entityIds = (List<Long>)pairs.getValue();
	        
	        for (Long entityId: entityIds) {
	        	List<EntityLink> links = (List<EntityLink>) map.get(entityTypeId, entityId);
	        	// One group per source entity; every link from that entity adds its item to this
	        	// same group.
	        	ChangeGroup cg = EntityFiller.fillChangeGroup(userId, projectId, entityTypeId, entityId);
	        	for (EntityLink link: links) {
	        		// Holds entries only for the ids the batch lookup returned, so an id not found
	        		// there leaves the matching value map null.
	        		Map<Long, Map<String,String>> entityIdEntityMap = entityMap.get(link.getLinkedEntityTypeId());
	        		
	        		Map<String,String> newValueMap = null;
	        		Map<String,String> oldValueMap = null;
	        		String oldValue = null;
					String newValue = null;
					String oldString = null;
					String newString = null;
					String oldVersion = null;
					String newVersion = null;
					Long oldDBValue = null;
					Long newDBValue = null;
					
					// LINK fills only the new side and UNLINK only the old side. The database
					// value is the linked entity id, and the string, value and version come from
					// the lookup.
					if ("LINK".equals(operationType)) {
						newValueMap = entityIdEntityMap.get(link.getLinkedEntityId());
		    			newDBValue = link.getLinkedEntityId();
		    		}
		    		else if ("UNLINK".equals(operationType)) {
		    			oldValueMap = entityIdEntityMap.get(link.getLinkedEntityId());
		    			oldDBValue = link.getLinkedEntityId();
		    		}
		    		// CHANGE fills both sides: the old side from the old linked id and the new
		    		// side from the current linked id.
		    		if ("CHANGE".equals(operationType)) {
		    			oldValueMap = entityIdEntityMap.get(link.getOldLinkedEntityId());
		    			newValueMap = entityIdEntityMap.get(link.getLinkedEntityId());
		    			
		    			oldDBValue = link.getOldLinkedEntityId();
		    			newDBValue = link.getLinkedEntityId();
		    		}
		    		
		    		if (newValueMap != null) {
		    			newValue = newValueMap.get("value");
		    			newString = newValueMap.get("string");
		    			newVersion = newValueMap.get("version");
		    		}
		    		if (oldValueMap != null) {
		    			oldValue = oldValueMap.get("value");
		    			oldString = oldValueMap.get("string");
		    			oldVersion = oldValueMap.get("version");
		    		}
		    		
		    		// The linked type name is passed as the item's field name, the same slot that
		    		// the single-link path fills through create.
		    		String linkedEntityType = entityTypeMap.get(link.getLinkedEntityTypeId());
		    		
		    		ChangeItem ci = EntityFiller.fillChangeItem(
		    			link.getLinkedEntityTypeId(), linkedEntityType, operationType, oldValue, 
		    			newValue, oldString, newString, oldDBValue, 
		    			newDBValue, oldVersion, newVersion, null);
					
		    		// The group is saved, flushed and refreshed inside the per-link loop so that
		    		// cg has an id before it is set on the item. Later passes re-save the same
		    		// group.
		    		cg = save(cg);
		    		getHibernateTemplate().flush();
		    		getHibernateTemplate().refresh(cg);
		    		ci.setChangeGroupId(cg.getId());
		    		cis.add(ci);
		    		// Each item is saved on its own and also kept in cis, so that one mail
		    		// notification covers the whole batch.
		    		changeItemManager.save(ci);
	        	}
	        	cgs.add(cg);
	        }
		}
		
		// Mail goes out once, with all items. When nothing was grouped, no mail call is made.
		if (!cgs.isEmpty()) {
			MailUtility.addMailChangeItems(servletContext, cis);
		}
		
		
		
		return cgs;
	}
	
	/**
	 * Resolves the linked entity's type name from its id and hands off to the name-based overload.
	 * Null user, project, operation or link is rejected.
	 */
	public ChangeGroup addEntityLinkHistory(Long userId, Long projectId, EntityLink el, String operationType, Long changeGroupId) throws RMsisException {
		if (userId == null || projectId == null || operationType == null || el == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		String linkedEntityType = entityTypeManager.getNameById(el.getLinkedEntityTypeId());
		
		return addEntityLinkHistory(userId, projectId, el, linkedEntityType, operationType, changeGroupId);
	}
	
	/**
	 * Builds the old and new sides of one link change and records it with create, reusing
	 * changeGroupId when it is given. The display data comes from single-entity lookups. An
	 * operation other than LINK, UNLINK or CHANGE throws OPERATION_NOT_SUPPORTED before anything
	 * is saved.
	 */
	public ChangeGroup addEntityLinkHistory(Long userId,
			Long projectId, EntityLink el, String linkedEntityType, String operationType, Long changeGroupId) throws RMsisException {
		String oldValue = null;
		String newValue = null;
		String oldString = null;
		String newString = null;
		String oldVersion = null;
		String newVersion = null;
		
		Map<String,String> newEntityMap = null;
		Map<String,String> oldEntityMap = null;
		
		Long oldDBValue = null;
		Long newDBValue = null;
		
		Long oldLinkedEntityId = el.getOldLinkedEntityId();
		
		if(operationType.equals("LINK")){
			newDBValue = el.getLinkedEntityId();
			newEntityMap = getEntityMapByIdAndEntityTypeName(el.getLinkedEntityId(), linkedEntityType);
		}
		else if(operationType.equals("UNLINK")){
			oldDBValue = el.getLinkedEntityId();
			oldEntityMap = getEntityMapByIdAndEntityTypeName(el.getLinkedEntityId(), linkedEntityType);
		}
		else if(operationType.equals("CHANGE")){
			// CHANGE fills both sides only when the target moved. Old 4 and new 9 record 4 and 9
			// with their display data. Old 9 and new 9 leave all values null, yet an item is still
			// created below.
			if(oldLinkedEntityId == null || !oldLinkedEntityId.equals(el.getLinkedEntityId())){
				oldDBValue = oldLinkedEntityId;
				oldEntityMap = getEntityMapByIdAndEntityTypeName(oldLinkedEntityId, linkedEntityType);
				newDBValue = el.getLinkedEntityId();
				newEntityMap = getEntityMapByIdAndEntityTypeName(el.getLinkedEntityId(), linkedEntityType);
			}
		}
		else{
			throw new RMsisException(ET.OPERATION_NOT_SUPPORTED, "type");
		}
		
		// A side whose map is null keeps null string, value and version. The lookup itself may
		// also return a map whose entries are null.
		if(oldEntityMap != null){
			oldString = oldEntityMap.get("string");
			oldValue = oldEntityMap.get("value");
			oldVersion = oldEntityMap.get("version");
		}
		if(newEntityMap != null){
			newString = newEntityMap.get("string");
			newValue = newEntityMap.get("value");
			newVersion = newEntityMap.get("version");
		}
		
		//if the linked entity is a test case, the link is also recorded 
		//in the test case's history.
		if(linkedEntityType.equals("TESTCASE")){
			// The mirror entry is written before the source entity's own group, and through its
			// own create call with a new group.
			saveInverse(userId, projectId, el, operationType);
		}

		return create(userId, projectId, el.getEntityTypeId(), el.getEntityId(), el.getLinkedEntityTypeId(), 
				linkedEntityType, operationType, oldValue, newValue, oldString, newString, 
				oldDBValue, newDBValue, oldVersion, newVersion, changeGroupId);
	}
	
	/**
	 * Batch lookup from entity id to a map with string, value and version, choosing the manager
	 * bean by type name. A null type name, or null or empty ids, throws INVALID_ARGS. An unknown
	 * name throws ENTITY_NAME_NOT_SUPPORTED.
	 */
	private Map<Long,Map<String,String>> getEntityMapByIdsAndEntityTypeName(List<Long> ids, String entityTypeName) throws RMsisException {
		Map<Long, Map<String,String>> idEntityMap = new HashMap<Long, Map<String,String>>();
		if ((entityTypeName != null) && (ids != null)&&!(ids.isEmpty())) {
			List entities = null;
			
			if(entityTypeName.equals("CATEGORY")){
				CategoryManager categoryManager = (CategoryManager) ctx.getBean("categoryManager");
				entities = categoryManager.getByIds(ids);
			}
			else if(entityTypeName.equals("ATTACHMENT")){
				AttachmentManager attachmentManager = (AttachmentManager) ctx.getBean("attachmentManager");
				entities = attachmentManager.getAttachmentsByIds(ids);
			}
			else if(entityTypeName.equals("ARTIFACT")){
				ArtifactManager artifactManager = (ArtifactManager) ctx.getBean("artifactManager");
				entities = artifactManager.getArtifactsByIds(ids);
			}
			else if(entityTypeName.equals("COMMENT")){
				CommentManager commentManager = (CommentManager) ctx.getBean("commentManager");
				entities = commentManager.getCommentsByIds(ids);
			}
			else if(entityTypeName.equals("RELEASE")){
				ProjectReleaseManager releaseManager = (ProjectReleaseManager) ctx.getBean("projectReleaseManager");
				entities = releaseManager.getByIds(ids, false);
			}
			else if(entityTypeName.equals("REQUIREMENT")){
				RequirementManager requirementManager = (RequirementManager) ctx.getBean("requirementManager");
				entities = requirementManager.get(ids);
			}
			else if(entityTypeName.equals("PROJECT")){
				ProjectManager projectManager = (ProjectManager) ctx.getBean("projectManager");
				entities = projectManager.get(ids);
			}
			else if(entityTypeName.equals("TESTCASE")){
				TestCaseManager tcm = (TestCaseManager) ctx.getBean("testCaseManager");
				entities = tcm.getByIds(ids);
			}
			else if(entityTypeName.equals("REQUIREMENTSOURCE")){
				RequirementSourceManager rsm = (RequirementSourceManager) ctx.getBean("requirementSourceManager");
				entities = rsm.getByIds(ids);
			}
			else if(entityTypeName.equals("REQUIREMENT_USER_SOURCE")){
				UserManager um = (UserManager) ctx.getBean("userManager");
				entities = um.getByIds(ids);
			}
			else if(entityTypeName.equals("TESTCASECATEGORY")){
				TestCaseCategoryManager tccm = (TestCaseCategoryManager) ctx.getBean("testCaseCategoryManager");
				entities = tccm.getByIds(ids);
			}
			else if(entityTypeName.equals("TESTRUN")){
				TestCycleManager tcm = (TestCycleManager) ctx.getBean("testCycleManager");
				entities = tcm.getByIds(ids);
			} else if (entityTypeName.equals("CONFLUENCE_PAGE")) {
				for (Long id: ids) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("string", id.toString());
					idEntityMap.put(id, map);
				}
				
			} else {
				throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, null);
			}
			
			if (entities != null) {
				for(Object entity : entities) {
					// Every returned entity must implement both ChangeLogActivity, for the display
					// fields, and BaseEntity, for the id used as the key; otherwise the cast
					// throws ClassCastException.
					ChangeLogActivity cla = (ChangeLogActivity)entity;
					BaseEntity be = (BaseEntity)entity;
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("string",cla.getEntityStringValue());
					map.put("value",cla.getEntityValue());
					map.put("version",cla.getEntityVersion());
				
					idEntityMap.put(be.getId(), map);
				}
			}
		}
		else{
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		return idEntityMap;
	}
	
	/**
	 * Single-entity lookup returning a map that always has the keys string, value and version.
	 * Which fields are filled depends on the type: for example, REQUIREMENT sets text, key and
	 * sequential version, and CATEGORY sets only the name. A null id or null type name skips the
	 * lookup and returns all three keys with null values.
	 */
	private Map<String,String> getEntityMapByIdAndEntityTypeName(Long id, String entityTypeName) throws RMsisException {
		Map<String, String> map = new HashMap<String, String>();
		String string = null;
		String value = null;
		String version = null;
		
		if((entityTypeName != null) && (id != null)){

			if(entityTypeName.equals("CATEGORY")){
				CategoryManager categoryManager = (CategoryManager) ctx.getBean("categoryManager");
				string = categoryManager.get(id).getName();
			}
			else if(entityTypeName.equals("ATTACHMENT")){
				AttachmentManager attachmentManager = (AttachmentManager) ctx.getBean("attachmentManager");
				string = attachmentManager.get(id).getFileName();
			}
			else if(entityTypeName.equals("ARTIFACT")){
				ArtifactManager artifactManager = (ArtifactManager) ctx.getBean("artifactManager");
				Artifact artifact = artifactManager.get(id);
				value = artifact.getArtifactKey();
				string = artifact.getSummary();
			}
			else if(entityTypeName.equals("COMMENT")){
				CommentManager commentManager = (CommentManager) ctx.getBean("commentManager");
				string = commentManager.get(id).getText();
			}
			else if(entityTypeName.equals("RELEASE")){
				ProjectReleaseManager releaseManager = (ProjectReleaseManager) ctx.getBean("projectReleaseManager");
				string = releaseManager.get(id).getName();
			}
			else if(entityTypeName.equals("REQUIREMENT")){
				RequirementManager requirementManager = (RequirementManager) ctx.getBean("requirementManager");
				Requirement req = requirementManager.get(id);
				string = req.getText();
				value = req.getRequirementKey();
				version = Util.getString(req.getSequentialVersion());
			}
			else if(entityTypeName.equals("PROJECT")){
				ProjectManager projectManager = (ProjectManager) ctx.getBean("projectManager");
				string = projectManager.get(id).getName();
			}
			else if(entityTypeName.equals("TESTCASE")){
				TestCaseManager tcm = (TestCaseManager) ctx.getBean("testCaseManager");
				TestCase tc = tcm.get(id);
				string = tc.getSummary();
				value = tc.getKey();
				version = Util.getString(tc.getVersion());
			}
			else if(entityTypeName.equals("REQUIREMENTSOURCE")){
				RequirementSourceManager rsm = (RequirementSourceManager) ctx.getBean("requirementSourceManager");
				string = rsm.get(id).getName();
			}
			else if(entityTypeName.equals("REQUIREMENT_USER_SOURCE")){
				UserManager um = (UserManager) ctx.getBean("userManager");
				string = um.get(id).getUsername();
			}
			else if(entityTypeName.equals("TESTCASECATEGORY")){
				TestCaseCategoryManager tccm = (TestCaseCategoryManager) ctx.getBean("testCaseCategoryManager");
				string = tccm.get(id).getName();
			}
			else if(entityTypeName.equals("TESTRUN")){
				TestCycleManager tcm = (TestCycleManager) ctx.getBean("testCycleManager");
				string = tcm.get(id).getName();
			} else if(entityTypeName.equals("CONFLUENCE_PAGE")) {
				// Unlike the batch lookup, a Confluence page id lands in value here, not in
				// string.
				value = id.toString();
			} else {
				throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, null);
			}
		}
		
		map.put("string", string);
		map.put("value", value);
		map.put("version", version);
		return map;
	}
	
	/**
	 * Returns a project's groups for one entity, with the type matched by name, newest first. The
	 * change items are fetched in the same join. That join repeats a group row once per item, and
	 * DISTINCT_ROOT_ENTITY collapses the rows back to one group each.
	 */
	public List<ChangeGroup> getChangeGroupsByEntityId(Long projectId, Long entityId, String entityType) throws RMsisException{
		if(entityId == null || entityType == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		return this.getSessionFactory().getCurrentSession()
				.createCriteria(ChangeGroup.class)
				.add(Restrictions.eq("projectId", projectId))
				.add(Restrictions.eq("entityId", entityId))
				.createAlias("entityType", "et")
				.add(Restrictions.eq("et.name", entityType))
				.setFetchMode("changeItems", FetchMode.JOIN)
				.addOrder(Order.desc("createdAt"))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
	}

	/**
	 * Same query as the single-entity version, but entityId is restricted to the given list. A
	 * null or empty list, or a null type, throws INVALID_ARGS before any query runs.
	 */
	public List<ChangeGroup> getChangeGroupsByEntityIds(Long projectId, List<Long> entityIds, String entityType) throws RMsisException {
		if(entityIds==null||entityIds.isEmpty() || entityType == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		return this.getSessionFactory().getCurrentSession()
				.createCriteria(ChangeGroup.class)
				.add(Restrictions.eq("projectId", projectId))
				.add(SQLRestrictions.in("entityId", entityIds))
				.createAlias("entityType", "et")
				.add(Restrictions.eq("et.name", entityType))
				.setFetchMode("changeItems", FetchMode.JOIN)
				.addOrder(Order.desc("createdAt"))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
		
	}

	/**
	 * Writes the mirror history under the linked entity. A new group is keyed by the linked type
	 * and id, and its item describes the source entity. This happens only when the source type is
	 * ARTIFACT or REQUIREMENT.
	 */
	private void saveInverse(Long userId, Long projectId, EntityLink el, String operationType) throws RMsisException{
		String entityType = entityTypeManager.getNameById(el.getEntityTypeId());
		if (entityType.equals("ARTIFACT") || entityType.equals("REQUIREMENT")) {
			String oldValue = null;
			String newValue = null;
			String oldString = null;
			String newString = null;
			String oldVersion = null;
			String newVersion = null;
			
			Long oldDBValue = null;
			Long newDBValue = null;
	
			Map<String,String> newEntityMap = null;
			Map<String,String> oldEntityMap = null;
			// Only LINK and UNLINK fill a side; for CHANGE both maps stay null and the mirror item
			// carries null values.
			if(operationType.equals("LINK")){
				newDBValue = el.getEntityId();
				newEntityMap = getEntityMapByIdAndEntityTypeName(el.getEntityId(), entityType);
			}
			else if(operationType.equals("UNLINK")){
				oldDBValue = el.getEntityId();
				oldEntityMap = getEntityMapByIdAndEntityTypeName(el.getEntityId(), entityType);
			}
	
			
			if(oldEntityMap != null){
				oldString = oldEntityMap.get("string");
				oldValue = oldEntityMap.get("value");
				oldVersion = oldEntityMap.get("version");
			}
			if(newEntityMap != null){
				newString = newEntityMap.get("string");
				newValue = newEntityMap.get("value");
				newVersion = newEntityMap.get("version");
			}
			
			// The roles are swapped relative to the forward entry. The source entity's type name
			// becomes the field name, and changeGroupId is null so a new group is made.
			create(userId, projectId, el.getLinkedEntityTypeId(), el.getLinkedEntityId(), el.getEntityTypeId(),
					entityType, operationType, oldValue, newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, null);
		}

	}
	
	/**
	 * Deletes every change item whose operation is in the list, then the groups those items
	 * belonged to. The items go first, so no item is left pointing at a deleted group. A group
	 * that has several matching items appears several times in the id list, but the in-query loads
	 * it once.
	 */
	public void deleteChangeGroupAndChangeItemByOperations(List<String> operations) {
		List<ChangeItem> changeItems = changeItemManager
				.getChangeItemsByOperations(operations);
		List<Long> changeGroupIds = new ArrayList<Long>();
		for (ChangeItem changeItem : changeItems) {
			changeGroupIds.add(changeItem.getChangeGroupId());
		}

		changeItemManager.deleteChangeItems(changeItems);
		
		// Skips the group delete when no items matched, which avoids an in-query with an empty
		// list.
		if (!changeGroupIds.isEmpty()) {
			getHibernateTemplate().deleteAll(getAll(changeGroupIds));
			getHibernateTemplate().flush();			
		}

	}
	
	/**
	 * Counts with the same filters as getChangeGroups but without pagination or ordering.
	 */
	public Integer getChangeGroupsCount(Long projectId, Map<String, Object> filters) throws RMsisException {
		Criteria criteria = getChangeGroupsCriteria(projectId, filters, false);
		return Util.getCriteriaCount(criteria);
	}

	public List<ChangeGroup> getChangeGroups(Long projectId, Map<String, Object> filters) throws RMsisException {
		Criteria criteria = getChangeGroupsCriteria(projectId, filters, true);
		return criteria.list();
	}

	/**
	 * Builds the change-log query for a project. The inner join to the items drops groups that
	 * have no items, and distinct roots undo the row repeats from that join. A non-empty filter
	 * map adds the type name (domain), a field-name list, and an inclusive date range from sdate
	 * to edate. Pagination and newest-first order are added only when addPaginator is true and
	 * filters is not null.
	 */
	private Criteria getChangeGroupsCriteria(Long projectId, Map<String, Object> filters, boolean addPaginator) throws RMsisException {
		Criteria criteria = this.getSessionFactory().getCurrentSession()
				.createCriteria(ChangeGroup.class);
		criteria.add(Restrictions.eq("projectId", projectId));
		criteria.createAlias("changeItems", "ci", CriteriaSpecification.INNER_JOIN);
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		
		if (filters != null && !filters.isEmpty()) {
			criteria.createAlias("entityType", "et").add(
					Restrictions.eq("et.name",
							Util.getString(filters.get("domain"))));
			
			// Only the presence of the isDeleted key matters, not its value. When it is present,
			// DELETE items match even if their field name is not in the list.
			if(filters.containsKey("isDeleted")) {
				criteria.add(Restrictions.or(
						Restrictions.in(
								"ci.fieldName",
								Util.getListOfStrings(filters.get("fields"))
						),
						Restrictions.eq("ci.operation", "DELETE")
				));				
			} else {
				criteria.add(Restrictions.in("ci.fieldName",Util.getListOfStrings(filters.get("fields"))));
			}
			criteria.add(Restrictions.ge("createdAt", Util.getDate(filters.get("sdate"))));
			criteria.add(Restrictions.le("createdAt", Util.getDate(filters.get("edate"))));			
		}
		
		if(filters != null && addPaginator){
			Util.setPaginatorFilter(criteria, filters);
			criteria.addOrder(Order.desc("createdAt"));
		}
		
		return criteria;
	}
	
	/**
	 * Loads the groups whose ids are in the list, using the same in-restriction helper as the
	 * multi-entity query.
	 */
	private List<ChangeGroup> getAll(List<Long> ids) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(ChangeGroup.class);
		criteria.add(SQLRestrictions.in("id",ids));
		return criteria.list();	
	}

}
