/*
 * Contract for a value that is acquired, read, then released.
 */
package ru.ralvitor.shared.utility.store;

public interface Store<T> {
    boolean hasValue();

    T acquire();

    T get();

    void release();
}
