/*
 * Document repository with no queries of its own; all behaviour comes from the generic
 * BaseDaoHibernate operations.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.DocumentDao;
import com.bravevex.rmsis.model.Document;

import org.springframework.stereotype.Repository;

@Repository("documentDao")
public class DocumentDaoHibernate extends BaseDaoHibernate<Document, Long>
    implements DocumentDao {

	public DocumentDaoHibernate() {
		super(Document.class);
	}
}
