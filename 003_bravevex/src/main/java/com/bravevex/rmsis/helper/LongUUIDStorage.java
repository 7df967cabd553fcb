/*
 * Hands out ids from 0 to 49,999 and records each one, so it is not given out again until remove
 * releases it; both methods lock the instance.
 */
package com.bravevex.rmsis.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class LongUUIDStorage {
    private static final int MAX_BOUND = 50_000;

    private final Set<Long> uuids = new HashSet<>();

    public synchronized Long generate() {
        long id = Math.abs(new Random().nextInt(MAX_BOUND));
        if (!uuids.contains(id)) {
            uuids.add(id);
            return id;
        }
        // On a collision, draw again.
        return generate();
    }

    public synchronized void remove(final Collection<Long> uuids) {
        this.uuids.removeAll(uuids);
    }
}
