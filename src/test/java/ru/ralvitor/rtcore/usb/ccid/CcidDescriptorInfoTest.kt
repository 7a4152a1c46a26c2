/*
 * Checks that CcidDescriptorInfo.parse finds the CCID class descriptor behind an interface
 * descriptor and reads the exchange level, features, protocols and max IFSD from it. It also
 * checks that input holding no class descriptor is refused.
 */
package ru.ralvitor.rtcore.usb.ccid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CcidDescriptorInfoTest {
    /** An interface descriptor, then a CCID class descriptor with T=1, IFSD 254 and [features]. */
    private fun descriptors(features: Int): ByteArray {
        // The first byte is the descriptor's own length (0x36, 54 bytes) and the second is its
        // type.
        val ccid = ByteArray(0x36)
        ccid[0] = 0x36
        ccid[1] = 0x21
        // Each 32-bit field is written little-endian, with byte i being value shr 8*i. For
        // example, 254 at offset 28 gives FE 00 00 00. The protocol field at offset 6 gets 2, so
        // T=1 is set and T=0 is not.
        for (i in 0..3) {
            ccid[6 + i] = (2 shr 8 * i).toByte()
            ccid[28 + i] = (254 shr 8 * i).toByte()
            ccid[40 + i] = (features shr 8 * i).toByte()
        }
        // The 9-byte interface descriptor comes first, so the parser has to step past it to reach
        // the class descriptor.
        return byteArrayOf(9, 4, 0, 0, 3, 0x0B, 0, 0, 0) + ccid
    }

    @Test
    fun classDescriptorIsFoundAmongOthersAndGivesLevelAndFeatures() {
        // Byte 2 of the features sets the level: 0x04 gives short and extended APDU, 0x01 gives
        // TPDU and 0x02 gives short APDU.
        val apdu = CcidDescriptorInfo.parse(descriptors(0x000404BE))
        assertEquals(CcidDescriptorInfo.ExchangeLevel.SHORT_AND_EXTENDED_APDU, apdu.exchangeLevel)
        assertTrue(apdu.hasFeature(CcidDescriptorInfo.Feature.AUTOMATIC_PPS) && apdu.isSupportedT1 && !apdu.isSupportedT0)
        val tpdu = CcidDescriptorInfo.parse(descriptors(0x00010030))
        assertEquals(CcidDescriptorInfo.ExchangeLevel.TPDU, tpdu.exchangeLevel)
        assertEquals(254, tpdu.maxIfsd)
        assertTrue(!tpdu.hasFeature(CcidDescriptorInfo.Feature.AUTOMATIC_IFSD_EXCHANGE))
        assertEquals(CcidDescriptorInfo.ExchangeLevel.SHORT_APDU, CcidDescriptorInfo.parse(descriptors(0x20000)).exchangeLevel)
        // Input holding only the interface descriptor throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CcidDescriptorInfo.parse(byteArrayOf(9, 4, 0, 0, 3, 0x0B, 0, 0, 0)) }
    }
}
