/*
 * Stores change-item records, each describing one field change on an entity type, and hands every
 * saved item to MailUtility through the servlet context. Single items are built by EntityFiller
 * and saved one at a time. The name-based create first turns the type name into an id. Batches are
 * built from maps and go through this class's saveOrUpdateAll, which skips empty lists and
 * otherwise saves and then queues mail. The read methods select items by entity type and field
 * names, or by operation.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ChangeItemDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.util.MailUtility;
import com.bravevex.service.EntityTypeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("changeItemDao")
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ChangeItemDaoHibernate extends BaseDaoHibernate<ChangeItem, Long> implements ChangeItemDao {
	public ChangeItemDaoHibernate() {
        super(ChangeItem.class);
    }
	
	@Autowired
	EntityTypeManager entityTypeManager;
	
	@Autowired
	ServletContext servletContext;
	
	// The item is queued for mail only after save returns the persisted instance, so the mail
	// entry sees that instance, and a save that throws queues nothing.
	public ChangeItem create(Long entityTypeId, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString,  Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException {
		ChangeItem ci = EntityFiller.fillChangeItem(entityTypeId, fieldName, operationType, oldValue, newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, changeGroupId);
		ci = save(ci);
		MailUtility.addMailChangeItem(servletContext, ci);
		return ci;
	}

	// An unknown type name raises ENTITY_NOT_FOUND before any item is built or saved.
	public ChangeItem create(String entityType, String fieldName, String operationType, String oldValue, String newValue, String oldString, String newString, Long oldDBValue, Long newDBValue, String oldVersion, String newVersion, Long changeGroupId) throws RMsisException {
		Long entityTypeId = entityTypeManager.getIdByName(entityType);
		if(entityTypeId == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "type");
		}
		return create(entityTypeId, fieldName, operationType, oldValue, newValue, oldString, newString, oldDBValue, newDBValue, oldVersion, newVersion, changeGroupId);
	}
	
	// Each map supplies one item's values under keys such as changeGroupId, oldValue and oldDBId.
	// The values are cast directly, so changeGroupId and the DB ids must be Long and the rest
	// String. fieldName and operation are shared by the whole batch.
	public void createChangeItems(Long entityTypeId, String fieldName, String operationType, List<Map> changeItemList) throws RMsisException {
		if(entityTypeId == null || operationType == null)
			throw new RMsisException(ET.INVALID_ARGS, null);
		
		
		List<ChangeItem> cis = new ArrayList<ChangeItem>();
		ChangeItem ci;
		for(Map ciMap: changeItemList) {
			ci = new ChangeItem();
			ci.setEntityTypeId(entityTypeId);
			ci.setFieldName(fieldName);
			ci.setOperation(operationType);
			// Maps without a changeGroupId are dropped. For example, three maps with one missing
			// group id give two saved items.
			if(ciMap.get("changeGroupId") != null) {
				ci.setChangeGroupId((Long) ciMap.get("changeGroupId"));
				ci.setOldValue((String) ciMap.get("oldValue"));
				ci.setNewValue((String) ciMap.get("newValue"));
				ci.setOldString((String) ciMap.get("oldString"));
				ci.setNewString((String) ciMap.get("newString"));
				ci.setOldDBId((Long) ciMap.get("oldDBId"));
				ci.setNewDBId((Long) ciMap.get("newDBId"));
				ci.setOldVersion((String) ciMap.get("oldVersion"));
				ci.setNewVersion((String) ciMap.get("newVersion"));
				cis.add(ci);
			}
			
		}
		// This call goes through this class's override, so a batch with every map skipped saves
		// nothing and queues no mail.
		saveOrUpdateAll(cis);
	}
	
	public List<ChangeItem> getByEntityTypeIdAndFieldNames(Long entityTypeId, List<String> fieldNames) {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(ChangeItem.class);
		c.add(Restrictions.eq("entityTypeId", entityTypeId));
		// Both restrictions are combined with AND, so an item must match the type and one of the
		// listed field names.
		c.add(Restrictions.in("fieldName", fieldNames));
		
		return c.list();
	}
	
	public void saveOrUpdateAll(List<ChangeItem> cis) {
		// An empty list skips both the superclass save and the mail queue.
		if(!cis.isEmpty()) {
			super.saveOrUpdateAll(cis);
			MailUtility.addMailChangeItems(servletContext, cis);
		}
	}

	public void deleteChangeItems(List<ChangeItem> changeItems) {
		getHibernateTemplate().deleteAll(changeItems);
		// Flushing sends the deletes to the database now rather than when the session flushes
		// later.
		getHibernateTemplate().flush();
	}
	public List<ChangeItem> getChangeItemsByOperations(List<String> operations) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(ChangeItem.class);
		// Returns the items whose operation equals any one of the given values.
		criteria.add(Restrictions.in("operation", operations));
		return criteria.list();
	}
}
