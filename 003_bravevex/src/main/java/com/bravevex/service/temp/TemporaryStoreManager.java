/*
 * Adds three uuid-keyed operations to the generic TemporaryStore manager: storing a collection of
 * values, listing records by uuid, and removing several uuids at once.
 */
package com.bravevex.service.temp;

import com.bravevex.rmsis.model.TemporaryStore;
import com.bravevex.service.GenericManager;

import java.util.Collection;
import java.util.List;

public interface TemporaryStoreManager extends GenericManager<TemporaryStore, Long> {

    boolean store(Long uuid, Collection values);

    void removeAll(Collection<Long> uuids);

    List<TemporaryStore> byUUID(Long uuid);
}
