/*
 * Reads and creates EntityType records, which pair a name with an id, on top of the generic
 * Hibernate DAO. It offers lookups by name, get-or-create, and name-to-id and id-to-name maps.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.EntityTypeDao;
import com.bravevex.rmsis.model.EntityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository("entityTypeDao")
public class EntityTypeDaoHibernate extends BaseDaoHibernate<EntityType, Long> implements EntityTypeDao {

	public EntityTypeDaoHibernate() {
        super(EntityType.class);
    }
	
	public Long getIdByName(String name){
		EntityType entityType = this.getByName(name);
		
		if(entityType != null){
			return entityType.getId();
		}else{
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public EntityType getByName(String name){
		// Only the first match is returned, and null means no type has that name.
		List<EntityType> objects = (List<EntityType>) getHibernateTemplate().find("from EntityType where name=?", name);
		if(!objects.isEmpty()) return objects.get(0);
        else return null;
	}
	
	public EntityType create(String name){
		EntityType entityType = new EntityType();
		entityType.setName(name);
		return save(entityType);
	}
	
	/**
	 * This returns the existing type when the name is found, otherwise it saves a new one.
	 */
	public EntityType createIfNotExists(String name){
		EntityType entityType = this.getByName(name);
		if(entityType != null){
    		return entityType;
        }else{
            return this.create(name);
        }
		
	}
	
	/**
	 * Names with no stored type are simply absent from the map. If two types share a name, the
	 * later row's id wins.
	 */
	public Map<String,Long> getEntityTypeNameIdMapByNames(List<String> names){
		final Query query = getSessionFactory().getCurrentSession().createQuery("FROM EntityType et WHERE et.name IN (:names)");
		query.setParameterList("names", names);
		List<EntityType> ets = query.list();
		Map<String,Long> etMap = new HashMap<String,Long>();
		for(EntityType et:ets){
			etMap.put(et.getName(), et.getId());
		}
		return etMap;
	}
	
	/**
	 * All rows are loaded. If names repeat, the last row read overwrites earlier ids.
	 */
	public Map<String,Long> getNameIdHash(){
		List<EntityType> etList = getAll();
		Map<String,Long> hash = new HashMap<String,Long>();
		for(EntityType entityType:etList){
			hash.put(entityType.getName(), entityType.getId());
		}
		return hash;
	}
	
	public Map<Long,String> getIdNameHash(){
		List<EntityType> etList = getAll();
		Map<Long,String> hash = new HashMap<Long,String>();
		for(EntityType entityType:etList){
			hash.put(entityType.getId(), entityType.getName());
		}
		return hash;
	}
	
	/**
	 * A null id gives null without any lookup. A non-null id is passed straight to get.
	 */
	public String getNameById(Long id){
    	if(id != null){
    		EntityType et = get(id);
        	return et.getName();
    	}else{
    		return null;
    	}
    	
    }
}
