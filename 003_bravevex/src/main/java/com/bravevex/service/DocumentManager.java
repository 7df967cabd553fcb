/*
 * Binds GenericManager to Document entities with Long ids and adds no methods of its own.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.Document;

import com.bravevex.service.GenericManager;

public interface DocumentManager extends GenericManager<Document, Long> {
}
