/*
 * Central registry that merges readers reported by several PcscReaderManagers and exposes them
 * under generated names. The onReaderAdded and onReaderRemoved callbacks keep a name-to-ReaderData
 * map, post name events to main-thread Listeners and fire the PnP notifier. open resolves a name
 * and delegates to the manager that reported the reader. getStatusChange builds a snapshot of the
 * requested readers, subscribing a ReaderStateMonitor to each source first. It then waits only if
 * nothing differs, and cancel reaches that monitor through the shared cancel notifier by context
 * id.
 */
package ru.ralvitor.rtcore.reader;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.UnknownReaderException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.state.CancelNotifier;
import ru.ralvitor.rtcore.reader.state.PcscReaderNotifier;
import ru.ralvitor.rtcore.reader.state.PnpNotifier;
import ru.ralvitor.rtcore.reader.state.ReaderState;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;
import ru.ralvitor.rtcore.reader.state.ReaderStateMonitor;
import ru.ralvitor.shared.utility.Logger;
import ru.ralvitor.shared.utility.UtilsKt;

@AnyThread
public class AllPcscReaderManagerImpl implements AllPcscReaderManager {
    /**
     * ArraySet is not thread-safe; it is touched only inside synchronized methods.
     */
    private final Set<Listener> mListeners = new ArraySet<>();
    /**
     * Keys are the generated "prefix index" names, so the same physical reader can get a different
     * name after being removed and re-added.
     */
    private final Map<String, ReaderData> mReaderDatas = new HashMap<>();
    private final CancelNotifier mCancelNotifier = new CancelNotifier();
    private final PnpNotifier mPnpNotifier = new PnpNotifier();

    /**
     * True only when every value has bit 1 set; an empty map also yields true, which makes
     * getStatusChange return without waiting.
     */
    private static boolean allReadersIgnored(Map<String, Integer> currentStates) {
        for (int readerState : currentStates.values()) {
            if (0 == (readerState & 1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void onReaderAdded(
            PcscReader reader, PcscReaderManager pcscReaderManager) {
        Logger.d(getClass().getName(), () -> "onReaderAdded: " + reader);
        // A duplicate add is a programming error and fails loudly; the checked PcscException below
        // is wrapped because this callback cannot declare it.
        if (findReaderData(reader).isPresent()) {
            throw new RuntimeException("PcscReader is already present: " + reader);
        }
        final ReaderData readerData;
        try {
            // The name comes from the reader itself, so a reader without a card is named too.
            readerData = new ReaderData(reader, pcscReaderManager, getAvailableIndex());
        } catch (PcscException e) {
            throw new RuntimeException(e);
        }
        mReaderDatas.put(readerData.readerName, readerData);
        // Callbacks are posted, not called, so they run later on the main thread outside this
        // lock; by then the reader may already be gone again.
        for (Listener listener : mListeners) {
            UtilsKt.postToMainThread(() -> listener.onReaderAdded(readerData.readerName));
        }
        // Wakes any getStatusChange waiter subscribed under PnpNotifier.READER_NAME.
        mPnpNotifier.notifyObservers(new ReaderStateEvent(reader, reader.getState()));
    }

    @Override
    public synchronized void onReaderRemoved(PcscReader reader) {
        Logger.d(getClass().getName(), () -> "onReaderRemoved: " + reader);
        // An unknown reader is ignored; a failing close is only logged and the entry is still
        // removed and announced.
        findReaderData(reader)
                .ifPresent(
                        readerData -> {
                            final String readerName = readerData.readerName;
                            try {
                                readerData.close();
                            } catch (PcscException e) {
                                Logger.i(
                                        getClass().getName(), e, () -> "Cannot close ReaderData");
                            }
                            mReaderDatas.remove(readerName);
                            for (Listener listener : mListeners) {
                                UtilsKt.postToMainThread(() -> listener.onReaderRemoved(readerName));
                            }
                            mPnpNotifier.notifyObservers(new ReaderStateEvent(reader, reader.getState()));
                        });
    }

    @Override
    public synchronized List<String> getReadersNames() {
        // A copy, so callers can iterate it while readers come and go.
        return new ArrayList<>(mReaderDatas.keySet());
    }

    @Override
    public synchronized String getReaderName(PcscReader reader) throws PcscException {
        Optional<ReaderData> result = findReaderData(reader);
        if (!result.isPresent()) {
            throw new UnknownReaderException(
                    "Unknown reader: "
                            + reader.getReaderNamePrefix()
                            + " "
                            + reader);
        }
        return result.get().readerName;
    }

    @Override
    public synchronized PcscReader getReader(String readerName) throws PcscException {
        return requireReaderData(readerName).reader;
    }

    @Override
    public synchronized Handle open(
            String readerName, Handle.ShareMode shareMode, int preferredProtocols)
            throws PcscException {
        // The request goes to the manager that reported this reader, passing this registry as the
        // requester.
        ReaderData readerData = requireReaderData(readerName);
        final Handle result =
                readerData.pcscReaderManager.open(
                        this, readerData.reader, shareMode, preferredProtocols);
        Logger.v(getClass().getName(), () -> "opened " + result);
        return result;
    }

    @Override
    public void getStatusChange(
            Map<String, Integer> currentStates,
            Map<String, ReaderState> newStates,
            int timeout,
            long contextId)
            throws PcscException {
        // The monitor carries contextId so a cancel(contextId) broadcast through mCancelNotifier
        // can reach it; it is subscribed before any reader so cancellation is never missed.
        ReaderStateMonitor monitor = new ReaderStateMonitor(this, contextId);
        try {
            monitor.subscribe(mCancelNotifier);
            boolean changed = false;
            ReaderState result;
            for (Map.Entry<String, Integer> e : currentStates.entrySet()) {
                final String readerName = e.getKey();
                // Clear all flags that are inoperative in Get Status Change function.
                final int curState = e.getValue() & ~2 & ~4;
                // Entries with bit 1 set are answered with an empty ATR and state 1, never
                // compared and never subscribed.
                if (0 != (curState & 1)) {
                    result = new ReaderState(readerName, ByteBuffer.allocate(0), 1);
                } else {
                    // The PnP pseudo-reader always reports state 0, so any nonzero caller value
                    // for it counts as a change and returns at once.
                    if (readerName.equals(PnpNotifier.READER_NAME)) {
                        monitor.subscribe(mPnpNotifier);
                        result = new ReaderState(readerName, ByteBuffer.allocate(0), 0);
                    } else {
                        ReaderData readerData = requireReaderData(readerName);
                        // Subscribe before reading the state, so a change between the read and
                        // waitForEvent is still delivered. A reader without a card has no ATR.
                        monitor.subscribe(new PcscReaderNotifier(readerData.reader));
                        result =
                                new ReaderState(
                                        readerData.readerName,
                                        readerData.reader.hasCard()
                                                ? readerData.reader.getCard().getAtr().getRawAtr()
                                                : ByteBuffer.allocate(0),
                                        readerData.reader.getState());
                    }

                    // Example: caller passes 6, masked to 0; a reader reporting 0x20 differs, is
                    // stored as 0x22 and skips the wait, while one reporting 0 matches and leaves
                    // changed false.
                    if (curState != result.state) {
                        result.state |= 2;
                        changed = true;
                    }
                }
                // Every requested name gets an entry, changed or not; waitForEvent updates this
                // same map.
                newStates.put(readerName, result);
            }
            // Blocks only when no entry differs and at least one entry is not ignored.
            if (!changed && !allReadersIgnored(currentStates)) {
                monitor.waitForEvent(newStates, timeout);
            }
        } finally {
            // Runs on every exit, including an UnknownReaderException thrown halfway through the
            // loop, so no notifier keeps a stale subscription.
            monitor.unsubscribeAll();
        }
    }

    @Override
    public void cancel(long contextId) {
        // Every monitor subscribed to mCancelNotifier receives the id; each monitor was built with
        // its own context id.
        mCancelNotifier.notifyObservers(contextId);
    }

    private synchronized Optional<ReaderData> findReaderData(PcscReader reader) {
        // Linear search by equals over a copy of the values.
        for (ReaderData readerData : new ArrayList<>(mReaderDatas.values())) {
            if (readerData.reader.equals(reader)) {
                return Optional.of(readerData);
            }
        }
        return Optional.empty();
    }

    @Override
    public synchronized boolean addListener(@NonNull Listener listener) {
        // A newly added listener is replayed every known reader so it does not miss earlier
        // additions; re-adding the same listener returns false with no replay.
        if (mListeners.add(listener)) {
            for (ReaderData readerData : mReaderDatas.values()) {
                UtilsKt.postToMainThread(() -> listener.onReaderAdded(readerData.readerName));
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    private synchronized ReaderData requireReaderData(String readerName)
            throws UnknownReaderException {
        ReaderData readerData = mReaderDatas.get(readerName);
        if (readerData == null) {
            throw new UnknownReaderException("Unknown reader: " + readerName);
        }
        return readerData;
    }

    // Returns the smallest index not used by any reader, starting from 1
    private synchronized int getAvailableIndex() {
        // Example: busy indexes {1, 2, 4} give max 4, the loop passes 1 and 2 and stops at the
        // free 3; with {1, 2, 3} it stops at 4, which is max + 1.
        if (mReaderDatas.isEmpty()) {
            return 1;
        }
        List<Integer> busyReaderIndexes =
                mReaderDatas.values().stream().mapToInt(data -> data.index).boxed()
                        .collect(Collectors.toList());
        int biggestIndex = Collections.max(busyReaderIndexes);
        int index = 1;
        while (index != biggestIndex + 1 && busyReaderIndexes.contains(index)) {
            ++index;
        }
        return index;
    }

    // Represents PcscReader cached data
    @AnyThread
    private static class ReaderData implements AutoCloseable {
        final int index;
        final PcscReader reader;
        final PcscReaderManager pcscReaderManager;
        final String readerName;

        ReaderData(
                PcscReader reader, PcscReaderManager pcscReaderManager, int index)
                throws PcscException {
            this.index = index;
            this.reader = Objects.requireNonNull(reader);
            this.pcscReaderManager = Objects.requireNonNull(pcscReaderManager);
            // readerName is "<Reader name prefix> <Reader index>"
            this.readerName = reader.getReaderNamePrefix() + " " + this.index;
        }

        @Override
        public void close() throws PcscException {
            reader.closeResources();
        }
    }
}
