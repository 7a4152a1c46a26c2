package ru.ralvitor.rtcore.spi

import java.io.IOException
import java.nio.ByteBuffer
import kotlin.experimental.xor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.rtcore.spi.device.SpiPhysicalTransport
import ru.ralvitor.rtcore.spi.tpdut1ex.TpduT1Ex
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1
import ru.ralvitor.shared.utility.asArray
import ru.ralvitor.spi.SpiDevice

@RunWith(RobolectricTestRunner::class)
class SpiTransmitterTest {
    /** The token, with the host frames it takes logged and chosen frames spoilt on the wire. */
    private class Link : SpiDevice("spi0") {
        val frames = mutableListOf<String>()
        var spoiltFrames = setOf<Int>()
        var spoiltReplies = setOf<Int>()

        override fun write(buffer: ByteArray, length: Int) {
            frames += TpduT1Ex.parse(ByteBuffer.wrap(buffer, 0, length)).run {
                when (type!!) {
                    ITpduT1.Type.I_BLOCK -> if (hasMoreDataBit()) "I+" else "I"
                    ITpduT1.Type.R_BLOCK -> "R $rBlockType"
                    ITpduT1.Type.S_BLOCK -> "S $sBlockType"
                }
            }
            val frame = buffer.copyOf(length).also { if (frames.size in spoiltFrames) it[1] = it[1] xor 1 }
            super.write(frame, length)
        }

        override fun transfer(tx: ByteArray, rx: ByteArray, length: Int) {
            super.transfer(tx, rx, length)
            if (frames.size in spoiltReplies && rx[0] != 0.toByte()) rx[0] = rx[0] xor 1
        }
    }

    private fun SpiTransmitter.send(data: ByteArray) = transmit(Apdu.t0t1(0, 0xD6, 0, 0, data)).asArray()

    @Test
    fun blocksChainBothWaysAndSpoiltOnesAreSentAgain() {
        val link = Link().apply { spoiltFrames = setOf(4); spoiltReplies = setOf(6) }
        val data = ByteArray(60) { it.toByte() }
        // The 65-byte APDU goes in blocks of the IFSC of 32 and so does its answer. The host's second
        // block is spoilt, so the card asks for it again; the card's first answer block is spoilt,
        // so the host asks for it again.
        val answer = SpiTransmitter(SpiPhysicalTransport(link), 32).send(data)
        assertArrayEquals(data + byteArrayOf(0x90.toByte(), 0), answer)
        assertEquals(
            listOf("S RESYNCH", "S IFS", "I+", "I+", "I+", "I", "R OTHER_ERROR", "R ACKNOWLEDGEMENT"),
            link.frames,
        )

        // Three spoilt answers in a row end the exchange.
        link.frames.clear()
        link.spoiltReplies = setOf(3, 4, 5)
        val transmitter = SpiTransmitter(SpiPhysicalTransport(link), 32)
        assertThrows(IOException::class.java) { transmitter.send(byteArrayOf(1)) }
    }
}
