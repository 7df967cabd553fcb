/*
 * Manages Document records through GenericManagerImpl alone, supplying only the DocumentDao and no
 * methods of its own.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.DocumentDao;
import com.bravevex.rmsis.model.Document;
import com.bravevex.service.DocumentManager;

public class DocumentManagerImpl extends GenericManagerImpl<Document, Long> implements DocumentManager {

	public DocumentManagerImpl(DocumentDao documentDao) {
		super(documentDao);
	}
}
