/*
 * Runs a suspend block once a runtime permission is granted. It launches a coroutine that rechecks
 * the permission every checkTimeoutMs, with the first check after one full interval, and cancels
 * itself after the block returns.
 */
package ru.ralvitor.shared.utility

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val PERMISSION_CHECK_TIMEOUT_MS = 2000L

fun CoroutineScope.runWithPermission(
    context: Context,
    permission: String,
    checkTimeoutMs: Long = PERMISSION_CHECK_TIMEOUT_MS,
    block: suspend () -> Unit
) = launch {
    // The application context is held instead of the caller's, so the long-running poll keeps no
    // reference to that context.
    val appContext = context.applicationContext
    tickerFlow(checkTimeoutMs).collect {
        // Poll until the permission is granted, then run block once and stop polling
        if (appContext.hasPermission(permission)) {
            block()
            cancel()
        }
    }
}

fun Context.hasPermission(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
