package ru.ralvitor.shared.utility

import java.nio.ByteBuffer

/**
 * Returns a [String] representing of the contents of the given raw byte array in hexadecimal
 * notation.
 * The character digits "0"-"9" (U+0030 to U+0039) and the characters "a"-"f" (U+0061 to U+0066)
 * are used for hexadecimal digits [0..9] and [a..f] respectively, and they are separated by
 * whitespaces.
 *
 * Contract: after applying this function, the resulting string length >= input array length
 */
fun ByteArray.asHex(): String {
    return if (isEmpty()) "<none>" else bytesToHex(this)
}

/**
 * Returns a [String] representing of the contents of the given raw ByteBuffer in hexadecimal
 * notation.
 * All bytes up to limit() are read by absolute index, so the position of the buffer is not
 * changed.
 * The character digits "0"-"9" (U+0030 to U+0039) and the characters "a"-"f" (U+0061 to U+0066)
 * are used for hexadecimal digits [0..9] and [a..f] respectively, and they are separated by
 * whitespaces.
 */
fun ByteBuffer.asHex(): String {
    return if (limit() == 0) "<none>" else bytesToHex(this)
}

/**
 * Returns a [String] representing binary value presented by [this] in hexadecimal notation.
 * The first byte of the result is the more significant byte. The character digits "0"-"9" (U+0030
 * to U+0039) and the characters "a"-"f" (U+0061 to U+0066) are used for hexadecimal digits [0..9]
 * and [a..f] respectively, and they are separated by whitespaces. For example (-32768).asHex()
 * results in `"80 00"`.
 */
fun Short.asHex(): String {
    // ByteBuffer.allocate is big-endian, so the high byte comes first: 0x1234 gives "12 34".
    return ByteBuffer.allocate(Short.SIZE_BYTES).apply { putShort(this@asHex) }.asHex()
}

private fun bytesToHex(bytes: ByteArray): String =
    bytes.joinToString(separator = " ") { it.asHex() }

/**
 * Absolute get(i) ignores position, so bytes before the position are printed too.
 */
private fun bytesToHex(bytes: ByteBuffer): String =
    buildString {
        for (i in 0 until bytes.limit()) {
            if (i != 0) append(" ")
            append(bytes.get(i).asHex())
        }
    }

/**
 * Converting through UByte keeps negative bytes at two digits: -1 gives "ff", not "-1".
 */
private fun Byte.asHex(): String = "%02x".format(toUByte().toInt())
