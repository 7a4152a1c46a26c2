/*
 * Holds one lazily created value without counting: acquire builds it through the supplier only
 * when none is held and otherwise returns the same instance, and a single release hands it to the
 * release consumer and clears it, however many acquires came before.
 */
package ru.ralvitor.shared.utility.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import java.util.Objects;

public class SingleStore<T> implements Store<T> {
    @NonNull private final Supplier<T> mSupplier;
    @NonNull private final Consumer<T> mReleaseConsumer;

    @Nullable private T mValue;

    public SingleStore(@NonNull Supplier<T> onAcquire, @NonNull Consumer<T> onRelease) {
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
            return mValue;
        }

        T value = mSupplier.get();
        if (null == value) {
            throw new RuntimeException("Supplier returned null object");
        }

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
        if (null == mValue) {
            return;
        }

        // Clearing after the consumer lets the next acquire build a fresh value from the supplier.
        mReleaseConsumer.accept(mValue);
        mValue = null;
    }
}
