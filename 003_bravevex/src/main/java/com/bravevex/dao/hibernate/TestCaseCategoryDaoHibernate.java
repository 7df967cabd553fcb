/*
 * Manages test case categories, which belong to a project only through EntityLink rows (PROJECT to
 * TESTCASECATEGORY, not removed) rather than through a field on the category. Lookups by project
 * or by name use that link subquery. Creation saves the category first to get its id, then links
 * it with EntityLinkManager. saveOrUpdateTestCaseCategory trims the name, validates it, then
 * creates or updates, with a null or zero id meaning a new category.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.TestCaseCategoryDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.service.EntityLinkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("testCaseCategoryDao")
public class TestCaseCategoryDaoHibernate  extends BaseDaoHibernate<TestCaseCategory,Long> implements TestCaseCategoryDao {
	@Autowired
	SecurityHelper security;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
    public TestCaseCategoryDaoHibernate() {
        super(TestCaseCategory.class);
    } 
    
    /**
     * Returns the project's linked categories ordered by id, leaving out links flagged removed.
     */
    @Override
	public List<TestCaseCategory> getTestCaseCategoryListByProjectId(Long projectId) throws RMsisException{
		Object[] values = new Object[]{projectId, "PROJECT", "TESTCASECATEGORY", false};
		return (List<TestCaseCategory>) getHibernateTemplate().find("from TestCaseCategory c where c.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=?"
				+ " and el.linkedEntityType.name=? and el.remove=?) order by c.id asc", values);
	}
    
    /**
     * Finds the project's linked category with exactly this name, returning the first match or
     * null.
     */
    private TestCaseCategory getByName(Long projectId, String name) throws RMsisException{
	    Object[] values = new Object[]{projectId, "PROJECT", "TESTCASECATEGORY", false, name};
	    List<TestCaseCategory> categories = (List<TestCaseCategory>) getHibernateTemplate().find("from TestCaseCategory c where c.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=?"
				+ " and el.linkedEntityType.name=? and el.remove=?) and c.name=?", values);
	    if(!categories.isEmpty()){
	    	return categories.get(0);
	    }else{
	    	return null;
	    }
   }

	/**
	 * Returns the existing category of that name in the project, or else creates and links a new
	 * one.
	 */
	@Override
	public TestCaseCategory createIfNotExists(Long projectId, String name) throws RMsisException {
		TestCaseCategory category = getByName(projectId, name);
		
		if(category != null){
			return category;
		}else{
			return create(name, projectId);
		}
	}

	@Override
	public TestCaseCategory create(String name, Long projectId) throws RMsisException {
		TestCaseCategory category = new TestCaseCategory();
		category=fill(category, name);
		category = save(category);
		// The save above assigns the id that this project link points to, so it must come first.
		entityLinkManager.create(projectId, projectId,"PROJECT", category.getId(), "TESTCASECATEGORY", false, null);
		return category;
	}

	/**
	 * Rejects a null or blank name with ENTITY_REQUIRED; otherwise the name is stored exactly as
	 * passed.
	 */
	public TestCaseCategory fill(TestCaseCategory category, String name) throws RMsisException{
		if(name == null || name.trim().equals("")){
			throw new RMsisException(ET.ENTITY_REQUIRED,"TestCase Category name");
		}else{
			category.setName(name);
			return category;
		}
	}
	
	public TestCaseCategory update(TestCaseCategory category, String name) throws RMsisException{
		category=fill(category, name);
		return save(category);
	}
	
	/**
	 * Null project or name gives INVALID_ARGS, a blank name gives ENTITY_REQUIRED, and more than
	 * 255 characters gives ENTITY_LENGTH_EXCEEDED. A name already used in the project passes only
	 * when it belongs to the category being edited. Example: renaming category 12 to its own name
	 * passes, while taking the name of category 15, or any taken name for a new category, throws.
	 */
	public boolean validateSaveOrUpdateCategory(Long projectId, Long categoryId, String categoryName) throws RMsisException{
		if(projectId == null || categoryName == null){
			throw new RMsisException(ET.INVALID_ARGS,null);
		}
		if (categoryName.trim().isEmpty()){
			throw new RMsisException(ET.ENTITY_REQUIRED,"TestCase Category");
		}
		
		if (categoryName.length() > 255){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Test Case Category");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		TestCaseCategory category = getByName(projectId, categoryName);
		
		if(category != null){
			if(categoryId == null || categoryId.equals(0l) || !category.getId().equals(categoryId)){
				throw new RMsisException("TestCase Category with this name already exists in this project.");
			}
		}
		return true;
	}
	
	@Override	
	public TestCaseCategory saveOrUpdateTestCaseCategory(Long categoryId, String name, Long projectId) throws RMsisException{
		// The name is trimmed before validation, so the blank, length and duplicate checks see the
		// same name that gets stored.
		if(name != null){
			name = name.trim();
		}

		validateSaveOrUpdateCategory(projectId, categoryId, name);
		
		if(categoryId == null || categoryId.equals(0l)){
			return create(name, projectId);
		}else {
			TestCaseCategory category=get(categoryId);
			return update(category,name);
		}
	}

	@Override
	public String getNameById(Long id) {
		TestCaseCategory category=get(id);
		if(category != null){
			return category.getName();
		}else{
			return null;
		}
	}

	/**
	 * Null or empty ids give an empty map without a query; ids with no category are simply absent
	 * from the map.
	 */
	@Override
	public Map<Long, String> getIdNameHashByIds(List<Long> ids) {
		
		Map<Long, String> map = new HashMap<Long, String>();
		
		if(ids != null && !ids.isEmpty()){
			List<TestCaseCategory> cats =
				getSessionFactory().getCurrentSession().createCriteria(TestCaseCategory.class)
				.add(SQLRestrictions.in("id", ids))
				.list();
			
			for(TestCaseCategory cat : cats){
				map.put(cat.getId(), cat.getName());
			}
		}
		
		return map;
		
	}

	/**
	 * Builds the map from the project's linked categories, so removed links are left out.
	 */
	@Override
	public Map<Long, String> getIdNameHashByProjectId(Long projectId)
			throws RMsisException {
		List<TestCaseCategory> categories = getTestCaseCategoryListByProjectId(projectId);
		Map<Long, String> categoryMap = new HashMap<Long, String>();
		
		for(TestCaseCategory category : categories){
			categoryMap.put(category.getId(), category.getName());
		}
		
		return categoryMap;
	}

	/**
	 * Null or empty ids give an empty list without a query.
	 */
	@Override
	public List<TestCaseCategory> getByIds(List<Long> ids) {
		if(ids != null && !ids.isEmpty()){
			return getSessionFactory().getCurrentSession().createQuery("from TestCaseCategory tcc where "+SQLRestrictions.inQuery("tcc.id", ids)).list();
		}
		
		return new ArrayList<TestCaseCategory>();
	}
}
