package ru.ralvitor.rtcore.spi.tpdut1ex

import java.nio.ByteBuffer

import ru.ralvitor.shared.utility.asHex
import ru.ralvitor.shared.utility.asROBufferResetPosition
import ru.ralvitor.shared.utility.getUByte
import ru.ralvitor.shared.utility.getUShort

const val MAX_CIP_SIZE: Int = 64
const val SPI_PHYSICAL_LAYER_ID: Int = 1
const val I2C_PHYSICAL_LAYER_ID: Int = 2
const val HISTORICAL_BYTES_MAX_LENGTH: Int = 32
val ISSUER_ID_LENGTHS: IntArray = intArrayOf(3, 4)

/**
 * Reads one unsigned length byte (0..255), then exactly that many bytes. Throws if fewer bytes
 * remain than the length claims.
 */
private fun ByteBuffer.getLengthPrecededByteArray(): ByteArray = ByteArray(getUByte().toInt()).also { get(it) }

// Returns a view starting after the length byte and moves this buffer past the preceded-length block
private fun ByteBuffer.sliceSkipLengthPreceded(): ByteBuffer {
    val length = getUByte().toInt()
    // The slice runs from after the length byte to the limit. Only this buffer's position uses the
    // length, so the next field starts after the declared block even if the block's parser reads
    // fewer bytes.
    return slice().also { position(position() + length) }
}

/** A class representing Card Implementation Parameters */
internal class Cip private constructor(
    val protocolVersion: Int,
    val issuerId: ByteArray,
    val physicalLayerId: Int,
    val physicalLayerParams: PhysicalLayerParameters,
    val dataLayerParams: DataLinkLayerParameters,
    val historicalBytes: ByteArray
) {
    override fun toString() = buildString {
        append(this@Cip::class.simpleName)
        append("(protocolVersion=$protocolVersion, issuerId=${issuerId.asHex()}, physicalLayerId=$physicalLayerId, ")
        append(System.lineSeparator())
        append("physicalLayerParams=$physicalLayerParams, ")
        append(System.lineSeparator())
        append("dataLayerParams=$dataLayerParams, ")
        append(System.lineSeparator())
        append("historicalBytes=${historicalBytes.asHex()})")
    }

    class PhysicalLayerParameters private constructor(
        /** A bitmap describing contacts used by the card */
        val configuration: Byte,

        /** Minimal time from card activation for the card to start responding to a TPDU */
        val pwtMillis: Int,

        /** Card's clock frequency that is used for the communication */
        val mcfKHz: Int,

        /** The maximum delay between card activation steps such as PowerOn and ResetPulse */
        val pstMillis: Int,

        /** The clock pulse rate on the data line during mandatory pause in communication */
        val mpotMultiplier: Int,

        /** The minimum time from one of the following events to the next one */
        val segtMicros: Int,

        /** A safety margin used to determine mandatory pause in communication */
        val seal: Int,

        /** The maximum time from one of the following events to the next one */
        val wutMicros: Int
    ) {
        override fun toString() = buildString {
            append(this@PhysicalLayerParameters::class.simpleName)
            append("(configuration=$configuration")
            append(", pwtMillis=$pwtMillis, mcfKHz=$mcfKHz, pstMillis=$pstMillis")
            append(", mpotMultiplier=$mpotMultiplier, segtMicros=$segtMicros, seal=$seal")
            append(", wutMicros=$wutMicros)")
        }

        companion object {
            /**
             * Fixed layout of 12 bytes: 1+1+2+1+1+2+2+2. A shorter block throws on underflow.
             */
            fun parse(buffer: ByteBuffer) = buffer.asROBufferResetPosition().run {
                PhysicalLayerParameters(
                    get(), getUByte().toInt(), getUShort().toInt(), getUByte().toInt(),
                    getUByte().toInt(), getUShort().toInt(), getUShort().toInt(), getUShort().toInt()
                )
            }
        }
    }

    class DataLinkLayerParameters private constructor(
        /** Maximum time between two adjacent transmitted blocks */
        val bwtMillis: Int,

        /** Card's Information Field Size for reception */
        val ifsc: Int
    ) {
        override fun toString() = buildString {
            append(this@DataLinkLayerParameters::class.simpleName)
            append("(bwtMillis=$bwtMillis, ifsc=$ifsc)")
        }

        companion object {
            fun parse(buffer: ByteBuffer) = buffer.asROBufferResetPosition().run {
                // Two unsigned shorts, 4 bytes: BWT first, then IFSC.
                DataLinkLayerParameters(getUShort().toInt(), getUShort().toInt())
            }
        }
    }

    companion object {
        fun parse(buffer: ByteBuffer): Cip {
            val view = buffer.asROBufferResetPosition()
            // Checked before any field is read, so a buffer over 64 bytes is rejected even if its
            // fields would parse.
            require(view.remaining() <= MAX_CIP_SIZE) { "CIP cannot be greater than 64, got ${view.remaining()}" }
            val protocolVersion = view.getUByte().toInt()
            val issuerId = view.getLengthPrecededByteArray()
            // An issuer ID must be 3 or 4 bytes. Any other length fails here, after its bytes were
            // consumed.
            require(ISSUER_ID_LENGTHS.any { it == issuerId.size }) {
                "Issuer ID size is ${issuerId.size}, but can be ${ISSUER_ID_LENGTHS.joinToString()}"
            }

            val physicalLayerId = view.getUByte().toInt()
            // I2C has an ID constant but is rejected here. Only SPI parameters are parsed below.
            require(physicalLayerId == SPI_PHYSICAL_LAYER_ID) {
                "Only SPI can be the Physical Layer, got layer ID: $physicalLayerId"
            }
            // Field order is fixed: version, issuer ID, layer ID, physical block, data link block,
            // historical bytes. Reordering these reads shifts every later field.
            val physicalLayerParams = PhysicalLayerParameters.parse(view.sliceSkipLengthPreceded())

            val dataLayerParams = DataLinkLayerParameters.parse(view.sliceSkipLengthPreceded())
            // Up to 255 bytes are read before the 32-byte limit is checked. Bytes after this field
            // are ignored.
            val historicalBytes = view.getLengthPrecededByteArray()
            require(historicalBytes.size <= HISTORICAL_BYTES_MAX_LENGTH) {
                "Historical bytes cannot be longer than 32, got ${historicalBytes.size}"
            }

            return Cip(
                protocolVersion, issuerId, physicalLayerId, physicalLayerParams,
                dataLayerParams, historicalBytes
            )
        }
    }
}
