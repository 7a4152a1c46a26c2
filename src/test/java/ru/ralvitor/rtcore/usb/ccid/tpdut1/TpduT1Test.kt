/*
 * Tests the T=1 block codec. Chained I-blocks are split at IFSC with alternating N(S) and an LRC,
 * and R- and S-blocks are built. Parse reads all of these back from the buffer's position and
 * rejects malformed blocks.
 */
package ru.ralvitor.rtcore.usb.ccid.tpdut1

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.shared.utility.asArray

private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

@RunWith(RobolectricTestRunner::class)
class TpduT1Test {
    @Test
    fun iBlocksChainAtIfscWithAlternatingSequenceAndLrc() {
        // Serializes to 260 bytes: a 4-byte header, one Lc byte and 255 data bytes.
        val apdu = Apdu.t0t1(0, 1, 2, 3, ByteArray(255) { it.toByte() })
        var sequence = false
        // The supplier returns the current bit and then flips it, so the blocks get N(S) 0 and
        // then 1. IFSC 254 splits 260 bytes into 254 and 6.
        val blocks = TpduT1.buildIBlocks(apdu, ParametersT1({ sequence.also { sequence = !it } }, 0xFE))
        assertEquals(listOf(254, 6), blocks.map { it.info.size })
        // PCB: N(S) 0 with more data, then N(S) 1 without; the LRC brings each block's XOR to zero.
        assertEquals(listOf(0x20, 0x40), blocks.map { it.pcb.toInt() })
        // XOR over NAD, PCB, LEN, the info and the LRC comes to 0 for a correct block.
        assertEquals(listOf(0, 0), blocks.map { b -> b.rawTpdu.asArray().fold(0) { x, y -> x xor y.toInt() } })
        assertArrayEquals(apdu.asBytes(), blocks[0].info + blocks[1].info)
        // Parsing the first built block gives back its M bit, its N(S) and its info.
        val parsed = TpduT1.parse(blocks[0].rawTpdu)
        assertTrue(parsed.hasMoreDataBit() && !parsed.sequenceNumberBit)
        assertArrayEquals(blocks[0].info, parsed.info)
        // A block behind other bytes is read from the buffer's position.
        val behind = TpduT1.parse(ByteBuffer.wrap(bytes(0x80, 0x81) + blocks[1].rawTpdu.asArray()).position(2))
        assertEquals(0x40, behind.pcb.toInt())
        assertArrayEquals(blocks[1].info, behind.info)
    }

    @Test
    fun rAndSBlocksAreBuiltAndParsedAndBadBlocksRejected() {
        // PCB 0x90 is 0x80 with the N(R) bit 0x10 set. NAD and LEN are 0, so the LRC equals the
        // PCB. OTHER_ERROR with N(R) 0 gives 0x82.
        assertArrayEquals(bytes(0, 0x90, 0, 0x90), TpduT1.buildRBlock(true, ITpduT1.RBlockType.ACKNOWLEDGEMENT).rawTpdu.asArray())
        assertArrayEquals(bytes(0, 0x82, 0, 0x82), TpduT1.buildRBlock(false, ITpduT1.RBlockType.OTHER_ERROR).rawTpdu.asArray())
        // The LRC is 00^C1^01^FE = 3E. The response form, PCB 0xE1, gives 1E.
        assertArrayEquals(bytes(0, 0xC1, 1, 0xFE, 0x3E),
            TpduT1.buildSBlock(0xFE.toByte(), false, ITpduT1.SBlockType.IFS).rawTpdu.asArray())
        val ifsResponse = TpduT1.parse(ByteBuffer.wrap(bytes(0, 0xE1, 1, 0xFE, 0x1E)))
        assertEquals(ITpduT1.SBlockType.IFS, ifsResponse.sBlockType)
        assertTrue(ifsResponse.hasResponseBit())
        val ack = TpduT1.parse(ByteBuffer.wrap(bytes(0, 0x90, 0, 0x90)))
        assertTrue(ack.rBlockType == ITpduT1.RBlockType.ACKNOWLEDGEMENT && ack.sequenceNumberBit)
        // In the first block the LRC should be 0x14, not 0x00. In the second, LEN says 2 while one
        // info byte comes before a correct LRC of 0x17. The third is an R-block that carries info
        // despite a correct LRC of 0xD4.
        for (bad in listOf(bytes(0, 0x40, 1, 0x55, 0x00), bytes(0, 0x40, 2, 0x55, 0x17), bytes(0, 0x80, 1, 0x55, 0xD4))) {
            assertThrows(RuntimeException::class.java) { TpduT1.parse(ByteBuffer.wrap(bad)) }
        }
        // buildSBlock refuses an IFS value of 0xFF.
        assertThrows(IllegalArgumentException::class.java) { TpduT1.buildSBlock(0xFF.toByte(), false, ITpduT1.SBlockType.IFS) }
    }
}
