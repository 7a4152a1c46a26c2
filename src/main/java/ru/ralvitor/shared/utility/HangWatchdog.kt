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
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Runs on its own thread, so the timeout can fire even if the scope's usual dispatcher is
     * stuck. recoverAction runs only if close() is not called first. The thread ends with the job.
     */
    private val job = scope
        .launch(dispatcher) {
            // The timeout is in milliseconds.
            delay(timeout)
            logd { "Hang detected after timeout: $timeout, applying recover action" }
            recoverAction()
        }
        .apply { invokeOnCompletion { dispatcher.close() } }

    override fun close() {
        job.cancel()
    }
}
