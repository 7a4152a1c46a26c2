/*
 * Blocks a caller until a watched reader changes state, the wait times out, or a cancel for its
 * context arrives. subscribe attaches one shared observer to each Observable, and unsubscribeAll
 * detaches it from all of them. waitForEvent holds the observer's monitor, exposes the caller's
 * map through mStates and waits. update is synchronized on that same observer and runs while the
 * wait has released the monitor; it writes new states into the map and wakes the waiter. Outside a
 * wait, mStates is null and reader events are dropped.
 */
package ru.ralvitor.rtcore.reader.state;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import ru.ralvitor.rtcore.exception.pcsc.ActionCancelledException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.TimeoutException;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;

public class ReaderStateMonitor implements Subscriber {
    private final AllPcscReaderManager mAllPcscReaderManager;
    private final long mContextId;

    /**
     * Remembered so that unsubscribeAll can detach the observer from every Observable it was added
     * to.
     */
    private final Set<Observable> mMonitoredObjects = new HashSet<>();

    @Nullable
    private Map<String, ReaderState> mStates;
    private boolean mChanged = false;
    /**
     * Never cleared in this class, so once a cancel arrives every later waitForEvent throws at
     * once.
     */
    private boolean mCancelled = false;

    public ReaderStateMonitor(
            AllPcscReaderManager allPcscReaderManager, long contextId) {
        mAllPcscReaderManager = Objects.requireNonNull(allPcscReaderManager);
        mContextId = contextId;
    }

    @Override
    public void subscribe(Observable observable) {
        observable.addObserver(mObserver);

        mMonitoredObjects.add(observable);
    }

    @Override
    public void unsubscribeAll() {
        for (Observable observable : mMonitoredObjects) {
            observable.deleteObserver(mObserver);
        }

        mMonitoredObjects.clear();
    }

    public void waitForEvent(
            Map<String, ReaderState> states,
            int timeout) throws PcscException {
        synchronized (mObserver) {
            if (mCancelled) {
                throw new ActionCancelledException("Action was cancelled by SCardCancel");
            }

            // Each wait reports only the changes that arrive while it waits.
            mChanged = false;
            try {
                mStates = states;

                // -1 waits without limit, and 0 does not wait at all. Any other negative value is
                // treated as unsigned, so -2 becomes 4294967294 ms.
                if (timeout == -1) {
                    mObserver.wait();
                } else if (timeout != 0) {
                    // Negative timeouts are treated as unsigned 32-bit values
                    long positiveTimeout = (timeout >= 0) ? timeout : ((1L << 32) + timeout);
                    mObserver.wait(positiveTimeout);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                // Interruption is reported as a timeout after the thread's interrupt flag is
                // restored.
                throw new TimeoutException(e);
            } finally {
                // Cleared in finally so events that arrive after this wait are no longer written
                // into the caller's map.
                mStates = null;
            }

            if (mCancelled) {
                throw new ActionCancelledException("Action was cancelled by SCardCancel");
            }

            // A wait that ends without an update setting mChanged ends here, including every call
            // with timeout 0.
            if (!mChanged) {
                throw new TimeoutException("Timeout: " + timeout);
            }
        }
    }

    private final Observer mObserver = new Observer() {
        @Override
        public synchronized void update(Observable o, Object value) {
            if (o instanceof CancelNotifier) {
                // Only a cancel carrying this monitor's own context id counts; cancels for other
                // contexts are ignored.
                if (Objects.equals(value, mContextId)) {
                    mCancelled = true;
                    notify();
                }
            } else {
                if (mStates == null) {
                    return;
                }

                // Each non-CancelNotifier Observable must pass a ReaderStateEvent, or this cast
                // throws.
                ReaderStateEvent event = (ReaderStateEvent) value;
                ReaderState currentState = null;

                try {
                    // A failed name lookup is printed and then treated like an unknown reader.
                    currentState = mStates.get(mAllPcscReaderManager.getReaderName(event.reader));
                } catch (PcscException e) {
                    e.printStackTrace();
                }

                if (null == currentState) {
                    // Readers that are not in the map, or no longer known once removed, fall back
                    // to the PnP notification entry.
                    currentState = mStates.get(PnpNotifier.READER_NAME);
                }

                if (null == currentState) {
                    return;
                }

                if (currentState.state != event.state) {
                    // The caller's entry is changed in place, so the caller reads the new state
                    // from its own map; the event state is stored with 2 ORed in, so 0x120 becomes
                    // 0x122.
                    currentState.state = event.state | 2;
                    mChanged = true;
                    notify();
                }
            }
        }
    };

}
