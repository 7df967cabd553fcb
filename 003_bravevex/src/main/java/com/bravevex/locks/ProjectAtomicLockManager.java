/*
 * Keeps two independent families of fair read-write locks, one for test cases and one for
 * requirements, each in a map keyed by project id. Acquire picks the family by isTestCaseLock,
 * then creates or looks up the project's lock under that family's monitor. It then waits outside
 * the monitor for up to five minutes on the read or write side. Release takes the same monitor, so
 * creation and lookup never overlap. It must be called with the same project and flags, from the
 * thread that acquired.
 */
package com.bravevex.locks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.stereotype.Component;

/**
 * A class with which the locking per project can be managed.
 * It is a project wise lock, that is, a requirement or test case lock of one project
 * doesn't block the same kind of lock of another project. In other words, each project
 * has its own locked and free status.
 */
@Component
public class ProjectAtomicLockManager {

    /**
     * Counted in TIME_UNIT, so the wait is five minutes.
     */
    public static final int WAIT_TIME = 5;
    private static final TimeUnit TIME_UNIT = TimeUnit.MINUTES;

    private static final Object REQUIREMENT_ACQUIRE_LOCK = new Object();
    /**
     * Release also synchronizes on the acquire monitors, so these release monitors are never used.
     */
    private static final Object REQUIREMENT_RELEASE_LOCK = new Object();
    private static final Object TEST_CASE_ACQUIRE_LOCK = new Object();
    private static final Object TEST_CASE_RELEASE_LOCK = new Object();

    /**
     * Entries are added on first use and never removed, so each project seen keeps its lock.
     */
    private final Map<Long, ReentrantReadWriteLock> requirementLockMap
            = new HashMap<>();
    private final Map<Long, ReentrantReadWriteLock> testCaseLockMap
            = new HashMap<>();

    public boolean acquireLock(Long project, boolean isReadOnly,
                               boolean isTestCaseLock) throws InterruptedException {
        ReentrantReadWriteLock lock;
        if (isTestCaseLock) {
            synchronized (TEST_CASE_ACQUIRE_LOCK) {
                // HashMap accepts a null key, so a null project gets a lock of its own instead of
                // failing.
                if (!testCaseLockMap.containsKey(project))
                    testCaseLockMap.put(project, new ReentrantReadWriteLock(true));
                lock = testCaseLockMap.get(project);
            }
        } else {
            synchronized (REQUIREMENT_ACQUIRE_LOCK) {
                if (!requirementLockMap.containsKey(project))
                    requirementLockMap.put(project, new ReentrantReadWriteLock(true));
                lock = requirementLockMap.get(project);
            }
        }

        // Returns false if the five minutes pass first. An interrupt while waiting throws
        // InterruptedException to the caller.
        if (isReadOnly) {
            return lock.readLock().tryLock(WAIT_TIME, TIME_UNIT);
        }

        return lock.writeLock().tryLock(WAIT_TIME, TIME_UNIT);
    }

    /**
     * A project with no lock in the chosen family is ignored. An unheld write lock is not
     * unlocked, but an unheld read lock's unlock throws IllegalMonitorStateException.
     */
    public void releaseLock(Long project, boolean isReadOnly,
                            boolean isTestCaseLock) {
        if (isTestCaseLock) {
            synchronized (TEST_CASE_ACQUIRE_LOCK) {
                ReentrantReadWriteLock lock = testCaseLockMap.get(project);
                if (lock != null) {
                    if (isReadOnly) {
                        lock.readLock().unlock();
                    } else {
                        // isWriteLockedByCurrentThread already implies isWriteLocked, so the first
                        // test never changes the outcome.
                        if (lock.isWriteLocked() && lock.isWriteLockedByCurrentThread())
                            lock.writeLock().unlock();
                    }
                }
            }
        } else {
            synchronized (REQUIREMENT_ACQUIRE_LOCK) {
                ReentrantReadWriteLock lock = requirementLockMap.get(project);
                if (lock != null) {
                    if (isReadOnly) {
                        lock.readLock().unlock();
                    } else {
                        if (lock.isWriteLocked() && lock.isWriteLockedByCurrentThread())
                            lock.writeLock().unlock();
                    }
                }
            }
        }
    }
}
