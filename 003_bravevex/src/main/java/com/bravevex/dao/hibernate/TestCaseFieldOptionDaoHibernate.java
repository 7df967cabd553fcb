/*
 * Validates and reads the options of test case custom fields. Saving is checked for a present,
 * non-empty option of at most 255 characters that is unique within its field. Deletion is checked
 * by finding select-list test case field values that store the option id, mapping those test cases
 * to projects through entity links, and refusing if any linked project is not soft-removed. The
 * read methods build an id-to-text map and a per-field list of option maps arranged into a
 * hierarchy.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseFieldOptionDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.rmsis.model.TestCaseFieldOption;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityLinkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("testCaseFieldOptionDao")
public class TestCaseFieldOptionDaoHibernate extends BaseDaoHibernate<TestCaseFieldOption, Long> implements TestCaseFieldOptionDao {

	@Autowired
	EntityLinkManager entityLinkManager;
	
	public TestCaseFieldOptionDaoHibernate() {
		super(TestCaseFieldOption.class);
	}	
	
	/**
	 * Exact text match within one field; if several rows match, the first row the query returns is
	 * used, and null means no such option.
	 */
	private TestCaseFieldOption getByName(Long customFieldId, String optionName) throws RMsisException{
		if(customFieldId == null || optionName == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		List<TestCaseFieldOption> options = getSessionFactory().getCurrentSession().createQuery("from TestCaseFieldOption fo where fo.fieldId = :fieldId and fo.option = :optionName")
			.setParameter("fieldId", customFieldId)
			.setParameter("optionName", optionName).list();
		
		if(!options.isEmpty()){
			return options.get(0);
		}
		
		return null;
	}
	
	/**
	 * Returns true or throws. fieldOptionId names the option being edited, while null or 0 means a
	 * new option is being added.
	 */
	public boolean validateSaveOrUpdateFieldOption(Long customFieldId, Long fieldOptionId, String optionName) throws RMsisException{
		if(customFieldId == null || optionName == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		if(optionName.isEmpty()){
			throw new RMsisException(ET.ENTITY_REQUIRED, "Option");
		}
		
		// A 256-character name fails here, and the map carries entity=Option and limit=255 for the
		// message.
		if(optionName.length() > 255 ){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Option");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		TestCaseFieldOption option = getByName(customFieldId, optionName);
		if(option != null){
			// Example: renaming option 7 to a name already held by option 7 passes; if option 9
			// holds the name, it throws. A new option (null or 0) throws whenever the name exists
			// in the field.
			if(fieldOptionId == null || fieldOptionId.equals(0L) || !option.getId().equals(fieldOptionId)){
				throw new RMsisException("Option with this value already exists.");
			}
		}		
		return true;
	}
	
	/**
	 * Returns true or throws FIELD_OPTION_ALREADY_ASSOCIATED.
	 */
	public boolean validateDeleteFieldOption(Long fieldOptionId) throws RMsisException{
		List<String> fieldTypes = new ArrayList<String>();
		fieldTypes.add(SimpleConstants.SINGLE_SELECT_LIST_FIELD);
		fieldTypes.add(SimpleConstants.MULTI_SELECT_LIST_FIELD);
		
		Session session = getSessionFactory().getCurrentSession();
		// TestCaseField.value is text, so the id is compared as its string form. Limiting the
		// match to single- and multi-select fields keeps a field of another type whose value is
		// the same digits from counting.
		List<Long> testCaseIds = session.createQuery("select tcf.testCaseId from TestCaseField tcf inner join tcf.field f inner join f.fieldType ft " +
							"where tcf.value = :fieldOptionId and ft.name in (:fieldTypes)")
						.setParameter("fieldOptionId", Util.getString(fieldOptionId))
						.setParameterList("fieldTypes", fieldTypes).list();
		if(!testCaseIds.isEmpty()){
			// Test cases are tied to projects only through entity links, so the ids are mapped
			// here before the project check.
			List<Long> projectIds = entityLinkManager.getEntityIdsByLinkedEntityIds(testCaseIds, "PROJECT", "TESTCASE");
			
			if(!projectIds.isEmpty()){
				// Projects with remove=true are filtered out, so an option used only by test cases
				// in removed projects can still be deleted.
				projectIds = session.createQuery("from Project p where p.id in (:projectIds) and p.remove=false")
								.setParameterList("projectIds", projectIds).list();
				
				if(!projectIds.isEmpty()){
					throw new RMsisException(ET.FIELD_OPTION_ALREADY_ASSOCIATED, "testcase");
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Deletes every select-list TestCaseField row whose value is this option id, which clears the
	 * option from all test cases that hold it.
	 */
	private void removeFieldOptionValue(Long fieldOptionId) throws RMsisException{
		List<String> fieldTypes = new ArrayList<String>();
		fieldTypes.add(SimpleConstants.SINGLE_SELECT_LIST_FIELD);
		fieldTypes.add(SimpleConstants.MULTI_SELECT_LIST_FIELD);
		
		Session session = getSessionFactory().getCurrentSession();
		List<TestCaseField> tcfs = session.createQuery("select tcf from TestCaseField tcf inner join tcf.field f inner join f.fieldType ft " +
							"where tcf.value = :fieldOptionId and ft.name in (:fieldTypes)")
						.setParameter("fieldOptionId", Util.getString(fieldOptionId))
						.setParameterList("fieldTypes", fieldTypes).list();
		
		if(!tcfs.isEmpty()){
			getHibernateTemplate().deleteAll(tcfs);	
		}
	}

	@Override
	public Map<String, String> getIdStringOptionHash() {
		List<TestCaseFieldOption> options = getAll();
		Map<String, String> hash = new HashMap<String, String>();
		for(TestCaseFieldOption fo:options){
			// Keys are the option ids as strings, not Long.
			hash.put(fo.getId().toString(), fo.getOption());
		}
		return hash;
	}

	/**
	 * map for field - hierarchical options
	 */
	@Override
	public Map<Long, List<Map>> getFieldIdOptionsHash() {
		List<TestCaseFieldOption> options= getAll();
		// map groups each field's option maps, and idOptionHash holds the same map objects by
		// option id, so the hierarchy builder can look up any option, such as a parent, by its id.
		MultiValueMap<Long, Map> map = new MultiValueMap<Long, Map>();
		Map<Long, Map> idOptionHash = new HashMap<Long, Map>();
		for(TestCaseFieldOption fo: options){
			Map optionMap = fo.toMap();
			map.put(fo.getFieldId(), optionMap);
			idOptionHash.put(fo.getId(), optionMap);
		}
		
		Map<Long, List<Map>> fieldIdOptionsHash = map.getMap();
		for(Long fieldId:fieldIdOptionsHash.keySet()){
			List<Map>fieldOptions = fieldIdOptionsHash.get(fieldId);
			// Each field's flat list is replaced by the result of Util.makeFieldOptionHierarchy.
			fieldIdOptionsHash.put(fieldId, Util.makeFieldOptionHierarchy(fieldOptions, idOptionHash));
		}
		
		return fieldIdOptionsHash;
	}
}
