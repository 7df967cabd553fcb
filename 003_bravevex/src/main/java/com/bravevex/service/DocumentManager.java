package com.bravevex.service;

import com.bravevex.rmsis.model.Document;

import org.appfuse.service.GenericManager;

public interface DocumentManager extends GenericManager<Document, Long> {
}
