package ru.ralvitor.shared.utility;

import java.io.Closeable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Класс для блокировки и разблокировки <code>java.util.concurrent.locks.Lock</code> с помощью try with resources
 */
public class CloseableLock implements Closeable {
    private final Lock mLock;

    /**
     * Blocks in lock() until the lock is acquired, so any returned instance already holds it.
     */
    private CloseableLock(Lock lock) {
        lock.lock();
        mLock = lock;
    }

    /**
     * Captures the lock and creates an instance of <code>CloseableLock</code>
     *
     * @param lock the lock, that should be captured
     * @return the instance of {@link CloseableLock}
     */
    public static CloseableLock lock(Lock lock) {
        return new CloseableLock(lock);
    }

    /**
     * Creates an instance of <code>CloseableLock</code> from <code>writeLock</code> of {@link ReadWriteLock}
     *
     * @param lock that should be captured
     * @return the instance of CloseableLock
     */
    public static CloseableLock writeLock(ReadWriteLock lock) {
        // Exclusive: waits for all readers and any other writer to release.
        return new CloseableLock(lock.writeLock());
    }

    /**
     * Creates an instance of <code>CloseableLock</code> from <code>readLock</code> of {@link ReadWriteLock}
     *
     * @param lock that should be captured
     * @return the instance of CloseableLock
     */
    public static CloseableLock readLock(ReadWriteLock lock) {
        return new CloseableLock(lock.readLock());
    }

    /**
     * Releases the lock
     */
    @Override
    public void close() {
        // Unlocks on every call. Close each instance exactly once, normally through
        // try-with-resources in the thread that acquired it.
        mLock.unlock();
    }
}
