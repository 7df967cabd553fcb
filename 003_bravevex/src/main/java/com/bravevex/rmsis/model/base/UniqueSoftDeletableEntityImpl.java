package com.bravevex.rmsis.model.base;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class UniqueSoftDeletableEntityImpl extends SoftDeletableEntityImpl implements UniqueSoftDeletableEntity {
	
	private Long uniqueKey = 0L;
	
	/**
	 * Sets the soft deletable flag. Note that in case of unique
	 * constraints, we add the entity id to the unique key. This 
	 * ensures that the key can still be reused for future entities
	 */
	public void setRemove(Boolean pRemoveFlag) {
		super.setRemove(pRemoveFlag);
		// A removed row takes its id as key, for example id 42 gives key 42. An unsaved row gets a
		// null key. Live rows share 0.
		if(pRemoveFlag != null && pRemoveFlag) {
			setUniqueKey(this.getId());
		} else {
			setUniqueKey(0L);
		}
	}
	
	@Column(name="unique_key")
	public Long getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(Long uniqueKey) {
		this.uniqueKey = uniqueKey;
	}
}
