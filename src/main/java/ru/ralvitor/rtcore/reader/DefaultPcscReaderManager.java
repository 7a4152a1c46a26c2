/*
 * Keeps a synchronized set of readers for a concrete manager and reports changes through
 * notifyReaderAdded and notifyReaderRemoved. The public-to-subclass add and remove methods pair a
 * locked set update with notifications. The notifications are sent only after the lock is released
 * and only for readers that actually changed. The final helpers update the set alone and leave
 * notifying to the caller.
 */
package ru.ralvitor.rtcore.reader;

import androidx.annotation.CheckResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public abstract class DefaultPcscReaderManager<TReader extends PcscReader>
        extends AbstractPcscReaderManager {

    /**
     * A synchronized set alone does not make check-then-add or iterate-and-remove atomic, so the
     * helpers also lock on it explicitly.
     */
    private final Set<TReader> mReaders = Collections.synchronizedSet(new HashSet<>());

    protected void addReader(TReader reader) {
        if (addReaderHelper(reader)) {
            notifyReaderAdded(reader);
        }
    }

    /**
     * Each removed reader is announced once, after the set lock is released.
     */
    protected void removeReaders(Predicate<TReader> filter) {
        List<TReader> readers = removeReadersHelper(filter);
        for (TReader reader : readers) {
            notifyReaderRemoved(reader);
        }
    }

    @CheckResult
    protected final boolean addReaderHelper(TReader reader) {
        synchronized (mReaders) {
            if (mReaders.contains(reader)) {
                return false;
            }
            mReaders.add(Objects.requireNonNull(reader));
        }
        return true;
    }

    @CheckResult
    protected final List<TReader> removeReadersHelper(Predicate<TReader> filter) {
        List<TReader> readers = new ArrayList<>();
        synchronized (mReaders) {
            // Removing through the iterator avoids a ConcurrentModificationException while
            // filtering in place.
            for (Iterator<TReader> iter = mReaders.iterator(); iter.hasNext(); ) {
                TReader reader = iter.next();
                if (filter.test(reader)) {
                    iter.remove();
                    readers.add(reader);
                }
            }
        }
        return readers;
    }
}
