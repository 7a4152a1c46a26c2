/*
 * Base for readers that hold at most one Card at a time, built on an injected PhysicalReader. A
 * subclass calls injectPhysicalReader and then insertCard, which builds the Card with a Notifier
 * that fans reset and state events out to every registered StateListener. closeResources detaches
 * the card under the object's lock and closes it afterwards. State, status and card queries take
 * the same lock and read the nullable card field, so "no card" is just that field being null.
 */
package ru.ralvitor.rtcore.reader;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.card.Card;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;

@AnyThread
public abstract class AbstractPcscReader<R extends PhysicalReader> implements PcscReader {

    /**
     * A copy-on-write set lets the Notifier iterate without locking while listeners are added or
     * removed concurrently; a running notification keeps the snapshot it started with.
     */
    private final CopyOnWriteArraySet<StateListener> mListeners = new CopyOnWriteArraySet<>();
    protected R mPhysicalReader;
    /**
     * Null means no card is present; read and written under this object's monitor in the
     * synchronized accessors and closeResources.
     */
    @Nullable private Card mCard;

    public interface Notifier {
        void notifyReset(Handle sourceHandle);

        void notifyStateChanged(ReaderStateEvent event);
    }

    protected void injectPhysicalReader(R physicalReader) {
        mPhysicalReader = Objects.requireNonNull(physicalReader);
    }

    /**
     * Insert card into the reader. {@link #injectPhysicalReader(PhysicalReader)} must be called
     * before.
     */
    protected void insertCard() throws PcscException {
        // The anonymous Notifier reads mListeners at event time, so listeners registered after the
        // card is built still receive its events.
        mCard = new Card.Builder(
                this,
                mPhysicalReader,
                new Notifier() {
                    @Override
                    public void notifyReset(Handle sourceHandle) {
                        for (StateListener listener : mListeners) {
                            listener.onReaderReset(AbstractPcscReader.this, sourceHandle);
                        }
                    }

                    @Override
                    public void notifyStateChanged(ReaderStateEvent event) {
                        for (StateListener listener : mListeners) {
                            listener.onReaderStateChanged(Objects.requireNonNull(event));
                        }
                    }
                })
                .build();
    }

    @Override
    @CallSuper
    public void closeResources() throws PcscException {
        // The card is taken out under the lock but closed outside it, so Card.close never runs
        // while the reader's monitor is held; of two concurrent calls, only the one that found it
        // non-null closes it.
        Card card = null;
        synchronized (this) {
            if (mCard != null) {
                card = mCard;
                mCard = null;
            }
        }

        if (card != null) {
            card.close();
        }
    }

    @Override
    public synchronized int getState() {
        // Without a card the fixed value 9 is returned instead of delegating to a card.
        return mCard != null ? mCard.getState() : 9;
    }

    @Override
    public synchronized int getStatus() {
        return hasCard() ? 5 : 2;
    }

    @Override
    public synchronized Card getCard() throws PcscException {
        // Callers get an exception rather than null; hasCard lets them check first.
        if (mCard == null) {
            throw new RemovedCardException("No card in reader");
        }

        return mCard;
    }

    @Override
    public synchronized boolean hasCard() {
        return mCard != null;
    }

    @Override
    public void addStateListener(StateListener listener) {
        // Null listeners are rejected; adding the same listener twice keeps one entry.
        mListeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public void removeStateListener(StateListener listener) {
        mListeners.remove(listener);
    }
}
