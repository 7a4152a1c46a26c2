/*
 * Tracks the card handles opened under one PC/SC context, keyed by the integer id handed to the
 * client, and gives each context an id that is unique in the process and starts at 1. Looking up
 * or closing an unknown id raises InvalidHandleException, and closing the context closes every
 * remaining handle while leaving the card in place.
 */
package ru.ralvitor.rtcore.network.api;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;

public class ScardContext implements Closeable {
    private final static AtomicLong gNextId = new AtomicLong();

    private final long mId;

    private final Map<Integer, ScardHandle> mScardHandles = new ConcurrentHashMap<>();

    ScardContext() {
        mId = gNextId.incrementAndGet();
    }

    public long getId() {
        return mId;
    }

    public Handle getScardHandle(int scardHandleId) throws InvalidHandleException {
        final ScardHandle scardHandle = mScardHandles.get(scardHandleId);
        if (null == scardHandle) {
            throw new InvalidHandleException("ScardHandle not found, id: " + scardHandleId);
        }

        return scardHandle.getHandle();
    }

    public void putScardHandle(int handleId, Handle handle) {
        mScardHandles.put(handleId, new ScardHandle(handleId, handle));
    }

    public void closeScardHandle(int scardHandleId, Handle.Disposition.Type disposition) throws PcscException {
        // The entry is removed before the handle is closed, so it is gone even when close throws.
        final ScardHandle scardHandle = mScardHandles.remove(scardHandleId);
        if (null == scardHandle) {
            throw new InvalidHandleException("ScardHandle not found, id: " + scardHandleId);
        }

        scardHandle.getHandle().close(disposition);
    }

    public void tryCloseScardHandle(int scardHandleId, Handle.Disposition.Type disposition) {
        try {
            closeScardHandle(scardHandleId, disposition);
        } catch (PcscException e) {
            // Failures are only printed, so a caller such as close can keep working through the
            // remaining handles.
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        // Iterates over a copy because each close removes its entry from the map being walked.
        for (ScardHandle scardHandle : new ArrayList<>(mScardHandles.values())) {
            tryCloseScardHandle(scardHandle.getId(), Handle.Disposition.Type.LEAVE_CARD);
        }
    }
}
