/*
 * Keeps a per-instance list of collections pushed to a temporary store, each under an id from
 * LongUUIDStorage, so that an equal collection is reused instead of being stored again. store
 * either reuses or creates an entry. cleanup, on a new thread, removes every entry's id from the
 * manager and from the id storage, then empties the list. Both paths lock the instance, so cleanup
 * waits for any store in progress.
 */
package com.bravevex.rmsis.helper;

import com.bravevex.service.temp.TemporaryStoreManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TemporaryStoreSession {

    private final List<StoreType> stores = new ArrayList<>();

    @Autowired
    TemporaryStoreManager temporaryStoreManager;

    @Autowired
    LongUUIDStorage uuidStorage;

    public StoreType store(Collection values) {
        return cached(values);
    }

    public void cleanup() {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (TemporaryStoreSession.this) {
                    final List<Long> uuids = new ArrayList<>();
                    for (StoreType store : stores) {
                        uuids.add(store.getUuid());
                    }
                    temporaryStoreManager.removeAll(uuids);
                    uuidStorage.remove(uuids);
                    stores.clear();
                }
            }
        });
        thread.start();
    }


    private StoreType cached(Collection values) {
        synchronized (this) {
            for (StoreType store : stores) {
                boolean isL    = store.isLong();
                // Only the first element decides Long versus other types, so an empty collection
                // throws NoSuchElementException here, but only when the list already holds an
                // entry.
                boolean isItL  = values.iterator().next() instanceof Long;
                // A match needs the same element kind and equal element counts in any order, e.g.
                // [1,2,2] matches [2,1,2] but not [1,2].
                if (isL == isItL && CollectionUtils.isEqualCollection(values, store.getCollection())) {
                    return store;
                }
            }

            final Long uuid = uuidStorage.generate();
            // The manager's return value, not the element type, decides whether the entry is
            // tagged Long or String.
            final boolean isLong = temporaryStoreManager.store(uuid, values);

            StoreType type;
            if (isLong) {
                type = new StoreType<Long>(uuid, isLong, values);
            } else {
                type = new StoreType<String>(uuid, isLong, values);
            }
            stores.add(type);
            return type;
        }
    }

    public class StoreType<E> {
        private final Long uuid;
        private final boolean isLong;
        private final List<E> collection;

        StoreType(final Long uuid, final boolean isLong, Collection collection) {
            this.uuid = uuid;
            this.isLong = isLong;
            // Copies the values, so later changes to the caller's collection leave the entry
            // unchanged.
            this.collection = new ArrayList<E>(collection);
        }

        public Long getUuid() {
            return uuid;
        }

        public boolean isLong() {
            return isLong;
        }

        public Collection getCollection() {
            return collection;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("StoreType{");
            sb.append("uuid=").append(uuid);
            sb.append(", isLong=").append(isLong);
            sb.append(", collection=").append(collection);
            sb.append('}');
            return sb.toString();
        }
    }

}
