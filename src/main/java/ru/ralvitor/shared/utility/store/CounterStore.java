/*
 * Shares one lazily created value by reference count: acquire builds it through the supplier only
 * when none is held and adds one to the count, while release subtracts one. At zero the value goes
 * to the release consumer and is cleared, and get reads it without counting.
 */
package ru.ralvitor.shared.utility.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import java.util.Objects;

public class CounterStore<T> implements Store<T> {
    @NonNull private final Supplier<T> mSupplier;
    @NonNull private final Consumer<T> mReleaseConsumer;

    @Nullable private T mValue;
    private int mCounter;

    public CounterStore(@NonNull Supplier<T> onAcquire, @NonNull Consumer<T> onRelease) {
        mSupplier = Objects.requireNonNull(onAcquire);
        mReleaseConsumer = Objects.requireNonNull(onRelease);
    }

    @Override
    public boolean hasValue() {
        return null != mValue;
    }

    @Override
    public T acquire() {
        if (hasValue()) {
            mCounter++;
            return mValue;
        }

        T value = mSupplier.get();
        // A null result throws before the count changes, so the store stays empty.
        if (null == value) {
            throw new RuntimeException("Supplier returned null object");
        }

        mCounter++;
        mValue = value;
        return value;
    }

    @Override
    public T get() {
        if (!hasValue()) {
            throw new IllegalStateException("There is no acquired value");
        }

        return mValue;
    }

    @Override
    public void release() {
        if (!hasValue()) {
            return;
        }

        // For example, two acquires then two releases move the count 2, 1, 0, and only the second
        // release calls the consumer.
        if (0 == --mCounter) {
            mReleaseConsumer.accept(mValue);
            mValue = null;
        }
    }
}
