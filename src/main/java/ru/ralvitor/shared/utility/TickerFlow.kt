/*
 * Emits Unit after initialDelayMillis, then every delayMillis, until its collector is cancelled.
 */
package ru.ralvitor.shared.utility

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

fun tickerFlow(delayMillis: Long, initialDelayMillis: Long = delayMillis) = flow {
    delay(initialDelayMillis)
    while (true) {
        emit(Unit)
        delay(delayMillis)
    }
}
