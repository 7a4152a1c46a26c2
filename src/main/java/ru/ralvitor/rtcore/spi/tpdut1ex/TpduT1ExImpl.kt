/*
 * Builds, parses and checks T=1 extended frames laid out as a NAD byte, a PCB byte, a two-byte
 * information length, the information bytes and a two-byte CRC16 trailer. The companion builders
 * fill a buffer up to the CRC slot and finish it with putCrc16, while parse runs checkCrc16 before
 * reading the length and information. Each instance keeps the information bytes with its own view
 * of the whole frame and reads NAD, PCB and CRC from fixed offsets of that view.
 */
package ru.ralvitor.rtcore.spi.tpdut1ex

import java.nio.ByteBuffer
import kotlin.experimental.and

import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ParametersT1
import ru.ralvitor.shared.utility.asHex
import ru.ralvitor.shared.utility.asROBufferResetPosition
import ru.ralvitor.shared.utility.crc16x25
import ru.ralvitor.shared.utility.getUShort

internal class TpduT1ExImpl private constructor(private val info: ByteArray,
                                                rawTpdu: ByteBuffer) : TpduT1Ex {
    private val rawBuffer = rawTpdu.asROBufferResetPosition()

    override fun getInfo(): ByteArray = info

    /**
     * This must stay below rawBuffer, because pcb and type read that buffer and initializers run
     * in declaration order. Only response S-blocks are length-checked here, so a parsed S-block
     * request passes unchecked.
     */
    init {
        // Infix and binds tighter than !=, so this masks PCB with 0x20 before comparing with zero.
        val isResponse = pcb.toUInt() and PCB_RESPONSE_BIT_MASK.toUInt() != 0u

        if (type == ITpduT1.Type.S_BLOCK && isResponse) {
            sBlockType.checkInformationLength(info, isResponse)
        }
    }

    override fun getNad(): Byte =
        rawBuffer.get(0)

    override fun getPcb(): Byte =
        rawBuffer.get(1)

    /**
     * The local type below shadows the block-type property. Example: PCB 0xE3 masked with 0x1F
     * gives 0x03. That value is looked up among the standard S-block types first, then among the
     * extended ones, and an unmatched value throws.
     */
    override fun getSBlockType(): ITpduT1.ISBlockType {
            if (type != ITpduT1.Type.S_BLOCK) {
                throw IllegalStateException("Wrong block type: ${type}")
            }

            // Lower 5 bits of PCB hold the S-block type
            val type = (pcb and 0x1F)

            return ITpduT1.SBlockType.values().firstOrNull { it.value == type }
                ?: SBlockTypeEx.values().firstOrNull { it.value == type.toUByte() }
                    ?: throw IllegalStateException("Unknown S-block type: $type")
        }

    /**
     * duplicate shares the bytes but has its own position and limit, so a caller reading the
     * result does not move rawBuffer.
     */
    override fun getRawTpdu(): ByteBuffer =
        rawBuffer.duplicate()

    /**
     * An absolute read from the last two bytes, so the position is not moved.
     */
    override fun getCrc(): Short =
        rawBuffer.getShort(rawBuffer.limit() - ITpduT1.CRC_LENGTH)

    /**
     * Only the CRC16 trailer is used in this framing, so an LRC is never available.
     */
    @Suppress("EmptyFunctionBlock")
    override fun getLrc(): Byte =
        throw UnsupportedOperationException("LRC is not supported")


    companion object {
        // Splits info by the IFSC and emits one I-block per chunk, reading nextT1SequenceNumber
        // once per block. Every block except the last sets the more-data flag.
        fun buildIBlocks(info: ByteArray, parametersT1: ParametersT1): List<TpduT1Ex> {
            val infoBlocks = ITpduT1.splitInfo(info, parametersT1.ifsc)
            val resultBlocks = mutableListOf<TpduT1Ex>()

            infoBlocks.forEachIndexed { index, block ->
                resultBlocks.add(iBlock(block, parametersT1.sequenceSupplier.nextT1SequenceNumber,
                        index != infoBlocks.size - 1))
            }

            return resultBlocks
        }

        // An R-block carries a zero length and no information: 4 prologue bytes plus 2 CRC bytes
        // make a 6-byte frame.
        fun buildRBlock(expectedIBlockSequenceNumber: Boolean, type: ITpduT1.RBlockType): TpduT1Ex {
            val buffer = ByteBuffer.allocate(PROLOGUE_LENGTH + ITpduT1.CRC_LENGTH)
                    .put(nad())
                    .put(ITpduT1.pcbRBlock(expectedIBlockSequenceNumber, type))
                    .putShort(0)

            // CRC16 will be placed here by putCrc16

            return TpduT1ExImpl(byteArrayOf(), buffer.putCrc16())
        }

        // The information length is checked against the S-block type before any bytes are written.
        fun buildSBlock(info: ByteArray, responseBit: Boolean, type: ITpduT1.ISBlockType): TpduT1Ex {
            type.checkInformationLength(info, responseBit)

            val buffer = ByteBuffer.allocate(PROLOGUE_LENGTH + info.size + ITpduT1.CRC_LENGTH)
                    .put(nad())
                    .put(ITpduT1.pcbSBlock(responseBit, type))
                    .putShort(info.size.toShort())
                    .put(info)

            // CRC16 will be placed here by putCrc16

            return TpduT1ExImpl(info, buffer.putCrc16())
        }

        // The shortest frame accepted is 6 bytes, a prologue followed by the CRC.
        fun parse(tpdu: ByteBuffer): TpduT1Ex {
            val rawTpdu = tpdu.asROBufferResetPosition()
            val tpduMinimumLength = PROLOGUE_LENGTH + ITpduT1.CRC_LENGTH

            require(rawTpdu.remaining() >= tpduMinimumLength) {
                "Minimum TPDU length is $tpduMinimumLength, but has ${rawTpdu.remaining()}"
            }

            // Do not parse NAD and PCB fields. Just leave them in block.
            rawTpdu.checkCrc16()

            // The position is set explicitly, so the read does not depend on where the CRC check
            // left it. The length is read from offset 2.
            rawTpdu.position(2)
            val length = rawTpdu.getUShort().toUInt()

            // With a 4-byte prologue and a 2-byte CRC, 4089 information bytes give a full frame of
            // 4095 bytes.
            require(length <= MAX_INFORMATION_LENGTH.toUInt()) {
                "Length cannot be greater than $MAX_INFORMATION_LENGTH: $length"
            }

            // After the length field, exactly the declared information plus the CRC must remain,
            // so both truncated and padded frames are rejected.
            require(rawTpdu.remaining() == length.toInt() + ITpduT1.CRC_LENGTH) { "TPDU parsing error" }

            val info = ByteArray(length.toInt())
            rawTpdu.get(info)

            return TpduT1ExImpl(info, rawTpdu)
        }

        // Rejects chunks above MAX_INFORMATION_LENGTH, so an IFSC above that value makes
        // buildIBlocks throw.
        private fun iBlock(info: ByteArray, sequenceNumber: Boolean, hasMoreData: Boolean): TpduT1Ex {
            require(info.size <= MAX_INFORMATION_LENGTH) {
                "Data cannot fit into T1Ex block, data size: ${info.size}"
            }

            val buffer = ByteBuffer.allocate(PROLOGUE_LENGTH + info.size + ITpduT1.CRC_LENGTH)
                    .put(nad())
                    .put(ITpduT1.pcbIBlock(sequenceNumber, hasMoreData))
                    .putShort(info.size.toShort())
                    .put(info)

            // CRC16 will be placed here by putCrc16

            return TpduT1ExImpl(info, buffer.putCrc16())
        }

        private fun nad() = DEFAULT_NAD
    }
}

internal const val PCB_RESPONSE_BIT_MASK: Byte = 0x20

internal const val PROLOGUE_LENGTH = 4

internal const val MAX_INFORMATION_LENGTH = 0x0FF9

internal const val DEFAULT_NAD: Byte = 0x21
private const val MAX_CIP_RESPONSE_LENGTH: UInt = 64u

/**
 * The stored CRC comes from the last two bytes. The limit is pulled back by two while crc16x25
 * runs and is restored before the comparison, and a mismatch throws IllegalStateException with a
 * hex dump of the frame.
 */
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

/**
 * Checks information size per S-block type. RESYNCH, ABORT, RELEASE and SWR must be empty, WTX
 * must have 1 byte and IFS 1 or 2. For CIP, a request must be empty and a response must have 1 to
 * 64 bytes. Other standard types pass, and a type from neither enum fails.
 */
internal fun ITpduT1.ISBlockType.checkInformationLength(
        info: ByteArray,
        responseBit: Boolean
) {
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
            // responseBit matters only for CIP.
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
        error("Unknown S-block type: $this")
    }
}

/**
 * The builders call this with the position at the CRC slot, because the CRC is written at the
 * current position. crc16x25 runs while the limit excludes the two trailing bytes.
 */
fun ByteBuffer.putCrc16(): ByteBuffer {
    check(limit() - position() >= ITpduT1.CRC_LENGTH) {
        "No space to put CRC16: position ${position()} with limit ${limit()}"
    }

    // Do not take into account the last 2 bytes with CRC value
    limit(limit() - ITpduT1.CRC_LENGTH)

    val crc16 = crc16x25(this)

    // Restore limit
    limit(limit() + ITpduT1.CRC_LENGTH)

    // Writes at the position and leaves it at the limit.
    return putShort(crc16)
}
