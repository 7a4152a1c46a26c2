/*
 * Wraps CounterStore so acquire, release and get each run while holding this instance's monitor,
 * so calls from different threads run one at a time.
 */
package ru.ralvitor.shared.utility.store

import androidx.core.util.Consumer
import androidx.core.util.Supplier

/** Thread-safe [CounterStore], provides synchronized access to all methods. */
class SynchronizedCounterStore<T>(
    supplier: Supplier<T>,
    releaseConsumer: Consumer<T>,
) : CounterStore<T>(supplier, releaseConsumer) {
    /**
     * The lock is this store object, so acquire cannot interleave with a concurrent release or get
     * on the same instance.
     */
    @Synchronized
    override fun acquire() = super.acquire()

    @Synchronized
    override fun release() = super.release()

    @Synchronized
    override fun get() = super.get()
}
