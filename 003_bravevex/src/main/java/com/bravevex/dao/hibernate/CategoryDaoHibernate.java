/*
 * Manages project categories through Hibernate. A category has no project column; it belongs to a
 * project through an active EntityLink from PROJECT to CATEGORY. Project-scoped lookups therefore
 * go through an EntityLink subquery, and create writes that link along with a change group entry.
 * saveOrUpdateCategory trims and validates a name, then either creates a category or renames one
 * found in the project.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.CategoryDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Category;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityLinkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("categoryDao")
public class CategoryDaoHibernate extends BaseDaoHibernate<Category, Long> implements CategoryDao {

    public CategoryDaoHibernate() {
        super(Category.class);
    }
    
    @Autowired
    SecurityHelper security;
    
    @Autowired
    private EntityLinkManager entityLinkManager;
    
    @Autowired
    private ChangeGroupManager changeGroupManager;
    
    /**
     * Categories linked from the project by non-removed links, in ascending id order.
     */
    @Override
    public List<Category> getCategoryListByProjectId(Long projectId) throws RMsisException{
    	Object[] values = new Object[] {projectId, "PROJECT", "CATEGORY", false};
    	return (List<Category>) getHibernateTemplate().find("from Category c where c.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=? " +
    			"and el.linkedEntityType.name=? and el.remove=?) order by c.id asc", values);
    }
    
    /**
     * Exact name match among the project's linked categories; returns the first match or null.
     */
    private Category getByName(Long projectId, String name) throws RMsisException{
    	Object[] values = new Object[] {projectId, "PROJECT", "CATEGORY", false, name};
    	List<Category> categories = (List<Category>) getHibernateTemplate().find("from Category c where c.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=? " +
    			"and el.linkedEntityType.name=? and el.remove=?) and c.name=?", values);
    	
    	if(!categories.isEmpty()){
    		return categories.get(0);
    	}
    	
    	return null;
    }
    
    /**
     * Returns the category only if it is linked to the project, so an id from another project
     * yields null.
     */
    private Category getByIdInProject(Long projectId, Long categoryId) throws RMsisException{
    	Object[] values = new Object[] {projectId, "PROJECT", "CATEGORY", false, categoryId};
    	List<Category> categories = (List<Category>) getHibernateTemplate().find("from Category c where c.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=? " +
    			"and el.linkedEntityType.name=? and el.remove=?) and c.id=?", values);
    	
    	if(!categories.isEmpty()){
    		return categories.get(0);
    	}
    	
    	return null;
    }
    
    @Override
    public Category create(String name, Long projectId) throws RMsisException{
    	return create(name, null, projectId);
    }
    
    /**
     * Returns an existing category with exactly this name, or creates one; the name is neither
     * trimmed nor validated here.
     */
    @Override
    public Category createIfNotExists(Long projectId, String name) throws RMsisException{
    	Category category = getByName(projectId, name);
    	if(category != null){
    		return category;
    	}
    	return create(name, projectId);
    }
    
    /**
     * Saves the category first to get its id, then logs a CREATE change with the name. It then
     * links the category to the project, which makes it visible to the project-scoped queries.
     */
    @Override
    public Category create(String name, String description, Long projectId) throws RMsisException{
    	Category category = new Category();
        category = EntityFiller.fillCategory(category, name, description);
        category = save(category);
        
		changeGroupManager.create(security.getUserId(), projectId, "CATEGORY", category.getId(), "CATEGORY", "CATEGORY_NAME", "CREATE", null, null, null, name, null, null, null, null, null);
		entityLinkManager.create(projectId, projectId, "PROJECT", category.getId(), "CATEGORY", true, null);
		
		return category;
    }

    /**
     * Keeps the current description.
     */
    public Category update(Long projectId, Category category, String name) throws RMsisException{
    	return update(projectId, category, name, category.getDescription());
    }
    
    /**
     * Logs a CHANGE entry only when the name differs; a description change is saved without a log
     * entry.
     */
    public Category update(Long projectId, Category category, String name, String description) throws RMsisException{
    	if(!category.getName().equals(name)){
			changeGroupManager.create(security.getUserId(), projectId, "CATEGORY", category.getId(), "CATEGORY", "CATEGORY_NAME", "CHANGE", null, null, category.getName(), name, null, null, null, null, null);
    	}
    	
    	category = EntityFiller.fillCategory(category, name, description);
        return save(category);
    }
    
    /**
     * Checks, in order, for a null project or name, a blank name, a name over 255 characters, and
     * a clash with a same-named category in the project. A clash is allowed only for the category
     * itself, so renaming category 12 to its own name passes. A null or 0 id means a new category,
     * and any match then throws.
     */
    public boolean validateSaveOrUpdateCategory(Long projectId, Long categoryId, String categoryName) throws RMsisException{
    	if(projectId == null || categoryName == null){
	    	throw new RMsisException(ET.INVALID_ARGS, null);
	    } else if(categoryName.trim().isEmpty()){
	    	throw new RMsisException(ET.ENTITY_REQUIRED, "Category");
	    } else if(categoryName.length() > 255){
	    	Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Category");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
	    }
	    
	    Category category = getByName(projectId, categoryName);
	    if(category != null && (categoryId == null || categoryId.equals(0L) || !category.getId().equals(categoryId))){
	    	throw new RMsisException("Category with this name already exists in this project.");
	    }
	    
	    return true;
    }
    
    /**
     * Trims the name before validation. A null or 0 id means create; any other id updates a
     * category that must be linked to the project, else ENTITY_NOT_FOUND.
     */
    @Override
    public Category saveOrUpdateCategory(Long categoryId, String name, Long projectId) throws RMsisException {
    	if(name != null){
    		name = name.trim();
    	}
    	
    	validateSaveOrUpdateCategory(projectId, categoryId, name);
    	
    	if(categoryId == null || categoryId.equals(0L)){
        	return create(name, projectId);
        }else{
        	Category category = getByIdInProject(projectId, categoryId);
        	if(category == null){
        		throw new RMsisException(ET.ENTITY_NOT_FOUND, "category");
        	}
        	return update(projectId, category, name);
        }
    }
    
    @Override
	public String getNameById(Long id) {
      	Category category = get(id);
      	if(category != null){
      		return category.getName();
      	}
      	return null;
	}

	/**
	 * Returns an empty map for null or empty ids without querying; ids with no category are absent
	 * from the map.
	 */
	@Override
	public Map<Long, String> getIdNameHashByIds(List<Long> ids) {
		Map<Long, String> map = new HashMap<Long, String>();
		if(ids == null || ids.isEmpty()){
			return map;
		}
		
		List<Category> cats = getByIds(ids);
		for(Category cat: cats){
			map.put(cat.getId(), cat.getName());
		}
		
		return map;
	}
	
	/**
	 * Loads categories by id regardless of project; null or empty ids give an empty list.
	 */
	@Override
	public List<Category> getByIds(List<Long> ids){
		if(ids == null || ids.isEmpty()){
			return new ArrayList<Category>();
		}
		return getSessionFactory().getCurrentSession().createQuery("from Category c where " + SQLRestrictions.inQuery("c.id", ids)).list();
	}
	
	/**
	 * Categories linked from the requirement through non-removed REQUIREMENT to CATEGORY links.
	 */
	@Override
	public List<Category> getByRequirementId(Long requirementId) throws RMsisException {
		Object[] values = new Object[] {requirementId, "REQUIREMENT", "CATEGORY", false};
    	return (List<Category>) getHibernateTemplate().find("from Category c where c.id in (select el.linkedEntityId from EntityLink el where el.entityId=? and el.entityType.name=? " +
    			"and el.linkedEntityType.name=? and el.remove=?)", values);
	}

	/**
	 * Keyed by id; the HashMap does not keep the list's ascending order.
	 */
	@Override
    public Map<Long, Category> getIdCategoryHashMap(Long projectId) throws RMsisException{
    	List<Category> categories = getCategoryListByProjectId(projectId);
    	
    	Map<Long, Category> categoryMap = new HashMap<Long, Category>();
    	for(Category category: categories){
    		categoryMap.put(category.getId(), category);
    	}
    	return categoryMap;
    }
	
	@Override
    public Map<Long, String> getIdNameHashByProjectId(Long projectId) throws RMsisException{
    	
    	List<Category> categories = getCategoryListByProjectId(projectId);
    	
    	Map<Long, String> categoryMap = new HashMap<Long, String>();
    	for(Category category: categories){
    		categoryMap.put(category.getId(), category.getName());
    	}
    	return categoryMap;
    }
}
