package ru.ralvitor.rtcore.spi.tpdut1ex

import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1

/**
 * The S-block types that GlobalPlatform's T=1' adds to those of ISO/IEC 7816-3.
 */
internal enum class SBlockTypeEx(val value: UByte) : ITpduT1.ISBlockType {
    CIP(0x04u),
    RELEASE(0x06u),
    SWR(0x0Fu);

    override fun getValue(): Byte = value.toByte()
}
