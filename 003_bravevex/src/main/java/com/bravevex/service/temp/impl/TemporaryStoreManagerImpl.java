/*
 * Implements the temporary store manager by passing each uuid-keyed call straight to
 * TemporaryStoreDao, with no logic of its own.
 */
package com.bravevex.service.temp.impl;

import com.bravevex.dao.temp.TemporaryStoreDao;
import com.bravevex.rmsis.model.TemporaryStore;
import com.bravevex.service.impl.GenericManagerImpl;
import com.bravevex.service.temp.TemporaryStoreManager;

import java.util.Collection;
import java.util.List;

public class TemporaryStoreManagerImpl extends GenericManagerImpl<TemporaryStore, Long> implements TemporaryStoreManager {
    private final TemporaryStoreDao temporaryStoreDao;

    public TemporaryStoreManagerImpl(TemporaryStoreDao temporaryStoreDao) {
        // The same DAO also backs the inherited generic operations, so both kinds of call share
        // one instance.
        super(temporaryStoreDao);
        this.temporaryStoreDao = temporaryStoreDao;
    }

    @Override
    public boolean store(Long uuid, Collection values) {
        // The boolean result comes back from the DAO unchanged.
        return temporaryStoreDao.store(uuid, values);
    }

    @Override
    public void removeAll(Collection<Long> uuids) {
        temporaryStoreDao.removeAll(uuids);
    }

    @Override
    public List<TemporaryStore> byUUID(Long uuid) {
        return temporaryStoreDao.byUUID(uuid);
    }
}
