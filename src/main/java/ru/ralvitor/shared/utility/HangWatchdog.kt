package ru.ralvitor.shared.utility

import java.io.Closeable
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

public class HangWatchdog(
    scope: CoroutineScope,
    timeout: Long,
    recoverAction: suspend () -> Unit
) : Closeable {
    /**
     * Runs on its own thread, so the timeout can fire even if the scope's usual dispatcher is
     * stuck. recoverAction runs only if close() is not called first.
     */
    private val job = scope
        .launch(Executors.newSingleThreadExecutor().asCoroutineDispatcher()) {
            // The timeout is in milliseconds.
            delay(timeout)
            logd { "Hang detected after timeout: $timeout, applying recover action" }
            recoverAction()
        }

    override fun close() {
        job.cancel()
    }
}
