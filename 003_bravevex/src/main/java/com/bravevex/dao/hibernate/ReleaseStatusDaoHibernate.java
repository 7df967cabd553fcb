/*
 * Looks up and creates release statuses by name, with "Planned" used as the default. Name lookups
 * take the first matching row. The two hash methods build id-to-name and name-to-id maps over all
 * rows, with names trimmed.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ReleaseStatusDao;
import com.bravevex.rmsis.model.ReleaseStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("releaseStatusDao")
public class ReleaseStatusDaoHibernate extends BaseDaoHibernate<ReleaseStatus, Long> implements ReleaseStatusDao{
	public ReleaseStatusDaoHibernate() {
        super(ReleaseStatus.class);
    }
	
	@Override
	public Long getDefaultReleaseStatusId(){
		// Gives null when no status named "Planned" exists.
		return getIdByName("Planned");
	}
	
	@Override
	public ReleaseStatus getDefaultReleaseStatus() {
		return getByName("Planned");
	}
	
	@Override
	public Long getIdByName(String name) {
		ReleaseStatus releaseStatus = getByName(name);
		if(releaseStatus != null){
			return releaseStatus.getId();
		}

		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ReleaseStatus getByName(String name) {
		List<ReleaseStatus> objects = (List<ReleaseStatus>)getHibernateTemplate().find("from ReleaseStatus where name=?", name);
		// When names repeat, the first row the query returns is used. No match gives null.
		if(objects.size() != 0) {
			return objects.get(0);
		}		
		return null;
	}
	
	@Override
	public ReleaseStatus create(String name){
		ReleaseStatus releaseStatus = new ReleaseStatus();
		releaseStatus.setName(name);
		
		return save(releaseStatus);
	}
	
	@Override
	public ReleaseStatus createIfNotExists(String name) {
		ReleaseStatus releaseStatus = getByName(name);
		if(releaseStatus != null){
			return releaseStatus;
		}
		
		return create(name);
	}
	
	@Override
	public Map<Long, String> getIdNameHash() {
		List<ReleaseStatus> list = getAll();
		Map<Long, String> hash = new HashMap<Long, String>();
		for(int i =0; i < list.size(); i++){
			// Names are trimmed here, so " Planned " and "Planned" both appear as "Planned".
			hash.put(list.get(i).getId(), list.get(i).getName().trim());
		}
		return hash;
	}
	
	@Override
	public Map<String, Long> getNameIdHash() {
		List<ReleaseStatus> list = getAll();
		Map<String, Long> hash = new HashMap<String, Long> ();		
		for(int i = 0; i < list.size(); i++){
			// If two rows trim to the same name, the row seen later replaces the id of the earlier
			// one.
			hash.put(list.get(i).getName().trim(), list.get(i).getId());
		}
		return hash;
	}
	
	@Override
	public String getNameById(Long id) {
		// The name comes back untrimmed, unlike in the hash methods.
		ReleaseStatus releaseStatus = get(id);
		if(releaseStatus != null) {
			return releaseStatus.getName();
		}
		return null;
	}
	
	
}
