/*
 * Declares the data access contract for TemporaryStore records with Long keys, adding batch
 * storing, bulk removal and lookup by a Long identifier.
 */
package com.bravevex.dao.temp;

import com.bravevex.dao.GenericDao;
import com.bravevex.rmsis.model.TemporaryStore;

import java.util.Collection;
import java.util.List;

public interface TemporaryStoreDao extends GenericDao<TemporaryStore, Long>{

    /**
     * The collection is raw, so its element types are not checked at compile time.
     */
    public boolean store(Long uuid, Collection objects);
    
    public void removeAll(Collection<Long> uuid);
    
    public List<TemporaryStore> byUUID(Long uuid);
}
