/*
 * Hands out two kinds of lock. One is a single static reentrant lock shared by all instances and
 * tried for up to 500 milliseconds. The others are read-write locks, one per pair of class and
 * numeric id, kept in a two-level map that acquire fills lazily and release reads. Both steps hold
 * the ACQUIRE_LOCK_MAP monitor. Each keyed acquire must be paired with a release that passes the
 * same three arguments, from the thread that acquired. Map entries are never removed, so every
 * distinct class and id keeps its lock for the component's lifetime.
 */
package com.bravevex.locks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * A class with which the locking per class can be managed.
 */
@Component
public class LocksManager  {

    public static final long WAIT_TIME_MILLIS = 500;

    public static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
    private static final ReentrantLock lock = new ReentrantLock();
    private static final Object ACQUIRE_LOCK = new Object();
    private static final Object RELEASE_LOCK = new Object();
    private static final Object ACQUIRE_LOCK_MAP = new Object();
    private static final Object RELEASE_LOCK_MAP = new Object();
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Maps class to id to lock. Both levels are plain HashMaps, so every read and write of them
     * happens inside the ACQUIRE_LOCK_MAP monitor.
     */
    private Map<Class<?>, Map<Long, ReentrantReadWriteLock>> locksMap = new HashMap<>();


    /**
     * The tryLock runs while ACQUIRE_LOCK is held, so a caller waiting the full 500 ms also makes
     * other callers of this method queue on that monitor.
     */
    public boolean acquireLock() throws InterruptedException {
        synchronized (ACQUIRE_LOCK) {
            return lock.tryLock(WAIT_TIME_MILLIS, TIME_UNIT);
        }
    }

    public void releaseLock() {
        synchronized (RELEASE_LOCK) {
            if (lock.isLocked() && lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /**
     * Returns false with an error log when either key is null, and false without a log when the
     * wait times out. Only the lookup or creation is done under the monitor. The wait happens
     * outside it, so a blocked caller does not stall lookups for other keys.
     */
    public boolean acquireLock(Class<?> clazzName, Long id, boolean isReadOnly) throws InterruptedException {
        if (clazzName == null || id == null) {
            log.error("className and or id null");
            return false;
        }

        ReentrantReadWriteLock readWriteLock;
        synchronized (ACQUIRE_LOCK_MAP) {
            Map<Long, ReentrantReadWriteLock> lockMap = locksMap.get(clazzName);
            if (lockMap == null) {
                lockMap = new HashMap<>();
                locksMap.put(clazzName, lockMap);
            }

            readWriteLock = lockMap.get(id);
            if (readWriteLock == null) {
                // Fair mode grants the lock to the thread that has waited longest, so a stream of
                // readers cannot starve a waiting writer.
                readWriteLock = new ReentrantReadWriteLock(true);
                lockMap.put(id, readWriteLock);
            }
        }

        // Several threads may hold the read lock at once; the write lock excludes readers and
        // other writers.
        if (isReadOnly)
            return readWriteLock.readLock().tryLock(WAIT_TIME_MILLIS, TIME_UNIT);

        return readWriteLock.writeLock().tryLock(WAIT_TIME_MILLIS, TIME_UNIT);
    }

    /**
     * Null keys and unknown class or id are ignored, the latter with an error log. A write unlock
     * is skipped unless this thread holds the write lock. A read unlock is always attempted, and
     * the library throws IllegalMonitorStateException if the thread holds no read lock.
     */
    public void releaseLock(Class<?> clazzName, Long id, boolean isReadOnly) {
        synchronized (ACQUIRE_LOCK_MAP) {
            if (clazzName == null || id == null)
                return;

            Map<Long, ReentrantReadWriteLock> lockMap = locksMap.get(clazzName);
            if (lockMap == null) {
                log.error("LockMap for classNAme: " + clazzName + "not found");
                return;
            }

            ReentrantReadWriteLock readWriteLock = lockMap.get(id);
            if (readWriteLock == null) {
                log.error("Lock is null for className: " + clazzName + " id:" + id);
                return;
            }

            if (isReadOnly) {
                readWriteLock.readLock().unlock();
            } else {
                if (readWriteLock.isWriteLockedByCurrentThread()) {
                    readWriteLock.writeLock().unlock();
                }
            }
        }
    }

}
