/*
 * Keeps the listeners of a reader manager and calls each of them when a subclass reports a reader
 * added or removed. The added call also passes this manager, so a listener can tell which manager
 * owns the reader.
 */
package ru.ralvitor.rtcore.reader;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners of the readers that the subclass adds and removes.
 */
public abstract class AbstractPcscReaderManager implements PcscReaderManager {
    /**
     * A copy-on-write set ignores a listener added twice. Each notification loop walks a snapshot,
     * so adding a listener during a notification cannot break the loop.
     */
    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    protected void notifyReaderAdded(PcscReader reader) {
        for (Listener listener : mListeners) {
            listener.onReaderAdded(reader, this);
        }
    }

    protected void notifyReaderRemoved(PcscReader reader) {
        for (Listener listener : mListeners) {
            listener.onReaderRemoved(reader);
        }
    }
}
