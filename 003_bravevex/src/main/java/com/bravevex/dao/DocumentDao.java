/*
 * Data access for Document entities that uses only the inherited base operations.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.Document;

public interface DocumentDao extends BaseDao<Document, Long> {
}
