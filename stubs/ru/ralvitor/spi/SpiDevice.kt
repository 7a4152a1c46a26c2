/*
 * Stand-in for an SPI token device of the platform's vendor API: not rebuilt, it plays a token on
 * the GlobalPlatform T=1' link so that the library's SPI code can run.
 */
package ru.ralvitor.spi

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer

import ru.ralvitor.rtcore.spi.tpdut1ex.SBlockTypeEx
import ru.ralvitor.rtcore.spi.tpdut1ex.TpduT1Ex
import ru.ralvitor.rtcore.spi.tpdut1ex.TpduT1ExImpl
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ParametersT1
import ru.ralvitor.stubs.TokenCard

/** The card's information field size, both for what it takes in and what it sends out at once. */
private const val IFSC = 32

/**
 * The card's CIP: version 1, a 3-byte issuer ID, SPI (layer 1) with MCF 1000 kHz, MPOT 10 and
 * SEGT 200 us, a data link layer with BWT 300 ms and [IFSC], and no historical bytes.
 */
private val CIP = byteArrayOf(
    1, 3, 0x0A, 0x0B, 0x0C, 1,
    12, 0, 1, 0x03, 0xE8.toByte(), 1, 10, 0, 0xC8.toByte(), 0, 0, 0x03, 0xE8.toByte(),
    4, 0x01, 0x2C, 0, IFSC.toByte(),
    0
)

open class SpiDevice(val name: String) {
    var bitJustification: Int = 0
    var mode: Int = 0
    var bitsPerWord: Int = 8
    var delay: Int = 0
    var frequency: Int = 0
    var isClosed = false
        private set

    /** The reply being clocked out, the last block sent, the answer's blocks still to go and the command. */
    private var reply = ByteBuffer.allocate(0)
    private var lastSent: TpduT1Ex? = null
    private val pending = ArrayDeque<TpduT1Ex>()
    private val command = ByteArrayOutputStream()
    private var cardSequence = false
    private var hostSequence = false
    private var ifsd = IFSC

    /** Takes one host frame and queues the card's reply to it. */
    @Throws(IOException::class)
    open fun write(buffer: ByteArray, length: Int) {
        if (isClosed) throw IOException("$name is closed")
        val block = try {
            TpduT1Ex.parse(ByteBuffer.wrap(buffer.copyOf(length)))
        } catch (e: RuntimeException) {
            // A frame that does not parse (bad CRC or length) is asked for again.
            return send(TpduT1Ex.buildRBlock(ITpduT1.RBlockType.OTHER_ERROR, hostSequence))
        }
        when (block.type!!) {
            ITpduT1.Type.S_BLOCK -> send(TpduT1Ex.buildSBlock(block.sBlockType, sBlockAnswer(block), true))
            ITpduT1.Type.I_BLOCK -> {
                command.write(block.info)
                hostSequence = !block.sequenceNumberBit
                if (block.hasMoreDataBit()) {
                    return send(TpduT1Ex.buildRBlock(ITpduT1.RBlockType.ACKNOWLEDGEMENT, hostSequence))
                }
                val answer = TokenCard.answer(command.toByteArray()).also { command.reset() }
                val sequence = ParametersT1.SequenceSupplier { cardSequence.also { cardSequence = !it } }
                pending.addAll(TpduT1ExImpl.buildIBlocks(answer, ParametersT1(sequence, minOf(ifsd, IFSC))))
                send(pending.removeFirst())
            }
            // An R-block asking for the next chained block gets it; any other gets the last block again.
            ITpduT1.Type.R_BLOCK -> send(
                if (pending.firstOrNull()?.sequenceNumberBit == block.sequenceNumberBit) pending.removeFirst()
                else lastSent!!
            )
        }
    }

    /** Answers 0x00 while nothing is queued, then the reply byte by byte. */
    @Throws(IOException::class)
    open fun read(buffer: ByteArray, length: Int) {
        for (i in 0 until length) buffer[i] = if (reply.hasRemaining()) reply.get() else 0
    }

    @Throws(IOException::class)
    open fun transfer(tx: ByteArray, rx: ByteArray, length: Int) = read(rx, length)

    @Throws(IOException::class)
    open fun close() {
        isClosed = true
    }

    private fun sBlockAnswer(block: TpduT1Ex): ByteArray = when (block.sBlockType) {
        ITpduT1.SBlockType.RESYNCH -> byteArrayOf().also {
            cardSequence = false
            hostSequence = false
            pending.clear()
            command.reset()
        }
        ITpduT1.SBlockType.IFS -> block.info.also { ifsd = BigInteger(1, it).toInt() }
        SBlockTypeEx.CIP -> CIP
        else -> throw IOException("Unsupported S-block ${block.sBlockType}")
    }

    private fun send(block: TpduT1Ex) {
        lastSent = block
        reply = block.rawTpdu
    }
}
