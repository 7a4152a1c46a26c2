package ru.ralvitor.rtcore.spi.tpdut1ex

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CipTest {
    // Version 1, issuer ID of 3 bytes, SPI layer (1) with its 12 bytes, data link layer's 4 bytes,
    // no historical bytes.
    private val cip = byteArrayOf(
        1, 3, 0x0A, 0x0B, 0x0C, 1,
        12, 0, 1, 0x03, 0xE8.toByte(), 1, 10, 0, 0xC8.toByte(), 0, 0, 0x03, 0xE8.toByte(),
        4, 0x01, 0x2C, 0, 32,
        0,
    )

    @Test
    fun goodCipIsParsedAndMalformedOnesRejected() {
        val parsed = Cip.parse(ByteBuffer.wrap(cip))
        with(parsed.physicalLayerParams) {
            assertEquals(listOf(1000, 10, 200), listOf(mcfKHz, mpotMultiplier, segtMicros))
        }
        assertEquals(listOf(300, 32), listOf(parsed.dataLayerParams.bwtMillis, parsed.dataLayerParams.ifsc))

        // An I2C layer, and a CIP over 64 bytes.
        for (bad in listOf(cip.copyOf().also { it[5] = 2 }, cip + ByteArray(40))) {
            assertThrows(IllegalArgumentException::class.java) { Cip.parse(ByteBuffer.wrap(bad)) }
        }
    }
}
