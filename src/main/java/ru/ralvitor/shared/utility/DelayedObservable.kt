/*
 * Holds a value that is either set at once or updated after a delay; each updateDelayed call
 * restarts the timer, so only the last pending value reaches value and the observer when the timer
 * expires.
 */
package ru.ralvitor.shared.utility

import android.os.CountDownTimer
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import java.util.concurrent.atomic.AtomicReference

@AnyThread
public class DelayedObservable<T>(
    public val updateDelayMillis: Long,
    initialValue: T? = null
) : AutoCloseable {
    private val delayedValue = AtomicReference<T>(initialValue)
    private val value = AtomicReference<T>(initialValue)
    private var observer: DelayedObserver<T>? = null
    public fun interface DelayedObserver<T> {
        public fun onValueUpdated(value: T)
    }

    /**
     * The tick interval equals the delay, so only onFinish acts; with 300 ms, updates at 0 and 200
     * ms publish just the second one, at 500 ms.
     */
    private val valueUpdateTimer = object : CountDownTimer(updateDelayMillis, updateDelayMillis) {
        override fun onTick(millisUntilFinished: Long) {}

        @MainThread
        override fun onFinish() {
            val newValue = delayedValue.get()
            value.set(newValue)
            observer?.onValueUpdated(newValue)
        }
    }

    public fun setObserver(observer: DelayedObserver<T>) {
        this.observer = observer
    }

    public fun updateDelayed(newValue: T) {
        valueUpdateTimer.cancel()
        delayedValue.set(newValue)
        valueUpdateTimer.start()
    }

    /**
     * Cancelling first drops any pending delayed value, so it cannot overwrite this one later;
     * notifyOnEqual false skips the callback when the value is unchanged by equals.
     */
    public fun set(newValue: T, notifyImmediately: Boolean = true, notifyOnEqual: Boolean = true) {
        valueUpdateTimer.cancel()
        val prevValue = value.get()
        delayedValue.set(newValue)
        value.set(newValue)
        (if (notifyOnEqual || prevValue != newValue) observer else null)
            ?.takeIf { notifyImmediately }
            ?.onValueUpdated(newValue)
    }

    public fun get(): T? = value.get()

    override fun close() {
        valueUpdateTimer.cancel()
        observer = null
        value.set(null)
        delayedValue.set(null)
    }
}
