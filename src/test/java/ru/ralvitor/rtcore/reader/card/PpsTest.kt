/*
 * Checks the bytes of a PPS request and the FD byte that PpsParameters picks for a card and a
 * reader rate.
 */
package ru.ralvitor.rtcore.reader.card

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralvitor.shared.utility.asArray

@RunWith(RobolectricTestRunner::class)
class PpsTest {
    @Test
    fun ppsRequestHasProtocolFlaggedPps1AndCheckByte() {
        // PPSS 0xFF, then PPS0 with the protocol in its low bits and 0x10 marking PPS1, then PPS1,
        // then PCK, the XOR of the others. For protocol 1 that gives FF^11^11 = FF; for protocol 0
        // with FD 0x96 it gives FF^10^96 = 0x79.
        assertArrayEquals(byteArrayOf(-1, 0x11, 0x11, -1), PpsBuilder(1).setFD(0x11).build().asArray())
        assertArrayEquals(byteArrayOf(-1, 0x10, 0x96.toByte(), 0x79), PpsBuilder(0).setFD(0x96.toByte()).build().asArray())
    }

    @Test
    fun diIsLoweredUntilTheCardRateFitsTheReader() {
        // Fi index 12 is 1536 (ISO/IEC 7816-3): 4000 kHz * D 2 / 1536 = 5208 bit/s.
        assertEquals(0xC2.toByte(), PpsParameters(0xC2.toByte(), 5208, 4000).fd)
        // One bit/s below 5208 is too slow for Di 2, so the chosen byte drops to Di 1 (0xC1).
        assertEquals(0xC1.toByte(), PpsParameters(0xC2.toByte(), 5207, 4000).fd)
        // 4000 kHz * D 1 / 372 = 10752 bit/s: no Di is left below a slower reader.
        assertEquals(0x11.toByte(), PpsParameters(PpsParameters.DEFAULT_TA_1, 10752, 4000).fd)
        assertThrows(IllegalStateException::class.java) { PpsParameters(PpsParameters.DEFAULT_TA_1, 10751, 4000) }
        // A TA1 of 0x71 at the same rate is also refused.
        assertThrows(IllegalStateException::class.java) { PpsParameters(0x71, 10752, 4000) }
    }
}
