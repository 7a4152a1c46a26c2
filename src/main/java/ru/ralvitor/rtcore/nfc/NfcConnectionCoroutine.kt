/*
 * Watches an NFC tag between transmits. Two tickers on the IO dispatcher poll the physical reader,
 * every 1 s and every 55 s, and mark the reader disconnected when the tag is reported out of
 * range. The object registers itself as the reader's listener when built. It stops the tickers
 * before each transmit and on disconnect, and restarts them after a transmit finishes, so after a
 * disconnect they stay stopped until the next finished transmit. The synchronized callbacks guard
 * tickersJob, the one field they all cancel or replace.
 */
package ru.ralvitor.rtcore.nfc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.tickerFlow

class NfcConnectionCoroutine(
    private val physicalReader: NfcPcscReader.NfcPhysicalReader,
    private val reader: NfcPcscReader,
    private val mainScope: CoroutineScope,
) : NfcPcscReader.Listener {
    // Check once in 1 sec if card is unavailable
    private val discoveryTicker = tickerFlow(1000)

    // Check once in 55 sec to maintain connection
    private val idleConnectionTicker = tickerFlow(55 * 1000L)
    /**
     * Tickers start as soon as the object is built; cancelling this job also cancels both
     * collectors, since they are children of it.
     */
    private var tickersJob: Job = mainScope.launch { startTickers() }

    init {
        reader.addListener(this)
    }

    /**
     * withContext returns only once both inner collectors end, so the job stays active while they
     * run.
     */
    private suspend fun startTickers() {
        withContext(Dispatchers.IO) {
            launch {
                discoveryTicker.collect {
                    Logger.d(NfcConnectionCoroutine::class.qualifiedName) { "Discover NFC card" }
                    // The discovery check passes false and the idle check below passes true;
                    // otherwise both react the same way.
                    if (physicalReader.isNfcTagOutOfRange(false)) {
                        reader.setDisconnected()
                    }
                }
            }
            launch {
                idleConnectionTicker.collect {
                    Logger.d(NfcConnectionCoroutine::class.qualifiedName) { "Maintaining idle NFC connection" }
                    if (physicalReader.isNfcTagOutOfRange(true)) {
                        reader.setDisconnected()
                    }
                }
            }
        }
    }

    @Synchronized
    override fun beforeTransmit(reader: NfcPcscReader) {
        tickersJob.cancel()
    }

    @Synchronized
    override fun onTransmitFinished(reader: NfcPcscReader) {
        // Cancel first so at most one pair of tickers runs, even without a preceding
        // beforeTransmit or when transmits finish on several threads at once.
        tickersJob.cancel()
        tickersJob = mainScope.launch { startTickers() }
    }

    @Synchronized
    override fun onReaderDisconnected(reader: NfcPcscReader) {
        // Only cancels, so no polling runs until onTransmitFinished restarts it.
        tickersJob.cancel()
    }
}
