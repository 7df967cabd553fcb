/*
 * Stores and queries custom-field values attached to entities, with one row per entity id, field
 * id and value, where long text goes in a separate text value. Subclasses supply the concrete row
 * class and three hooks: the entity type name, an edit-permission check and a timestamp update.
 * Every query filters on the row's entity-id property, whose name is read from a new instance of
 * the row class. updateEntityCustomAttribute is the main write path. It checks arguments,
 * permission, whether the field is enabled for the project and the value format, then routes to
 * the single-value update or the multi-value add or remove, which can record change history, and
 * finally touches the entity's timestamp.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.EntityFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.custom.IssueInterface;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.ProjectCustomField;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.ProjectCustomFieldManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The persistent class must be instantiable with no arguments, because the entity-id property name
 * is read from a fresh instance on every query.
 */
public abstract class EntityFieldDaoHibernate<T extends EntityField, PK extends Serializable> extends BaseDaoHibernate<T, PK> implements EntityFieldDao<T, PK> {

    @Autowired
    ChangeGroupManager changeGroupManager;

    @Autowired
    FieldOptionManager fieldOptionManager;

    @Autowired
    CustomFieldManager customFieldManager;

    @Autowired
    ProjectCustomFieldManager projectCustomFieldManager;

    @Autowired
    SecurityHelper security;

    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Autowired
    IssueInterface issueInterface;

    /**
     * This is kept here as well as in the superclass because the criteria and HQL strings below
     * are built from it directly.
     */
    private Class<T> persistentClass = null;

    public EntityFieldDaoHibernate(Class<T> persistentClass){
        super(persistentClass);
        this.persistentClass = persistentClass;
    }

    public EntityFieldDaoHibernate(final Class<T> persistentClass, SessionFactory sessionFactory) {
        super(persistentClass, sessionFactory);
        this.persistentClass = persistentClass;
    }

    /**
     * This name is passed twice to every change-group history record, once as the entity type and
     * once as the object type.
     */
    public abstract String getEntityTypeName();

    /**
     * updateEntityCustomAttribute calls this before any write, and a false result becomes an
     * ACCESS_DENIED exception.
     */
    public abstract boolean checkEditPermissionOnEntity(Long projectId, Long entityId, CustomField cf) throws RMsisException;

    /**
     * This runs at the end of updateEntityCustomAttribute, even when the field type matched
     * neither the single-value nor the multi-value list.
     */
    public abstract void updateTimestampOnEntity(Long entityId);

    // Instantiates the entity class to read the name of its entity-id property
    private String getEntityIdName(){
    	// Any exception from instantiation or the getter is swallowed and gives null, so callers
    	// get no property name.
    	try{
	    	T obj = this.persistentClass.newInstance();
	    	return obj.getEntityIdName();
    	}catch(Exception e){
    		return null;
    	}
    	
    }

    /**
     * This returns null when the entity has no rows, because the grouped map then has no key for
     * it.
     */
    public MultiValueMap<Long, String> getMapByEntityId(Long entityId) throws RMsisException {
    	List<Long> entityIds = new ArrayList<Long>();
    	entityIds.add(entityId);
        Map<Long, MultiValueMap<Long, String>> map = getMapByEntityIds(entityIds);
        return map.get(entityId);
    }

    public List<T> getByEntityIds(Collection<Long> entityIds){

        // An empty id collection returns an empty list without querying, which avoids building an
        // IN restriction with no elements.
        if(entityIds.isEmpty()){
            return new ArrayList<T>();
        }

        return getSessionFactory().getCurrentSession()
        .createCriteria(this.persistentClass)
        .add(SQLRestrictions.in(getEntityIdName(),entityIds))
        .addOrder(Order.asc("id"))
        .list();
    }

    /**
     * This is the same lookup as getByEntityIds but through the stateless session factory, so the
     * rows are not attached to the current Hibernate session.
     */
    public List<T> getByEntityIdsStateless(Collection<Long> entityIds){

        if(entityIds.isEmpty()){
            return new ArrayList<T>();
        }

        return statelessSessionFactory.getSession()
        .createCriteria(this.persistentClass)
        .add(SQLRestrictions.in(getEntityIdName(),entityIds))
        .addOrder(Order.asc("id"))
        .list();
    }

    /**
     * Unlike the other entity-id lookups, the results here have no explicit ordering.
     */
    public List<T> getByEntityIdsAndFieldId(List<Long> entityIds, Long fieldId){

        if(entityIds.isEmpty()){
            return new ArrayList<T>();
        }

        return (List<T>)getSessionFactory().getCurrentSession()
        .createCriteria(this.persistentClass)
        .add(SQLRestrictions.in(getEntityIdName(),entityIds))
        .add(Restrictions.eq("fieldId", fieldId))
        .list();
    }

    @SuppressWarnings("unchecked")
	public List<T> get(Long entityId, Long fieldId){

    	// The entity class name and id property are put into the HQL text, while the ids and
    	// values are bound as named parameters.
    	return (List<T>)getSessionFactory().getCurrentSession()
		.createQuery("from "+ this.persistentClass.getName() +" ef where ef." + getEntityIdName() + " = :entityId and ef.fieldId = :fieldId")
		.setParameter("entityId", entityId)
		.setParameter("fieldId", fieldId)
		.list();

    }

    /**
     * This gives the first row matching the exact value, or null. The multi-select add and remove
     * methods use it as an existence test for one option.
     */
    @SuppressWarnings("unchecked")
	private T get(Long entityId, Long fieldId, String value){

    	List<T> efs = getSessionFactory().getCurrentSession()
		.createQuery("from "+ this.persistentClass.getName() +" ef where ef." + getEntityIdName() + " = :entityId and ef.fieldId = :fieldId and ef.value = :value")
		.setParameter("entityId", entityId)
		.setParameter("fieldId", fieldId)
		.setParameter("value", value)
		.list();


		if(!efs.isEmpty()) return efs.get(0);
		else return null;
    }

    @SuppressWarnings("unchecked")
	public List<T> get(Long entityId, Long fieldId, List<String> values) throws RMsisException {
    	
    	// This returns every row of the field whose value is in the given list. The remove
    	// overload below deletes those rows.
    	return (List<T>)getSessionFactory().getCurrentSession()
		.createQuery("from "+ this.persistentClass.getName() +" ef where ef." + getEntityIdName() + " = :entityId and ef.fieldId = :fieldId and ef.value in (:values)")
			.setParameter("entityId", entityId)
			.setParameter("fieldId", fieldId)
			.setParameterList("values", values)
				.list();
    }

    /**
     * Rows are grouped by entity id, then by field id, and the text value is preferred over the
     * plain value. For example, a row for entity 5, field 2 with a null text value and value "7"
     * puts "7" under field 2 in entity 5's map.
     */
    public Map<Long, MultiValueMap<Long, String>> getMapByEntityIds(List<Long> entityIds) throws RMsisException {
        List<T> efs = this.getByEntityIds(entityIds);
        Map<Long, MultiValueMap<Long, String>> map = new HashMap<Long, MultiValueMap<Long, String>>();

        for(T ef : efs){
            MultiValueMap<Long, String> multiMap = map.get(ef.getEntityIdValue());
            if(multiMap == null){
                multiMap = new MultiValueMap<Long, String>();
                map.put(ef.getEntityIdValue(), multiMap);
            }
            String value = ef.getTextValue();
            if(value == null){
                value = ef.getValue();
            }
            multiMap.put(ef.getFieldId(), value);
        }

        return map;
    }

    public T create(Long entityId, Long fieldId, String value) throws RMsisException {
    	// A single-value create always treats the value as non-text-area.
    	return this.create(entityId, fieldId, value, false);
    }

    public T create(Long entityId, Long fieldId, String value, boolean isTextAreaField) throws RMsisException {

        // The row is built by EntityFiller, and the row returned by save is what the caller gets.
        T ef = EntityFiller.fillEntityField(this.persistentClass, null, entityId, fieldId, value, isTextAreaField);
        return save(ef);
    }

    /**
     * One row is built per value, and all are saved in one saveOrUpdateAll call. An empty value
     * list returns an empty list without touching the session.
     */
    public List<T> create(Long entityId, Long fieldId, List<String> values) throws RMsisException {

        List<T> efs = new ArrayList<T>();
        for(String value: values){
            efs.add(EntityFiller.fillEntityField(this.persistentClass, null, entityId, fieldId, value, false));
        }

        if(!efs.isEmpty()){
            this.saveOrUpdateAll(efs);
        }
        return efs;
    }

    /**
     * This returns false when no rows matched and true after deleting all matched rows.
     */
    public boolean removeByEntityIds(Collection<Long> entityIds) throws RMsisException {
        List<T> efs = this.getByEntityIds(entityIds);

        if(!efs.isEmpty()){
            getHibernateTemplate().deleteAll(efs);
        }else{
            return false;
        }

        return true;
    }

    public boolean remove(Long entityId, Long fieldId) throws RMsisException {
        // Every row of the field for this entity is deleted, which can be several for multi-value
        // fields.
        List<T> efs = this.get(entityId, fieldId);

        if(!efs.isEmpty()){
            getHibernateTemplate().deleteAll(efs);
        }else{
            return false;
        }
        return true;
    }

    public boolean remove(Long entityId, Long fieldId, List<String> values) throws RMsisException {
        List<T> efs = this.get(entityId, fieldId, values);

        if(!efs.isEmpty()){
            getHibernateTemplate().deleteAll(efs);
        }else{
            return false;
        }
        return true;
    }

    /**
     * fieldValue is a field-option id in string form. Its option text is looked up through
     * Util.getLong for the LINK history entry.
     */
    private T addMultiSelectFieldValueIfNotExists(Long projectId, Long entityId, Long fieldId,
            String fieldValue, boolean addHistory, Long changeGroupId) throws RMsisException {

        if(projectId == null || entityId == null || fieldId == null || fieldValue == null){
            throw new RMsisException(ET.INVALID_ARGS, null);
        }

        Long userId = security.getUserId();
        T ef = this.get(entityId, fieldId, fieldValue);

        // An existing row is returned as is, so a repeated add creates no duplicate and records no
        // history.
        if(ef != null){
            return ef;
        }else{
            ef = this.create(entityId, fieldId, fieldValue);
        }

        // customFieldManager and fieldOptionManager lookups happen only here, so history requires
        // the field and option ids to resolve.
        if(addHistory){
            CustomField cf = customFieldManager.get(fieldId);
            FieldOption fo = fieldOptionManager.get(Util.getLong(fieldValue));
            changeGroupManager.create(userId, projectId, this.getEntityTypeName(), entityId, this.getEntityTypeName(), cf.getName(), "LINK", null, null, null, fo.getOption(), null, Util.getLong(fieldValue), null, null, changeGroupId);
        }

        return ef;
    }

    /**
     * This returns true only when a matching row existed and was deleted. The UNLINK history puts
     * the option text and id in the old-value positions.
     */
    private boolean removeMultiSelectFieldValueIfExists(Long projectId, Long entityId, Long fieldId,
            String fieldValue, boolean addHistory, Long changeGroupId) throws RMsisException {

        if(projectId == null || entityId == null || fieldId == null || fieldValue == null){
            throw new RMsisException(ET.INVALID_ARGS, null);
        }

        T ef = this.get(entityId, fieldId, fieldValue);

        if(ef != null){
            getHibernateTemplate().delete(ef);

            if(addHistory){
                Long userId = security.getUserId();
                CustomField cf = customFieldManager.get(fieldId);
                FieldOption fo = fieldOptionManager.get(Util.getLong(fieldValue));
                changeGroupManager.create(userId, projectId, this.getEntityTypeName(), entityId, this.getEntityTypeName(), cf.getName(), "UNLINK", null, null, fo.getOption(), null, Util.getLong(fieldValue), null, null, null, changeGroupId);
            }
            return true;
        }
        return false;

    }

    /**
     * Only the first stored row of the field is used. On a single-select field, "0" means no
     * selection, and it deletes an existing row or creates nothing. A blank value deletes the row.
     * Any other value updates the row in place or creates it.
     */
    public T updateSingleValueFieldIfNotExists(Long projectId, Long entityId, CustomField cf , String fType, String newValue,
            boolean addHistory, Long changeGroupId) throws RMsisException {

        if(entityId == null || cf == null || newValue == null){
            throw new RMsisException(ET.INVALID_ARGS, null);
        }

        Long fieldId = cf.getId();

        String oldValue = null;
        Long oldDBValue = null;
        Long newDBValue = null;
        T ef = null;

        List<T> efs = this.get(entityId, fieldId);

        if(!efs.isEmpty()){
            ef = efs.get(0);
            // The "0" test uses the untrimmed value and comes before the blank test, so on
            // single-select fields "0" clears the row rather than being stored.
            if(newValue.equals("0") && fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)){
                oldValue = ef.getValue();

                getHibernateTemplate().delete(ef);
            }else if(newValue.trim().equals("")){
                if(fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD)){
                    oldValue = ef.getTextValue();
                }else{
                    oldValue = ef.getValue();
                }
                getHibernateTemplate().delete(ef);
            }else{
                if(fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD)){
                    oldValue = ef.getTextValue();
                    ef.setTextValue(newValue);
                    // A rich-text update keeps the HTML and a plain-text copy derived from it in
                    // step.
                    ef.setPlainTextValue(Util.getHTMLToPlainText(newValue));
                }else{
                    oldValue = ef.getValue();
                    ef.setValue(newValue);
                }
                ef = save(ef);
            }
        }else{
            // With no stored row and a "0" single-select value, nothing is created and null is
            // returned before any history is written.
            if(newValue.equals("0") && fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)){
                return null;
            }else{
            	boolean isTextAreaField = fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD)?true:false;
                ef = this.create(entityId, fieldId, newValue, isTextAreaField);
            }
        }

        // After a delete, ef still refers to the deleted row and is not null, so clearing a value
        // still gets a history entry.
        if(!addHistory || ef == null){
            return ef;
        }

        Long userId = security.getUserId();

        // Single-select values are option ids and are turned into option text for history. An id
        // of null, zero or less becomes null, so with old "3" and new "0", option 3's text is
        // recorded against null.
        if(fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)){
            oldDBValue = Util.getLong(oldValue);

            if(oldDBValue != null && oldDBValue > 0){
                FieldOption oldFO = fieldOptionManager.get(oldDBValue);
                oldValue = oldFO.getOption();
            }else{
                oldValue = null;
            }
            newDBValue = Util.getLong(newValue);

            if(newDBValue != null && newDBValue > 0){
                FieldOption newFO = fieldOptionManager.get(newDBValue);
                newValue = newFO.getOption();
            }else{
                newValue = null;
            }
        }else if(fType.equals(SimpleConstants.DATE_FIELD)){
            if(oldValue != null){
                Long oldValueLong = Util.getLong(oldValue);
                if(oldValueLong != null){
                    oldValue = Util.getFormattedDate(new Date(oldValueLong), "dd MMM yyyy");
                }

            }
            Long newValueLong = Util.getLong(newValue);
            if(newValueLong != null){
                newValue = Util.getFormattedDate(new Date(Util.getLong(newValueLong)), "dd MMM yyyy");
            }
        }

        // History is written when exactly one side is null or when both are present and differ.
        // For example, old "abc" and a blank new value "" gives a CHANGE entry.
        if( (oldValue == null && newValue != null || oldValue != null && newValue == null) || (oldValue != null && !oldValue.equals(newValue)) ){

            changeGroupManager.create(userId, projectId, this.getEntityTypeName(), entityId, this.getEntityTypeName(), cf.getName(), "CHANGE", null, null, oldValue, newValue, oldDBValue, newDBValue, null, null, changeGroupId);
        }

        return ef;
    }


    /**
     * Each row is copied to the new entity id that oldNewIdMap maps its entity id to. A non-null
     * text value makes the copy a text-area row, otherwise the plain value is copied.
     */
    public List<T> copyCustomAttributes(List<Long> entityIds, Map<Long, Long> oldNewIdMap) throws RMsisException {
        List<T> efs = this.getByEntityIds(entityIds);
        List<T> newEfs = new ArrayList<T>();

        for(T ef: efs){
            Long newEntityId = oldNewIdMap.get(ef.getEntityIdValue());
            boolean isTextAreaField = true;
            String value = ef.getTextValue();
            if(value == null){
                isTextAreaField = false;
                value = ef.getValue();
            }
            newEfs.add(EntityFiller.fillEntityField(this.persistentClass, null, newEntityId, ef.getFieldId(), value, isTextAreaField));
        }

        if(!newEfs.isEmpty()){
            this.saveOrUpdateAll(newEfs);
        }
        return newEfs;
    }
    
    public void updateEntityCustomAttribute(Long projectId, Long entityId, Long fieldId, String fieldValue, boolean addCustomFieldValue)
    throws RMsisException {
    	
    	if(entityId == null || fieldId == null || fieldValue == null){
        	throw new RMsisException(ET.INVALID_ARGS, null);
        }
    	
    	// Trimming happens before all checks, so the 255-character limit and the empty tests apply
    	// to the trimmed value.
    	fieldValue = fieldValue.trim();
    	
    	CustomField cf = customFieldManager.get(fieldId);    	

    	// Permission is checked before the project-level enablement lookup, so a denied user gets
    	// ACCESS_DENIED whether or not the field is enabled.
    	if(!this.checkEditPermissionOnEntity(projectId, entityId, cf)){
    		throw new RMsisException(ET.ACCESS_DENIED, null);
    	}
    	
    	ProjectCustomField pcf = projectCustomFieldManager.get(projectId, fieldId);
    	
    	// A missing project link and a null enabled flag are both treated as disabled.
    	if(pcf == null || pcf.getIsEnabled() == null || !pcf.getIsEnabled()){
    		throw new RMsisException("Custom Field not enabled.");
    	}
    	
    	String fieldType = cf.getFieldType().getName();
    	
    	List<String> textTypeFields = Util.getTextTypeFields();
    	if(textTypeFields.contains(fieldType)){
    		// An empty text value skips the integer and real checks, so an empty value is accepted
    		// and reaches the update as a blank.
    		if(fieldValue.length() > 255){
    			throw new RMsisException("Field length cannot exceeds 255 characters.");
    		}else if(!fieldValue.isEmpty()){
    			if(fieldType.equals(SimpleConstants.INTEGER_FIELD)){
    				if(!Util.isInteger(fieldValue))
    					throw new RMsisException("Field value must be valid integer.");
    			}else if(fieldType.equals(SimpleConstants.REAL_VALUE_FIELD)){
    				if(!Util.isReal(fieldValue))
    					throw new RMsisException("Field value must be valid real number.");
    			}
    		}
    	}
    	
    	// Non-empty special fields are validated through issueInterface. Its result map must hold
    	// an error map with "exists" false and a "validated" entry equal to TRUE. When "exists" is
    	// true, the error's message is thrown.
    	if(fieldType.equals(SimpleConstants.JIRA_SPECIAL_FIELD)){
			if(!fieldValue.isEmpty()){			
				Map<String, Object> map = (Map)issueInterface.getValidate(cf.getFieldName(), fieldValue);
				Map<String, Object> error = (Map)map.get("error");
				Boolean hasError = (Boolean)error.get("exists");
				if(hasError){
					throw new RMsisException((String)error.get("message"));
				}
				Boolean validated = (Boolean)map.get("validated");
				if(!Boolean.TRUE.equals(validated)){
					throw new RMsisException("Field value is not valid");
				}
			}			
		}
    	
    	List<String> singleValueFields = Util.getSingleValueFields();
        List<String> multiValueFields = Util.getMultiValueFields();

        if(singleValueFields.contains(fieldType)){
            // Direct edits always record history and pass no change group id.
            updateSingleValueFieldIfNotExists(projectId, entityId, cf, fieldType, fieldValue, true, null);
        }else if(multiValueFields.contains(fieldType)){
            // For multi-value fields, addCustomFieldValue decides whether the option is linked or
            // unlinked. Those paths throw INVALID_ARGS when projectId is null.
            if(addCustomFieldValue){
                addMultiSelectFieldValueIfNotExists(projectId, entityId, fieldId, fieldValue, true, null);
            }else{
                removeMultiSelectFieldValueIfExists(projectId, entityId, fieldId, fieldValue, true, null);
            }
        }
        
        updateTimestampOnEntity(entityId);
    }

    /**
     * This returns null, not an empty list, when the criteria builder gives no criteria.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getEntityIdsByCustomFieldFilter(Long projectId, Map<Long, List<String>> customFieldFilter,
            List<Long> entityIds) throws RMsisException {

        DetachedCriteria detachedCriteria = getEntityIdsByCustomFieldFilterCriteria(projectId, customFieldFilter, entityIds);

        if(detachedCriteria != null){
            return (List<Long>)detachedCriteria.getExecutableCriteria(getSessionFactory().getCurrentSession()).list();
        }else{
            return null;
        }
    }
    
    /**
     * The matching rows are deleted and the session flushed at once, so the deletes reach the
     * database before the method returns. An empty collection does nothing.
     */
    public void removeByFieldIds(Collection<Long> fieldIds){
    	if(!fieldIds.isEmpty()){
    		List<T> fields = getSessionFactory().getCurrentSession()
            .createCriteria(this.persistentClass)
        		.add(SQLRestrictions.in("fieldId",fieldIds)).list();
    		getHibernateTemplate().deleteAll(fields);
    		getHibernateTemplate().flush();
    	}
    }
}
