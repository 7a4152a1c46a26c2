@file:JvmName("TpduT1ExImplKt")

package ru.ralvitor.rtcore.spi.tpdut1ex

import java.nio.ByteBuffer

import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1
import ru.ralvitor.shared.utility.asHex
import ru.ralvitor.shared.utility.crc16x25

internal const val PCB_RESPONSE_BIT_MASK: Byte = 0x20

internal const val PROLOGUE_LENGTH = 4

internal const val MAX_INFORMATION_LENGTH = 0x0FF9

internal const val DEFAULT_NAD: Byte = 0x21
private const val MAX_CIP_RESPONSE_LENGTH: UInt = 64u

internal fun ByteBuffer.checkCrc16() {
    val crcOrig = getShort(limit() - ITpduT1.CRC_LENGTH)

    // Do not take into account the last 2 bytes with CRC value
    limit(limit() - ITpduT1.CRC_LENGTH)

    val crcCalculated = crc16x25(this)

    // Restore limit
    limit(limit() + ITpduT1.CRC_LENGTH)

    check(crcOrig == crcCalculated) {
        "Original CRC16 ${crcOrig.asHex()} is not equal to calculated ${crcCalculated.asHex()}, " +
                "buffer: ${asHex()}"
    }
}

internal fun ITpduT1.ISBlockType.checkInformationLength(
        info: ByteArray,
        responseBit: Boolean
) {
    // Only RESYNCH, ABORT, WTX, IFS, RELEASE, SWR and CIP are length-checked. Other values of
    // either enum pass unchecked.
    @Suppress("PARAMS_COMPARED_BY_REF")
    if (this is ITpduT1.SBlockType) {
        if ((this == ITpduT1.SBlockType.RESYNCH) or
                (this == ITpduT1.SBlockType.ABORT)) {
            require(info.isEmpty()) { "Info in S-block of type $this shall be 0 byte long, but is: ${info.size}" }
        } else if (this == ITpduT1.SBlockType.WTX) {
            require(info.size == 1) { "Info in S-block of type $this shall be 1 byte long, but is: ${info.size}" }
        } else if (this == ITpduT1.SBlockType.IFS) {
            require(info.size == 1 || info.size == 2) {
                "Info in S-block of type $this shall be 1 or 2 byte long, but is: ${info.size}"
            }
        }
    } else if (this is SBlockTypeEx) {
        if ((this == SBlockTypeEx.RELEASE) or
                (this == SBlockTypeEx.SWR)) {
            require(info.isEmpty()) { "Info in S-block of type $this shall be 0 byte long, but is: ${info.size}" }
        } else if (this == SBlockTypeEx.CIP) {
            // A CIP request is empty, while a CIP response holds 1..64 bytes.
            if (responseBit) {
                require(info.isNotEmpty() and (info.size.toUInt() <= MAX_CIP_RESPONSE_LENGTH)) {
                    "Info in S-block of type $this response shall be up to $MAX_CIP_RESPONSE_LENGTH " +
                            "byte long and not empty, but is: ${info.size}"
                }
            } else {
                require(info.isEmpty()) {
                    "Info in S-block of type $this request shall be 0 byte long, but is: ${info.size}"
                }
            }
        }
    } else {
        // Any other ISBlockType implementation is rejected with IllegalStateException.
        error("Unknown S-block type: $this")
    }
}

fun ByteBuffer.putCrc16(): ByteBuffer {
    // Exactly the 2 reserved bytes should remain. The CRC is then written at the current position,
    // right after the data.
    check(limit() - position() >= ITpduT1.CRC_LENGTH) {
        "No space to put CRC16: position ${position()} with limit ${limit()}"
    }

    // Do not take into account the last 2 bytes with CRC value
    limit(limit() - ITpduT1.CRC_LENGTH)

    val crc16 = crc16x25(this)

    // Restore limit
    limit(limit() + ITpduT1.CRC_LENGTH)

    return putShort(crc16)
}
