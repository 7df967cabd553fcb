/*
 * Guards one process-wide section with a static lock shared by every instance: acquireLock waits
 * up to five minutes and returns whether it got the lock, and releaseLock unlocks only when the
 * calling thread holds it.
 */
package com.bravevex.locks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CreateJiraIssueLockManager {
    public static final int WAIT_TIME = 5;
    private static final Object ACQUIRE_LOCK = new Object();
    private static final Object RELEASE_LOCK = new Object();
    private static final ReentrantLock lock = new ReentrantLock();

    public boolean acquireLock() throws InterruptedException {
        synchronized (ACQUIRE_LOCK) {
            return lock.tryLock(WAIT_TIME, TimeUnit.MINUTES);
        }
    }

    public void releaseLock() {
        synchronized (RELEASE_LOCK) {
            if (lock.isLocked() && lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }
}
