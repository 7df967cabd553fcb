/*
 * Stores and queries links between pairs of entities, where each end is an id plus an entity type,
 * as EntityLink rows that are soft-deleted by setting a remove flag instead of being deleted. Type
 * names are either turned into type ids through the entity type manager or matched by joining to
 * the type's name, and nearly every query keeps only rows whose remove flag is false. Creation,
 * unlink and change paths can record history through the change group manager under the current
 * user's id, tagged LINK, UNLINK or CHANGE. Batch writes go through the overridden
 * saveOrUpdateAll, which stamps updatedAt on each link before the base class persists the list.
 * Queries run on the session factory's current session, except for one variant that uses a
 * separate stateless session source.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.EntityType;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityTypeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered as the Spring bean entityLinkDao. The base class is typed with EntityLink and Long
 * keys, and it supplies save, saveOrUpdateAll, the session factory and the Hibernate template used
 * throughout.
 */
@Repository("entityLinkDao")
public class EntityLinkDaoHibernate extends BaseDaoHibernate<EntityLink, Long> implements EntityLinkDao {

    /**
     * Resolves a batch of type names to ids through getEntityTypeNameIdMapByNames, and resolves a
     * single id back to its type through get. The second use lets the id-based queries decide
     * whether the BASELINE filter applies.
     */
    @Autowired
    EntityTypeManager entityTypeManager;

    /**
     * Receives every history entry written here, one link at a time through addEntityLinkHistory
     * or as a list through addEntityLinksHistory.
     */
    @Autowired
    ChangeGroupManager changeGroupManager;

    /**
     * Supplies the acting user's id that is attached to history entries and passed to the private
     * create.
     */
    @Autowired
    SecurityHelper security;

    /**
     * Used only by getByEntityIdsLongStateless, which runs its query on a session from this
     * factory instead of the current session.
     */
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    /**
     * Passes EntityLink.class so the generic base operations work on the EntityLink mapping.
     */
    public EntityLinkDaoHibernate() {
        super(EntityLink.class);
    }

    /**
     * Reads filter.sorting.sortOn and filter.sorting.sortOrder and applies an order through
     * Util.addSortingOrder, returning its result. It returns false without touching the criteria
     * when the filter, the sorting map, sortOn or sortOrder is missing, and the caller then falls
     * back to createdAt descending.
     */
    private static boolean addSorting(Criteria c, Map filter) {
        if(filter != null) {
            Map sorting = (Map) filter.get("sorting");
            if(sorting != null) {
                String sortOn = (String) sorting.get("sortOn");
                String sortOrder = (String) sorting.get("sortOrder");
                String sortColumn = null;
                if(sortOn!=null && sortOrder!=null) {
                    // createdAt is the only sortOn value mapped to a column. For any other value,
                    // sortColumn stays null and Util.addSortingOrder receives that null together
                    // with the order.
                    if(sortOn.equals("createdAt")) {
                        sortColumn = "createdAt";
                    }
                    return Util.addSortingOrder(c, sortColumn, sortOrder);
                }
            }
        }
        return false;
    }

    /**
     * The core single-link creator that every single create overload reaches. EntityFiller builds
     * a new link with a null id and the last flag set to false, which is the same position where
     * the map-based create passes isExported. The link is saved before history is written, so the
     * history entry gets the persisted link returned by save.
     */
    private EntityLink create(Long userId, Long projectId, Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, boolean addHistory, Long changeGroupId) throws RMsisException {
        EntityLink el = EntityFiller.fillEntityLink(null, entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, false);
        el = this.save(el);
        if(addHistory) {
            changeGroupManager.addEntityLinkHistory(userId, projectId, el, "LINK", changeGroupId);
        }
        return el;
    }

    @Override
    public EntityLink create(Long projectId, Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, boolean addHistory, Long changeGroupId) throws RMsisException {
        // The user is read at call time from the security helper, so the history entry names
        // whoever is making this request.
        Long userId = security.getUserId();
        return create(userId, projectId, entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, addHistory, changeGroupId);
    }

    @Override
    public EntityLink create(Long userId, Long projectId, Long entityId, String entityType, Long linkedEntityId, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        // Both names are resolved in one lookup. When entityType and linkedEntityType are the same
        // name, the map still answers both get calls.
        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        return create(userId, projectId, entityId, (Long) etMap.get(entityType), linkedEntityId, (Long) etMap.get(linkedEntityType), addHistory, changeGroupId);
    }

    @Override
    public EntityLink create(Long projectId, Long entityId, String entityType, Long linkedEntityId, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        Long userId = security.getUserId();
        return create(userId, projectId, entityId, entityType, linkedEntityId, linkedEntityType, addHistory, changeGroupId);
    }

    @Override
    public List<EntityLink> create(Long projectId, Long entityId, String entityType, Collection<Long> linkedEntityIds, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        // An empty collection returns before the user lookup and the project check, so an empty
        // call with an invalid projectId does not throw.
        if(linkedEntityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        Long userId = security.getUserId();

        // The project id must be a positive number. For example, null, 0 or -3 all raise
        // ID_CANNOT_BE_NULL_OR_ZERO with the label Project.
        if(projectId == null || projectId <= 0) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
        }

        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        List<EntityLink> els = new ArrayList<EntityLink>();

        EntityLink el = null;

        // Builds one new link per linked id without checking for an existing active link, so a
        // repeated id or an already linked pair yields a further row. createIfNotExists is the
        // variant that reuses existing links.
        for(Long linkedEntityId:linkedEntityIds) {
            el = EntityFiller.fillEntityLink(null, entityId, (Long) etMap.get(entityType), linkedEntityId, (Long) etMap.get(linkedEntityType));

            els.add(el);

            // In these batch paths, history is written for each link before the single batch save
            // at the end, unlike the single create, which saves first.
            if(addHistory) {
                changeGroupManager.addEntityLinkHistory(userId, projectId, el, "LINK", changeGroupId);
            }
        }
        // One batch save. The override below stamps updatedAt on each link before it is persisted.
        this.saveOrUpdateAll(els);

        return els;
    }

    @Override
    public List<EntityLink> create(Long projectId, List<Long> entityIds, String entityType, List<Long> linkedEntityIds, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        // The two lists are paired by index, so they must be the same length. For example, [1,2]
        // with [10,20] creates 1→10 and 2→20. An empty entityIds list or a length mismatch raises
        // ET.ERROR before anything else runs.
        if(entityIds.isEmpty() || entityIds.size() != linkedEntityIds.size()) {
            throw new RMsisException(ET.ERROR, null);
        }

        Long userId = security.getUserId();

        if(projectId == null || projectId <= 0) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
        }

        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        List<EntityLink> els = new ArrayList<EntityLink>();

        EntityLink el = null;

        int count = entityIds.size();

        // Position i of entityIds is linked to position i of linkedEntityIds, with both type ids
        // taken from the single name lookup.
        for(int i=0; i<count; i++) {
            el = EntityFiller.fillEntityLink(null, (Long) entityIds.get(i), (Long) etMap.get(entityType), linkedEntityIds.get(i), (Long) etMap.get(linkedEntityType));

            els.add(el);

            if(addHistory) {
                changeGroupManager.addEntityLinkHistory(userId, projectId, el, "LINK", changeGroupId);
            }
        }
        this.saveOrUpdateAll(els);

        return els;
    }

    @Override
    public List<EntityLink> createIfNotExists(Long projectId, Long entityId, String entityType, Collection<Long> linkedEntityIds, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        // Returns one link per linked id in the same order as the collection, either the active
        // link that already exists or a newly created one. Each element is fetched and, where
        // needed, saved individually through the id-based createIfNotExists rather than as a
        // batch.
        List<EntityLink> els = new ArrayList<EntityLink>();

        if(linkedEntityIds.isEmpty()) {
            return els;
        }

        if(projectId == null || projectId <= 0) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
        }

        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        // Type names are resolved once here, so each call in the loop works with type ids only.
        Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        for(Long linkedEntityId:linkedEntityIds) {
            // No user id is fetched at this level. The id-based overload reaches the public
            // create, which reads the user from the security helper itself.
            els.add(createIfNotExists(projectId, entityId, (Long) etMap.get(entityType), linkedEntityId, (Long) etMap.get(linkedEntityType), addHistory, changeGroupId));
        }

        return els;
    }

    @Override
    public List<EntityLink> create(Long projectId, Collection<Long> entityIds, String entityType, Long linkedEntityId, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        if(entityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        Long userId = security.getUserId();

        if(projectId == null || projectId <= 0) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
        }

        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        List<EntityLink> els = new ArrayList<EntityLink>();

        EntityLink el = null;

        for(Long entityId:entityIds) {
            el = EntityFiller.fillEntityLink(null, entityId, (Long) etMap.get(entityType), linkedEntityId, (Long) etMap.get(linkedEntityType));

            els.add(el);

            if(addHistory) {
                changeGroupManager.addEntityLinkHistory(userId, projectId, el, "LINK", changeGroupId);
            }
        }

        this.saveOrUpdateAll(els);

        return els;
    }

    @Override
    public List<EntityLink> create(Long projectId, Map<Long, Long> entityIdLinkedIdMap, String entityType, String linkedEntityType, boolean isExported, boolean addHistory, Long changeGroupId) throws RMsisException {
        if(entityIdLinkedIdMap.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        Long userId = security.getUserId();

        if(projectId == null || projectId <= 0) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
        }

        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        List<EntityLink> els = new ArrayList<EntityLink>();

        EntityLink el = null;
        // The raw Iterator and Map.Entry casts unpack the typed map entries as Long values.
        Iterator it = entityIdLinkedIdMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Long entityId = (Long) pair.getKey();
            Long linkedEntityId = (Long) pair.getValue();

            el = EntityFiller.fillEntityLink(null, entityId, (Long) etMap.get(entityType), linkedEntityId, (Long) etMap.get(linkedEntityType), isExported);

            els.add(el);

            if(addHistory) {
                changeGroupManager.addEntityLinkHistory(userId, projectId, el, "LINK", changeGroupId);
            }
        }

        this.saveOrUpdateAll(els);

        return els;
    }

    @Override
    public List<EntityLink> createByMultiMap(Long projectId, Map<Long, List<Long>> entityIdLinkedIdsMap, String entityType, String linkedEntityType, boolean isExported, boolean addHistory, Long changeGroupId) throws RMsisException {
        if(entityIdLinkedIdsMap.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        Long userId = security.getUserId();

        if(projectId == null || projectId <= 0) {
            throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
        }

        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        List<EntityLink> els = new ArrayList<EntityLink>();

        EntityLink el = null;
        Iterator it = entityIdLinkedIdsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Long entityId = (Long) pair.getKey();
            // The value is passed through Util.getListOfLongs before iterating rather than being
            // cast directly.
            List<Long> linkedEntityIds = Util.getListOfLongs(pair.getValue());
            for(Long linkedEntityId:linkedEntityIds) {
                el = EntityFiller.fillEntityLink(null, entityId, (Long) etMap.get(entityType), linkedEntityId, (Long) etMap.get(linkedEntityType), isExported);

                els.add(el);

                if(addHistory) {
                    changeGroupManager.addEntityLinkHistory(userId, projectId, el, "LINK", changeGroupId);
                }
            }
        }

        this.saveOrUpdateAll(els);

        return els;
    }

    @Override
    public EntityLink createIfNotExists(Long projectId, Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, boolean addHistory, Long changeGroupId) throws RMsisException {
        EntityLink el = get(entityId, entityTypeId, linkedEntityId, linkedEntityTypeId);

        if(el == null) {
            el = create(projectId, entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, addHistory, changeGroupId);
        }

        return el;
    }

    @Override
    public EntityLink createIfNotExists(Long projectId, Long entityId, String entityType, Long linkedEntityId, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map<String, Long> etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        return createIfNotExists(projectId, entityId, (Long) etMap.get(entityType), linkedEntityId, etMap.get(linkedEntityType), addHistory, changeGroupId);
    }

    @Override
    public EntityLink get(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("entityId", entityId));
        c.add(Restrictions.eq("entityTypeId", entityTypeId));
        c.add(Restrictions.eq("linkedEntityId", linkedEntityId));
        c.add(Restrictions.eq("linkedEntityTypeId", linkedEntityTypeId));
        c.add(Restrictions.eq("remove", false));

        List<EntityLink> els = c.list();
        if(els.size() == 1) {
            return els.get(0);
        }
        return null;
    }

    @Override
    public EntityLink get(Long entityId, String entityType, Long linkedEntityId, String linkedEntityType) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("entityId", entityId));
        // The alias joins the type association so the restriction can compare its name column.
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.add(Restrictions.eq("linkedEntityId", linkedEntityId));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));

        List<EntityLink> els = c.list();
        if(els.size() == 1) {
            return els.get(0);
        }
        return null;
    }

    /**
     * Only marks the link removed in memory and optionally logs UNLINK. Persisting is left to the
     * caller, which saves either the single link or the whole list. A null link is ignored.
     */
    private void setRemove(Long projectId, EntityLink el, boolean addHistory, Long changeGroupId) throws RMsisException {
        if(el != null) {
            el.setRemove(true);
            if(addHistory) {
                Long userId = security.getUserId();
                changeGroupManager.addEntityLinkHistory(userId, projectId, el, "UNLINK", changeGroupId);
            }
        }
    }

    @Override
    public void remove(Long projectId, Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, boolean addHistory, Long changeGroupId) throws RMsisException {
        // The link is saved only when an active single match exists. A missing or ambiguous link
        // leaves storage unchanged without error.
        EntityLink el = get(entityId, entityTypeId, linkedEntityId, linkedEntityTypeId);
        if(el != null) {
            setRemove(projectId, el, addHistory, changeGroupId);
            this.save(el);
        }
    }

    @Override
    public void remove(Long projectId, Long entityId, String entityType, Long linkedEntityId, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        EntityLink el = get(entityId, entityType, linkedEntityId, linkedEntityType);
        if(el != null) {
            setRemove(projectId, el, addHistory, changeGroupId);
            this.save(el);
        }
    }

    @Override
    public void remove(Long projectId, Long entityId, String entityType, Collection<Long> linkedEntityIds, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        // An empty or null linkedEntityIds collection yields an empty list, so nothing is flagged
        // or saved.
        List<EntityLink> els = getEntityLinksByEntityIdAndLinkedEntityIds(entityId, entityType, linkedEntityIds, linkedEntityType);
        if(!els.isEmpty()) {
            for(EntityLink el:els) {
                setRemove(projectId, el, addHistory, changeGroupId);
            }
            this.saveOrUpdateAll(els);
        }
    }

    @Override
    public List<Long> getLinkedEntityIds(Long entityId, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException {
        Criteria c = this.getEntityLinksByEntityIdCriteria(entityId, entityTypeId, linkedEntityTypeId);
        c.setProjection(Projections.distinct(Projections.property("linkedEntityId")));
        return c.list();
    }

    /**
     * Returns the full link entities for one source entity and one pair of type ids.
     * updateLinkedEntityIdIfNotExists relies on it to count how many links exist.
     */
    private List<EntityLink> getEntityLinksByEntityId(Long entityId, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException {
        Criteria c = this.getEntityLinksByEntityIdCriteria(entityId, entityTypeId, linkedEntityTypeId);
        return c.list();
    }

    @Override
    public List<Long> getLinkedEntityIdsByEntityIds(String entityType, String linkedEntityType, Collection<Long> entityIds) throws RMsisException {
        if(!entityIds.isEmpty()) {
            Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
            c.add(SQLRestrictions.in("entityId", entityIds));
            c.createAlias("entityType", "et");
            c.add(Restrictions.eq("et.name", entityType));
            c.createAlias("linkedEntityType", "let");
            c.add(Restrictions.eq("let.name", linkedEntityType));
            c.add(Restrictions.eq("remove", false));
            c.setProjection(Projections.distinct(Projections.property("linkedEntityId")));

            return c.list();
        }
        return new ArrayList<Long>();
    }

    /**
     * Private id-based bulk fetch used by getEntityLinkedEntityIdMapByEntityIds. Null or empty
     * input returns an empty list.
     */
    private List<EntityLink> getEntityLinksByEntityIds(Collection<Long> entityIds, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException {
        if(entityIds == null || entityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(SQLRestrictions.in("entityId", entityIds));
        c.add(Restrictions.eq("entityTypeId", entityTypeId));
        c.add(Restrictions.eq("linkedEntityTypeId", linkedEntityTypeId));
        c.add(Restrictions.eq("remove", false));

        return c.list();
    }

    /**
     * Finds the active links from one source to any of the given linked ids. remove with a
     * collection uses it and flags every row returned.
     */
    private List<EntityLink> getEntityLinksByEntityIdAndLinkedEntityIds(Long entityId, String entityType, Collection<Long> linkedEntityIds, String linkedEntityType) throws RMsisException {
        if(linkedEntityIds == null || linkedEntityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("entityId", entityId));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds));
        c.add(Restrictions.eq("remove", false));

        return c.list();
    }

    /**
     * Returns the criteria without running it, so callers can either list the entities or add a
     * projection first.
     */
    private Criteria getEntityLinksByEntityIdCriteria(Long entityId, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("entityId", entityId));
        c.add(Restrictions.eq("entityTypeId", entityTypeId));
        c.add(Restrictions.eq("linkedEntityTypeId", linkedEntityTypeId));
        c.add(Restrictions.eq("remove", false));

        return c;
    }

    @Override
    public List<Long> getLinkedEntityIds(Long entityId, String entityType, String linkedEntityType) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("entityId", entityId));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));
        c.setProjection(Projections.distinct(Projections.property("linkedEntityId")));

        return c.list();
    }

    @Override
    public List<Long> getLinkedEntityIds(String entityType, String linkedEntityType) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));
        c.setProjection(Projections.distinct(Projections.property("linkedEntityId")));

        return c.list();
    }

    @Override
    public List<Long> getEntityIds(String entityType, String linkedEntityType) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));
        c.setProjection(Projections.distinct(Projections.property("entityId")));

        return c.list();
    }

    @Override
    public List<EntityLink> getRemovedEntityLinks(String entityType, String linkedEntityType) {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", true));

        return c.list();
    }

    @Override
    public boolean hasLinkedEntityIds(Long entityId, String entityType, String linkedEntityType) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("entityId", entityId));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));

        Integer count = Util.getCriteriaCount(c);
        if(count != null && count.intValue() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Long getLinkedEntityIdByEntityId(Long entityId, String entityType, String linkedEntityType) throws RMsisException {
        // Returns an id only when exactly one distinct linked id exists. For example, [42] gives
        // 42, while [] or [42,43] give null.
        List<Long> linkedEntityIds = this.getLinkedEntityIds(entityId, entityType, linkedEntityType);
        if(linkedEntityIds.size() == 1) {
            return linkedEntityIds.get(0);
        }
        return null;
    }

    @Override
    public Map<Long, List<Long>> getLinkedEntityIdsMapByEntityIds(Collection<Long> entityIds, String entityType, String linkedEntityType, Set<Long> allLinkedEntityIds, String sortField) throws RMsisException {
        List<EntityLink> els = this.getByEntityIds(entityIds, entityType, linkedEntityType, sortField);

        Map<Long, List<Long>> map = new HashMap<Long, List<Long>>();
        List<Long> linkedEntityIds = null;

        for(EntityLink el:els) {
            linkedEntityIds = map.get(el.getEntityId());
            if(linkedEntityIds == null) {
                linkedEntityIds = new ArrayList<Long>();
                map.put(el.getEntityId(), linkedEntityIds);
            }
            if(allLinkedEntityIds != null) {
                allLinkedEntityIds.add(el.getLinkedEntityId());
            }
            linkedEntityIds.add(el.getLinkedEntityId());
        }

        return map;
    }

    //Very opposite of the getLinkedEntityIdsMapByEntityIds function
    @Override
    public Map<Long, List<Long>> getEntityIdsMapByLinkedEntityIds(String entityType, String linkedEntityType, List<Long> linkedEntityIds, Set<Long> allEntityIds) throws RMsisException {
        // Groups by linked id instead. For example, links 1→10, 2→10 and 3→11 give {10:[1,2],
        // 11:[3]}, and a non-null allEntityIds set collects {1,2,3}.
        List<EntityLink> els = this.getByLinkedEntityIds(linkedEntityIds, entityType, linkedEntityType);

        Map<Long, List<Long>> map = new HashMap<Long, List<Long>>();
        List<Long> entityIds = null;

        for(EntityLink el:els) {
            entityIds = map.get(el.getLinkedEntityId());
            if(entityIds == null) {
                entityIds = new ArrayList<Long>();
                map.put(el.getLinkedEntityId(), entityIds);
            }
            if(allEntityIds != null) {
                allEntityIds.add(el.getEntityId());
            }
            entityIds.add(el.getEntityId());
        }

        return map;
    }

    @Override
    public List<EntityLink> getByLinkedEntityIds(Collection<Long> linkedEntityIds, String entityType, String linkedEntityType) throws RMsisException {
        if(linkedEntityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));

        return c.list();
    }

    @Override
    public List<EntityLink> getByLinkedEntityIdsButNotEntityId(Collection<Long> linkedEntityIds, Long notEntityId, String entityType, String linkedEntityType) throws RMsisException {
        if(linkedEntityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.ne("entityId", notEntityId));
        c.add(Restrictions.eq("remove", false));

        return c.list();
    }

    @Override
    public List<Long> getEntityIdsByLinkedEntityIds(Collection<Long> linkedEntityIds, String entityType, String linkedEntityType) throws RMsisException {
        if(linkedEntityIds.isEmpty()) {
            return new ArrayList<Long>();
        }
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));
        c.setProjection(Projections.distinct(Projections.property("entityId")));

        return c.list();
    }

    @Override
    public List<Long> filterEntityIds(Collection<Long> entityIds, String entityType, String linkedEntityType, Boolean isExported) throws RMsisException {
        if(entityIds.isEmpty()) {
            return new ArrayList<Long>();
        }
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(SQLRestrictions.in("entityId", entityIds));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));
        c.setProjection(Projections.distinct(Projections.property("entityId")));

        if(isExported != null) {
            c.add(Restrictions.eq("isExported", isExported));
        }

        return c.list();
    }

    @Override
    public List<Long> filterLinkedEntityIds(Collection<Long> linkedEntityIds, String entityType, String linkedEntityType, Boolean isExported) throws RMsisException {
        if(linkedEntityIds.isEmpty()) {
            return new ArrayList<Long>();
        }
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));
        c.setProjection(Projections.distinct(Projections.property("linkedEntityId")));

        if(isExported != null) {
            c.add(Restrictions.eq("isExported", isExported));
        }

        return c.list();
    }

    @Override
    public List<EntityLink> getByEntityIds(Collection<Long> entityIds, String entityType, String linkedEntityType, String sortField) throws RMsisException {
        if(entityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        String query = new StringBuilder().append("select el from EntityLink el inner join el.entityType et inner join el.linkedEntityType let where ").
                append(SQLRestrictions.inQuery("el.entityId", entityIds)).
                append(" and et.name=:entityType and let.name=:linkedEntityType and el.remove=:remove").toString();

        // Links to baselines are further limited to baselines whose own remove flag is not true,
        // through a subquery.
        if(linkedEntityType.equals("BASELINE")) {
            query += " and el.linkedEntityId not in (select bl.id from Baseline bl where bl.remove=true)";
        }

        // the sort field is put into the query text, so only plain property names are accepted
        if(sortField != null && sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            query += " order by el." + sortField + " asc";
        }

        return (List<EntityLink>) this.getSessionFactory().getCurrentSession().createQuery(query).
                setParameter("entityType", entityType).
                setParameter("linkedEntityType", linkedEntityType).
                setParameter("remove", false).
                list();
    }

    @Override
    public List<EntityLink> getByEntityIdsLong(Collection<Long> entityIds, Long entityTypeId, Long linkedEntityTypeId) throws RMsisException {
        if(entityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        String query = new StringBuilder().append("select el from EntityLink el where ").
                append(SQLRestrictions.inQuery("el.entityId", entityIds)).
                append(" and el.entityTypeId=:entityTypeId and el.linkedEntityTypeId=:linkedEntityTypeId and el.remove=:remove").toString();

        String linkedEntityType = entityTypeManager.get(linkedEntityTypeId).getName();

        if(linkedEntityType.equals("BASELINE")) {
            query += " and el.linkedEntityId not in (select bl.id from Baseline bl where bl.remove=true)";
        }

        return (List<EntityLink>) this.getSessionFactory().getCurrentSession().createQuery(query).
                setParameter("entityTypeId", entityTypeId).
                setParameter("linkedEntityTypeId", linkedEntityTypeId).
                setParameter("remove", false).
                list();
    }

    @Override
    public void removeByEntityIds(String entityType, Collection<Long> entityIds) throws RMsisException {
        if(entityIds != null && !entityIds.isEmpty()) {
            Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
            c.createAlias("entityType", "et");
            c.add(Restrictions.eq("et.name", entityType));
            c.add(SQLRestrictions.in("entityId", entityIds));
            c.add(Restrictions.eq("remove", false));

            List<EntityLink> els = c.list();
            for(EntityLink el:els) {
                el.setRemove(true);
            }
            this.saveOrUpdateAll(els);
        }
    }

    @Override
    public void removeByEntityId(String entityType, Long entityId) throws RMsisException {
        // Positional parameters fill the two question marks in order: the type name first, then
        // the entity id.
        List<EntityLink> els = (List<EntityLink>) getHibernateTemplate().find("from EntityLink el where el.entityType.name=? and el.remove=false and el.entityId=?",
                new Object[]{entityType, entityId});

        for(EntityLink el:els) {
            el.setRemove(true);
        }
        this.saveOrUpdateAll(els);

    }

    @Override
    public void removeByLinkedEntityId(String linkedEntityType, Long linkedEntityId) throws RMsisException {
        // The linked-side counterpart of removeByEntityId: it flags every active link pointing at
        // this linked entity of that type, with no history.
        List<EntityLink> els = (List<EntityLink>) getHibernateTemplate().find("from EntityLink el where el.linkedEntityType.name=? and el.remove=false and el.linkedEntityId=?",
                new Object[]{linkedEntityType, linkedEntityId});

        for(EntityLink el:els) {
            el.setRemove(true);
        }
        this.saveOrUpdateAll(els);

    }

    @Override
    public void removeByLinkedEntityIds(String linkedEntityType, Collection<Long> linkedEntityIds) throws RMsisException {
        // Flags every active link pointing at any of the given linked ids of that type, regardless
        // of source type, and writes no history.
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds));
        c.add(Restrictions.eq("remove", false));

        List<EntityLink> els = c.list();

        for(EntityLink el:els) {
            el.setRemove(true);
        }
        this.saveOrUpdateAll(els);

    }

    @Override
    public void removeByEntityIdAndLinkedEntityIds(Long projectId, String entityType, Long entityId, String linkedEntityType, Collection<Long> linkedEntityIds, boolean addHistory) throws RMsisException {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.add(Restrictions.eq("entityId", entityId));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds));
        c.add(Restrictions.eq("remove", false));

        List<EntityLink> els = c.list();

        for(EntityLink el:els) {
            el.setRemove(true);
        }

        if(addHistory) {
            changeGroupManager.addEntityLinksHistory(security.getUserId(), projectId, els, "UNLINK", null);
        }

        this.saveOrUpdateAll(els);

    }

    @Override
    public EntityLink updateLinkedEntityIdIfNotExists(Long projectId, Long entityId, String entityType, Long linkedEntityId, String linkedEntityType, boolean addHistory, Long changeGroupId) throws RMsisException {
        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map<String, Long> etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        List<EntityLink> els = getEntityLinksByEntityId(entityId, etMap.get(entityType), etMap.get(linkedEntityType));

        if(!els.isEmpty()) {
            // With exactly one existing link, only its linkedEntityId changes. History is tagged
            // CHANGE, and the link is saved individually through save.
            if(els.size() == 1) {
                Long userId = security.getUserId();
                EntityLink el = els.get(0);
                el.setLinkedEntityId(linkedEntityId);
                if(addHistory) {
                    changeGroupManager.addEntityLinkHistory(userId, projectId, el, "CHANGE", changeGroupId);
                }
                return this.save(el);
            } else {
                // Two or more active links of this type pair make the target ambiguous, so the
                // update is refused with UNABLE_TO_UPDATE_ENTITY.
                throw new RMsisException(ET.UNABLE_TO_UPDATE_ENTITY, linkedEntityType);
            }
        } else {
            // No existing link, so this path falls back to the plain id-based create, with history
            // tagged LINK when requested.
            return create(projectId, entityId, etMap.get(entityType), linkedEntityId, etMap.get(linkedEntityType), addHistory, changeGroupId);
        }
    }

    @Override
    public Map<Long, Long> getEntityLinkedEntityIdMapByEntityIds(Collection<Long> entityIds, String entityType, String linkedEntityType) throws RMsisException {
        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.add(linkedEntityType);

        Map<String, Long> etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        List<EntityLink> els = getEntityLinksByEntityIds(entityIds, etMap.get(entityType), etMap.get(linkedEntityType));

        Map<Long, Long> map = new HashMap<Long, Long>();

        for(EntityLink el:els) {
            map.put(el.getEntityId(), el.getLinkedEntityId());
        }

        return map;
    }

    @Override
    public void saveOrUpdateAll(List<EntityLink> els) {
        if(els != null && !els.isEmpty()) {
            for(EntityLink el:els) {
                el.setUpdatedAt(new Date());
            }
            super.saveOrUpdateAll(els);
        }
    }

    @Override
    public Collection<Long> getEntityIdsByLinkedEntityNameIdMap(Map<String, List<Long>> letLinkedEntityIdsMap, String entityType, Collection<Long> entityIds) throws RMsisException {
        String query = "";
        String base = "select el.entityId from EntityLink el inner join el.entityType et inner join el.linkedEntityType let where el.remove=false and et.name=:entityType and ";
        Iterator<Map.Entry<String,List<Long>>> it = letLinkedEntityIdsMap.entrySet().iterator();

        // With null input the first query is unrestricted; afterwards each query's result becomes
        // the restriction for the next.
        if(entityIds == null) {
            entityIds = new ArrayList<Long>();
        }

        while (it.hasNext()) {
            Map.Entry<String,List<Long>> pairs = it.next();
            String key = pairs.getKey();
            List<Long> value = pairs.getValue();
            // Entries with a null key or a null or empty list are skipped without narrowing the
            // result. If every entry is skipped, the input ids come back unchanged, or an empty
            // list when the input was null.
            if(key != null && value != null && !value.isEmpty()) {
                query = base;
                // The selection has no distinct, so one entity linked to two listed ids appears
                // twice in the result.
                query += "(let.name=:linkedEntityType and " + SQLRestrictions.inQuery("el.linkedEntityId", value) + ")";
                if(!entityIds.isEmpty()) {
                    query += " and " + SQLRestrictions.inQuery("el.entityId", entityIds);
                }
                Query q = this.getSessionFactory().getCurrentSession().createQuery(query).setParameter("entityType", entityType).setParameter("linkedEntityType", key);
                entityIds = q.list();
                // An empty step ends the intersection at once, because no later entry could add
                // ids back.
                if(entityIds == null || entityIds.isEmpty()) {
                    return new ArrayList<Long>();
                } else {
                    continue;
                }
            }
        }
        return entityIds;
    }

    @Override
    public List<EntityLink> copyEntityLinks(List<Long> entityIds, String entityType, List<String> linkedEntityTypes, Map<Long, Long> oldNewEntityIdMap) throws RMsisException {
        if(entityIds.isEmpty() || entityType == null || linkedEntityTypes.isEmpty()) {
            return new ArrayList<EntityLink>();
        }
        List<String> entityTypes = new ArrayList<String>();
        entityTypes.add(entityType);
        entityTypes.addAll(linkedEntityTypes);

        Map<String, Long> etMap = entityTypeManager.getEntityTypeNameIdMapByNames(entityTypes);

        Long entityTypeId = etMap.get(entityType);

        // An unknown source type name stops the copy with ENTITY_NOT_FOUND before any query runs.
        if(entityTypeId==null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Entity type " + entityType);
        }

        List<Long> linkedEntityTypeIds = new ArrayList<Long>();

        for(String linkedEntityType:linkedEntityTypes) {
            // A null entry in linkedEntityTypes raises ENTITY_NOT_FOUND.
            if(linkedEntityType==null) {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "Entity type unknown");
            }
            linkedEntityTypeIds.add(etMap.get(linkedEntityType));
        }

        // The set drops repeated ids before they are inlined into the in restriction.
        Set<Long> entityIdsSet = new HashSet<Long>();
        entityIdsSet.addAll(entityIds);

        List<EntityLink> els = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class).
                add(SQLRestrictions.in("entityId", entityIdsSet)).
                add(Restrictions.eq("entityTypeId", entityTypeId)).
                add(SQLRestrictions.in("linkedEntityTypeId", linkedEntityTypeIds)).
                add(Restrictions.eq("remove", false)).list();

        List<EntityLink> newEls = new ArrayList<EntityLink>();

        for(EntityLink el:els) {
            Long newEntityId = oldNewEntityIdMap.get(el.getEntityId());
            // Old ids without an entry in the map are skipped, so only mapped entities gain copied
            // links.
            if(newEntityId!=null) {
                newEls.add(EntityFiller.fillEntityLink(null, newEntityId, entityTypeId, el.getLinkedEntityId(), el.getLinkedEntityTypeId()));
            }
        }

        if(!newEls.isEmpty()) {
            this.saveOrUpdateAll(newEls);
        }

        return newEls;
    }

    @Override
    public List<EntityLink> copyEntities(List<String> entityTypes, String linkedEntityType, List<Long> linkedEntityIds, Map<Long, Long> oldNewLinkedEntityIdMap) throws RMsisException {
        if(entityTypes.isEmpty() || linkedEntityIds.isEmpty() || linkedEntityType==null) {
            return new ArrayList<EntityLink>();
        }

        List<String> allEntityTypes = new ArrayList<String>();
        allEntityTypes.add(linkedEntityType);
        allEntityTypes.addAll(entityTypes);

        Map<String, Long> etMap = entityTypeManager.getEntityTypeNameIdMapByNames(allEntityTypes);

        Long linkedEntityTypeId = etMap.get(linkedEntityType);

        if(linkedEntityTypeId==null) {
            throw new RMsisException(ET.ENTITY_NOT_FOUND, "Entity type " + linkedEntityType);
        }

        List<Long> entityTypeIds = new ArrayList<Long>();

        for(String entityType:entityTypes) {
            if(entityType==null) {
                throw new RMsisException(ET.ENTITY_NOT_FOUND, "Entity");
            }
            entityTypeIds.add(etMap.get(entityType));
        }

        Set<Long> linkedEntityIdsSet = new HashSet<Long>();
        linkedEntityIdsSet.addAll(linkedEntityIds);

        List<EntityLink> els = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class).
                add(SQLRestrictions.in("linkedEntityId", linkedEntityIdsSet)).
                add(Restrictions.eq("linkedEntityTypeId", linkedEntityTypeId)).
                add(SQLRestrictions.in("entityTypeId", entityTypeIds)).
                add(Restrictions.eq("remove", false)).list();

        List<EntityLink> newEls = new ArrayList<EntityLink>();

        for(EntityLink el:els) {
            // Links whose target has no new id in the map are not copied.
            Long newLinkedEntityId = oldNewLinkedEntityIdMap.get(el.getLinkedEntityId());
            if(newLinkedEntityId!=null) {
                newEls.add(EntityFiller.fillEntityLink(null, el.getEntityId(), el.getEntityTypeId(), newLinkedEntityId, linkedEntityTypeId));
            }
        }

        if(!newEls.isEmpty()) {
            this.saveOrUpdateAll(newEls);
        }

        return newEls;
    }

    @Override
    public List<EntityLink> copyEntityLinks(List<EntityLink> els, Map<Long, Long> entityMap, Map<Long, Long> linkedEntityMap) throws RMsisException {
        List<EntityLink> newEls = new ArrayList<EntityLink>();
        for(EntityLink el:els) {
            Long newEntityId = el.getEntityId();
            if(entityMap != null) {
                newEntityId = entityMap.get(newEntityId);
            }
            Long newLinkedEntityId = el.getLinkedEntityId();
            if(linkedEntityMap != null) {
                newLinkedEntityId = linkedEntityMap.get(newLinkedEntityId);
            }
            // A missing mapping aborts the loop before the batch save, so no copy from this call
            // is saved.
            if(newEntityId == null || newLinkedEntityId == null) {
                throw new RMsisException("Mapping not found.");
            }
            newEls.add(EntityFiller.fillEntityLink(null, newEntityId, el.getEntityTypeId(), newLinkedEntityId, el.getLinkedEntityTypeId()));
        }

        if(!newEls.isEmpty()) {
            this.saveOrUpdateAll(newEls);
        }

        return newEls;
    }

    @Override
    public Long getEntityIdByLinkedEntityId(Long linkedEntityId, String entityType, String linkedEntityType) throws RMsisException {
        if(linkedEntityId == null || entityType == null || linkedEntityType == null) {
            return null;
        }

        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("linkedEntityId", linkedEntityId));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));
        c.setProjection(Projections.distinct(Projections.property("entityId")));

        List<Long> ids = c.list();
        if(!ids.isEmpty()) {
            return ids.get(0);
        }

        return null;
    }

    @Override
    public EntityLink getEntityLinkByLinkedEntityId(Long linkedEntityId, String entityType, String linkedEntityType) throws RMsisException {
        if(linkedEntityId == null || entityType == null || linkedEntityType == null) {
            return null;
        }

        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(Restrictions.eq("linkedEntityId", linkedEntityId));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));

        List<EntityLink> els = c.list();
        if(!els.isEmpty()) {
            return els.get(0);
        }

        return null;
    }

    @Override
    public List<EntityLink> getByEntityIdsLongStateless(Collection<Long> entityIds, Long entityTypeId, Long linkedEntityTypeId) {
        if(entityIds.isEmpty()) {
            return new ArrayList<EntityLink>();
        }

        String query = new StringBuilder().append("select el from EntityLink el where ").
                append(SQLRestrictions.inQuery("el.entityId", entityIds)).
                append(" and el.entityTypeId=:entityTypeId and el.linkedEntityTypeId=:linkedEntityTypeId and el.remove=:remove").toString();

        String linkedEntityType = entityTypeManager.get(linkedEntityTypeId).getName();

        if(linkedEntityType.equals("BASELINE")) {
            query += " and el.linkedEntityId not in (select bl.id from Baseline bl where bl.remove=true)";
        }

        return (List<EntityLink>) statelessSessionFactory.getSession().createQuery(query).
                setParameter("entityTypeId", entityTypeId).
                setParameter("linkedEntityTypeId", linkedEntityTypeId).
                setParameter("remove", false).
                list();
    }

    @Override
    public List<EntityLink> getEntityLinks(String entityType, String linkedEntityType) {
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        c.add(Restrictions.eq("let.name", linkedEntityType));
        c.add(Restrictions.eq("remove", false));

        return c.list();
    }

    @Override
    public void removeByEntityIdsAndLinkedTypes(List<Long> entityIds, String entityType, List<String> linkedEntityTypes) {
        if(entityIds.isEmpty() || entityType == null || linkedEntityTypes.isEmpty()) {
            return;
        }
        Criteria c = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        c.add(SQLRestrictions.in("entityId", entityIds));
        c.createAlias("entityType", "et");
        c.add(Restrictions.eq("et.name", entityType));
        c.createAlias("linkedEntityType", "let");
        // Restrictions.in matches the joined type name against the whole list of names.
        c.add(Restrictions.in("let.name", linkedEntityTypes));
        c.add(Restrictions.eq("remove", false));

        List<EntityLink> entityLinks = c.list();
        for (EntityLink entityLink: entityLinks) {
            entityLink.setRemove(true);
        }
        this.saveOrUpdateAll(entityLinks);
    }

    @Override
    public Integer getRequirementLinksCountByFilter(List<Long> ids, Map<String, Object> filter) throws RMsisException{
        return Util.getCriteriaCount(getRequirementLinksFilterCriteria(ids, filter, false));
    }

    @Override
    public List<EntityLink> getRequirementLinksByFilter(List<Long> ids, Map<String, Object> filter) throws RMsisException{
        return getRequirementLinksFilterCriteria(ids, filter, true).list();
    }

    @Override
    public void remove(List<Long> ids) {
        Criteria criteria  = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        criteria.add(SQLRestrictions.in("id", ids));

        List<EntityLink> entityLinks = criteria.list();
        for (EntityLink entityLink: entityLinks) {
            entityLink.setRemove(true);
        }
        this.saveOrUpdateAll(entityLinks);
    }

    /**
     * Builds the shared query for requirement links: active links from the given requirement ids.
     * The joined linked type is restricted by name only when a non-empty filter is given.
     */
    private Criteria getRequirementLinksFilterCriteria(List<Long> ids, Map<String, Object> filter, boolean paginate) throws RMsisException {
        Criteria criteria = this.getSessionFactory().getCurrentSession().createCriteria(EntityLink.class);
        criteria.add(SQLRestrictions.in("entityId", ids));
        criteria.add(Restrictions.eq("remove", false));
        criteria.createAlias("entityType", "et");
        criteria.add(Restrictions.eq("et.name", "REQUIREMENT"));
        criteria.createAlias("linkedEntityType", "let");
        if (filter!= null && !filter.isEmpty()) {
            // The filter's view value names the linked type to keep. With a null or empty filter,
            // neither this restriction nor paging applies, so links of every linked type are
            // returned.
            String view = Util.getString(filter.get("view"));

            criteria.add(Restrictions.eq("let.name", view));
            if(paginate) {
                Util.setPaginatorFilter(criteria, filter);
                // When addSorting applies no order, the results are sorted newest first on
                // createdAt.
                boolean sorted = EntityLinkDaoHibernate.addSorting(criteria, filter);
                if(!sorted) {
                    criteria.addOrder(Order.desc("createdAt"));
                }
            }
        }
        return criteria;
    }
}
