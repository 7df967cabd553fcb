/*
 * Looks up attachment types by name and creates them on demand. getIdByName and createIfNotExists
 * both build on getByName, which returns the first row with that name or null.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.AttachmentTypeDao;
import com.bravevex.rmsis.model.AttachmentType;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("attachmentTypeDao")
public class AttachmentTypeDaoHibernate extends BaseDaoHibernate<AttachmentType, Long> implements AttachmentTypeDao {

	public AttachmentTypeDaoHibernate() {
		super(AttachmentType.class);
	}
	
	@Override
	public Long getIdByName(String name) {
		AttachmentType attachmentType = getByName(name);
		if(attachmentType != null) {
			return attachmentType.getId();
		} else {
			return null;
		}
	}
	
	@Override
	public AttachmentType getByName(String name) {
		// When several rows share a name, the first one in query order is used. When none match,
		// null is returned.
		List<AttachmentType> objects = (List<AttachmentType>)this.getHibernateTemplate().find("from AttachmentType where name=?0", new Object[]{name});
		if(!objects.isEmpty()){
			return objects.get(0);
		}
		return null;
	}

	@Override
	public AttachmentType create(String name) {
		AttachmentType attachmentType = new AttachmentType();
		attachmentType.setName(name);
		
		return save(attachmentType);
	}
	
	@Override
	public AttachmentType createIfNotExists(String name) {
		AttachmentType attachmentType = getByName(name);
		if(attachmentType != null) {
			return attachmentType;
		} else {
			// The new type is persisted only when the lookup found nothing.
			return create(name);
		}
	}
}
