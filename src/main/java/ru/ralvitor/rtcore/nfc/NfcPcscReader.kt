/*
 * Wraps an Android IsoDep tag as a PC/SC-style reader. Construction injects a physical reader,
 * marks a card as inserted and creates an NfcConnectionCoroutine for it. Each transmitter from
 * openTransmitter connects when created, sends APDUs through innerTransmit and closes the tag
 * connection. Every transmitter operation passes through runDisconnecting, which reports lost or
 * timed-out tags to listeners through setDisconnected and rethrows the error as NfcException.
 * Listeners are also called before and after every exchange, including keep-alive exchanges.
 */
package ru.ralvitor.rtcore.nfc

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import androidx.annotation.AnyThread
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import ru.ralvitor.rtcore.exception.pcsc.NfcException
import java.util.concurrent.TimeoutException
import ru.ralvitor.rtcore.reader.AbstractPcscReader
import ru.ralvitor.rtcore.reader.PhysicalReader
import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.shared.utility.HangWatchdog
import ru.ralvitor.shared.utility.LazyString
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.OwnedLock

public class NfcPcscReader
internal constructor(lockState: OwnedLock.LockState, public val protocol: IsoDep, mainScope: CoroutineScope) :
    AbstractPcscReader<NfcPcscReader.NfcPhysicalReader>() {

    public interface Listener {
        public fun onReaderDisconnected(reader: NfcPcscReader)
        public fun beforeTransmit(reader: NfcPcscReader) {}
        public fun onTransmitFinished(reader: NfcPcscReader) {}
    }

    // A copy-on-write list lets notify and setDisconnected iterate while other threads add
    // listeners, and addIfAbsent keeps one entry per listener.
    private val listeners = CopyOnWriteArrayList<Listener>()

    init {
        injectPhysicalReader(NfcPhysicalReader(lockState, protocol, mainScope))
        insertCard()

        NfcConnectionCoroutine(mPhysicalReader, this, mainScope)
    }

    public fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    public override fun getReaderNamePrefix(): String = "Aktiv Ralvitor ECP NFC"

    /**
     * @hide
     */
    public fun setDisconnected() {
        Logger.i(NfcPcscReader::class.qualifiedName, LazyString { "Nfc card disconnect detected" })
        for (listener in listeners) {
            listener.onReaderDisconnected(this)
        }
    }

    private fun notify(block: Listener.() -> Unit) {
        for (listener in listeners) {
            listener.block()
        }
    }

    // Each owner passes its timeoutMillis to OwnedLock: TRANSMIT gets TRANSMIT_TIMEOUT (1,200,000
    // ms), and CLOSE, CONNECT and IS_NFC_TAG_OUT_OF_RANGE get HANG_TIMEOUT (500 ms).
    private enum class Owners(override val timeoutMillis: Long) : OwnedLock.Owner {
        CLOSE(HANG_TIMEOUT),
        CONNECT(HANG_TIMEOUT),
        TRANSMIT(TRANSMIT_TIMEOUT.toLong()),
        IS_NFC_TAG_OUT_OF_RANGE(HANG_TIMEOUT)
    }

    public inner class NfcPhysicalReader internal constructor(
        private val lockState: OwnedLock.LockState,
        internal val protocol: IsoDep,
        private val scope: CoroutineScope
    ) : PhysicalReader {
        public inner class NfcTransmitter : PhysicalReader.Transmitter {
            init {
                // Connecting with maintainConnection set to true sends the GET DATA keep-alive
                // before any caller APDU. A failure here makes the constructor throw NfcException.
                this.runDisconnecting { connect(true) }
            }

            @AnyThread
            override fun transmit(apdu: Apdu): ByteBuffer {
                return this.runDisconnecting {
                    val apduByteBuffer = apdu.asByteBuffer()
                    innerTransmit(apduByteBuffer)
                }
            }

            override fun close() {
                runDisconnecting {
                    OwnedLock(Owners.CLOSE, lockState).use {
                        protocol.close()
                    }
                }
            }

            // Runs the block; marks the reader disconnected if the tag was lost or timed out
            // and wraps any exception into NfcException.
            private fun <R> runDisconnecting(block: () -> R): R {
                return try {
                    block()
                } catch (e: Exception) {
                    // Only TagLostException and TimeoutException mark the reader disconnected. Any
                    // other exception is wrapped without notifying listeners.
                    if (e is TagLostException || e is TimeoutException) {
                        setDisconnected()
                    }

                    throw NfcException(e)
                }
            }
        }

        public override fun openTransmitter(): NfcTransmitter {
            return NfcTransmitter()
        }

        /**
         * Returns true when any step throws (runCatching.isFailure). Returns false when the tag is
         * already connected or a fresh connect succeeds, with the keep-alive also succeeding if
         * requested. A fresh connect runs inside protocol.use, so the probe closes that connection
         * again afterwards. It also runs under a watchdog whose callback calls setDisconnected.
         */
        public fun isNfcTagOutOfRange(maintainConnection: Boolean): Boolean {
            return kotlin.runCatching {
                OwnedLock(Owners.IS_NFC_TAG_OUT_OF_RANGE, lockState).use {
                    if (!protocol.isConnected) {
                        runNfcApiWatchdog(scope).use {
                            protocol.use {
                                connect(maintainConnection)
                            }
                        }
                    } else if (maintainConnection) {
                        this.maintainConnection()
                    }
                }
            }.isFailure
        }

        internal fun connect(maintainConnection: Boolean) {
            OwnedLock(Owners.CONNECT, lockState).use {
                // Increase the timeout to ~20 minutes.
                protocol.timeout = TRANSMIT_TIMEOUT

                // The timeout is set before connect, so keep-alive and later transceive calls use
                // the long value.
                protocol.connect()
                if (maintainConnection) {
                    maintainConnection()
                }
            }
        }

        internal fun innerTransmit(apdu: ByteBuffer): ByteBuffer {
            notify { beforeTransmit(this@NfcPcscReader) }
            try {
                // A read-only buffer has no accessible array, so its bytes are copied into a heap
                // buffer of size limit(); for example, a 5-byte read-only APDU is copied into a
                // new 5-byte array. A writable buffer is used as it is, and its whole backing
                // array is sent.
                val byteBuffer = if (apdu.isReadOnly) {
                    ByteBuffer.allocate(apdu.limit()).put(apdu)
                } else {
                    apdu
                }

                return ByteBuffer.wrap(OwnedLock(Owners.TRANSMIT, lockState).use {
                    protocol.transceive(byteBuffer.array())
                })
            } finally {
                // The finally block means onTransmitFinished follows beforeTransmit even when
                // transceive or the lock throws.
                notify { onTransmitFinished(this@NfcPcscReader) }
            }
        }

        private fun maintainConnection() {
            // The response is discarded. Only a successful exchange matters, and its exceptions
            // propagate to the caller.
            val historicalBytesApduCommand = Apdu.t1(
                0, Apdu.Ins.GET_DATA.int, 0x5F, 0x52
            ).asByteBuffer()
            this.innerTransmit(historicalBytesApduCommand)
        }
    }

    // If the NFC call hangs, the callback logs the hang and reports disconnection to the
    // listeners.
    private fun runNfcApiWatchdog(scope: CoroutineScope): HangWatchdog {
        return HangWatchdog(scope, HANG_TIMEOUT) {
            Logger.i(NfcPcscReader::class.qualifiedName, LazyString { "Disconnecting hung NFC reader " + this@NfcPcscReader })

            setDisconnected()
        }
    }
}

/**
 * Milliseconds: used both as the IsoDep timeout and as the TRANSMIT lock owner timeout.
 */
private const val TRANSMIT_TIMEOUT = 1200000
private const val HANG_TIMEOUT = 500L
