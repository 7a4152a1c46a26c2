package ru.ralvitor.rtcore.utils

import android.content.Context
import ru.ralvitor.shared.utility.LazyString
import ru.ralvitor.shared.utility.Logger

/**
 * Interface for objects that should be closed with a given android context.
 */
interface ContextCloseable {
    /**
     * Releases any underlying system resources.
     */
    fun close(context: Context)

    /**
     * Never rethrows: any Throwable from close, Errors included, is only logged and printed, so
     * callers cannot detect the failure.
     */
    fun safeClose(context: Context) {
        try {
            close(context)
        } catch (exception: Throwable) {
            Logger.e(
                ContextCloseable::class.qualifiedName,
                LazyString { "Close is failed. " + exception.message }
            )
            exception.printStackTrace()
        }
    }
}
