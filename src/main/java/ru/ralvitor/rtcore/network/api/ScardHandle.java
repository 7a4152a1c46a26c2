/*
 * Pairs a client-visible handle id with its Handle. getNextId hands out ids from a counter shared
 * by all contexts, starting at 1, while the constructor stores whatever id it is given.
 */
package ru.ralvitor.rtcore.network.api;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ralvitor.rtcore.handle.Handle;

public class ScardHandle {
    private final static AtomicInteger gNextId = new AtomicInteger();

    private final int mId;
    private final Handle mHandle;

    ScardHandle(int id, Handle handle) {
        mId = id;
        mHandle = Objects.requireNonNull(handle);
    }

    public static int getNextId() {
        return gNextId.incrementAndGet();
    }

    public int getId() {
        return mId;
    }

    Handle getHandle() {
        return mHandle;
    }
}
