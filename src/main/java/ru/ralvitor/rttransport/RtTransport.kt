package ru.ralvitor.rttransport

import android.content.Context

/**
 * The PC/SC readers that the library finds, as its users see them.
 */
interface RtTransport {
    /**
     * Hears readers come and go, on the main thread.
     */
    interface PcscReaderObserver {
        fun onReaderAdded(reader: PcscReader)
        fun onReaderRemoved(reader: PcscReader)
    }

    /**
     * A PC/SC reader, known by its name.
     */
    data class PcscReader(val name: String)

    fun close(context: Context)
}
