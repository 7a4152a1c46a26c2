/*
 * Helpers for bit flags, failed Result logging and main-thread posting.
 */
package ru.ralvitor.shared.utility

import android.os.Handler
import android.os.Looper
import kotlin.Result

/**
 * Infix and binds tighter than !=, so this is true when any bit of flag is set, e.g. 5L.has(4L).
 */
fun Long.has(flag: Long) = this and flag != 0L

fun <T> Result<T>.printFailure() {
    if (isFailure) {
        exceptionOrNull()!!.printStackTrace()
    }
}

fun postToMainThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
}
