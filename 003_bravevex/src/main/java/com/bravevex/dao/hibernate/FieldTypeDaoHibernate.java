/*
 * Registers a Spring repository bean named fieldTypeDao for FieldType; all of its behaviour comes
 * from NameEntityDaoHibernate.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.FieldTypeDao;
import com.bravevex.rmsis.model.FieldType;

import org.springframework.stereotype.Repository;

@Repository("fieldTypeDao")
public class FieldTypeDaoHibernate extends NameEntityDaoHibernate<FieldType, Long> implements FieldTypeDao {

	public FieldTypeDaoHibernate() {
		super(FieldType.class);
	}
}
