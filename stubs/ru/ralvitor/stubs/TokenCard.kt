/*
 * Stand-in for the token's smart card, shared by every device stand-in (SPI, USB, Bluetooth,
 * NFC): not rebuilt, it answers just what the library and a client ask of a card. GET DATA 5F51
 * gives the ATR, GET DATA 5F52 and the reset APDU succeed, and any other APDU has its data field
 * echoed back, each answer ending in 90 00.
 */
package ru.ralvitor.stubs

object TokenCard {
    /** A T=1 ATR offering IFSC 0xFE, with no historical bytes. */
    val ATR = byteArrayOf(0x3B, 0x80.toByte(), 0x81.toByte(), 0x31, 0xFE.toByte(), 0x45, 0x8B.toByte())

    private val SW_OK = byteArrayOf(0x90.toByte(), 0x00)

    fun answer(apdu: ByteArray): ByteArray {
        val header = apdu.take(4).map { it.toInt() and 0xFF }
        return when {
            header == listOf(0x00, 0xCA, 0x5F, 0x51) -> ATR + SW_OK
            header == listOf(0x00, 0xCA, 0x5F, 0x52) || header == listOf(0x80, 0x00, 0x00, 0x00) -> SW_OK
            else -> dataField(apdu) + SW_OK
        }
    }

    /** The data field of a short or extended command APDU; none for cases 1 and 2. */
    private fun dataField(apdu: ByteArray): ByteArray {
        if (apdu.size <= 5) return byteArrayOf()
        val lc = apdu[4].toInt() and 0xFF
        if (lc != 0) return apdu.copyOfRange(5, 5 + lc)
        val extendedLc = ((apdu[5].toInt() and 0xFF) shl 8) or (apdu[6].toInt() and 0xFF)
        return if (apdu.size > 7) apdu.copyOfRange(7, 7 + extendedLc) else byteArrayOf()
    }
}
