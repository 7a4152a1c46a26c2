/*
 * Carries APDUs over an SPI transport using a block protocol of I-, R- and S-blocks. Construction
 * first sends a RESYNCH S-block and then negotiates IFSD. transmit splits the APDU into I-blocks
 * and feeds each to processBlock, which collects the info fields of the card's I-blocks into one
 * response. processBlock answers card S-block requests, resends on error R-blocks and acknowledges
 * chained replies, with every send going through retrying sendReceiveErrorFree. The host and card
 * sequence bits and the one-shot BWT multiplier are shared state that all of these paths read and
 * update.
 */
package ru.ralvitor.rtcore.spi

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

import ru.ralvitor.rtcore.reader.PhysicalReader
import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.rtcore.spi.device.SpiPhysicalTransport
import ru.ralvitor.rtcore.spi.tpdut1ex.Cip
import ru.ralvitor.rtcore.spi.tpdut1ex.SBlockTypeEx
import ru.ralvitor.rtcore.spi.tpdut1ex.TpduT1Ex
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ParametersT1
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.asHex
import ru.ralvitor.shared.utility.getUShort

internal class SpiTransmitter(private val spiTransport: SpiPhysicalTransport, ifsc: Int) :
    PhysicalReader.Transmitter, Closeable {

    /**
     * The lambda reads the toggling getter below, so each time ParametersT1 invokes it, it gets
     * the current host bit and flips it for the next call.
     */
    private var parametersT1 = ParametersT1({ t1HostSequenceNumberBit }, ifsc)
    private var t1HostSequenceNumber = false
    /**
     * Sequence bit the next card I-block must carry; sendReceiveErrorFree checks it, and the
     * R-blocks built here carry it.
     */
    private var t1CardNextSequenceNumber = false
    /**
     * Set from a card WTX request and consumed by the next sendReceive through nextBwtMultiplier.
     */
    private var bwtMultiplier = 1

    // Returns the current host sequence number and toggles it for the next block
    private val t1HostSequenceNumberBit: Boolean
        get() {
            val value = t1HostSequenceNumber
            t1HostSequenceNumber = !t1HostSequenceNumber
            return value
        }

    // The BWT multiplier is used for a single exchange, then reset to 1
    private val nextBwtMultiplier: Int
        get() {
            val value = bwtMultiplier
            bwtMultiplier = 1
            return value
        }

    init {
        // Both steps go through transmitSBlock, so construction fails with IllegalStateException
        // unless the card answers each one with a matching response S-block.
        resetSequenceNumberForCard()
        negotiateIfsd()
    }

    override fun transmit(apdu: Apdu): ByteBuffer {
        val responseBuffer = ByteArrayOutputStream()
        // Every I-block and any replies it triggers write into the same stream, so chained and
        // multi-block responses concatenate in order.
        for (block in TpduT1Ex.buildIBlocks(apdu, parametersT1)) {
            processBlock(block, responseBuffer)
        }
        return ByteBuffer.wrap(responseBuffer.toByteArray())
    }

    override fun close() {}

    fun readCip(): Cip {
        // Failures to parse the CIP info are logged with the raw buffer and rethrown by parseCip.
        val response = transmitSBlock(TpduT1Ex.buildSBlock(SBlockTypeEx.CIP))
        check(response.sBlockType == SBlockTypeEx.CIP) { "Wrong S-block type: ${response.sBlockType}" }
        check(response.hasResponseBit()) { "S-block does not contain response bit" }
        return parseCip(ByteBuffer.wrap(response.info))
    }

    private fun setParametersT1(ifsc: Int) {
        parametersT1 = ParametersT1({ t1HostSequenceNumberBit }, ifsc)
    }

    private fun resetSequenceNumberForCard() {
        transmitSBlock(TpduT1Ex.buildSBlock(ITpduT1.SBlockType.RESYNCH))
    }

    private fun negotiateIfsd() {
        // ByteBuffer writes big-endian, so 512 goes out as 0x02 0x00, and the card must echo
        // exactly those two bytes.
        val data = ByteBuffer.allocate(Short.SIZE_BYTES).putShort(IFSD.toShort()).array()
        val response = transmitSBlock(TpduT1Ex.buildSBlock(ITpduT1.SBlockType.IFS, data))
        check(response.info.contentEquals(data)) { "IFSD was not negotiated" }
    }

    /**
     * A single attempt with no retry and no BWT multiplier, unlike sendReceiveErrorFree.
     */
    private fun transmitSBlock(block: TpduT1Ex): TpduT1Ex {
        require(block.type == ITpduT1.Type.S_BLOCK) { "Wrong block type: $block" }

        Logger.v(TAG) {
            "Sending TpduT1Ex ${block.type} ${block.rawTpdu.asHex()}"
        }
        val response = parseTpduT1Ex(spiTransport.sendReceive(block.rawTpdu))
        check(response.sBlockType == block.sBlockType) {
            "Wrong S-block type: got ${response.sBlockType}, expected ${block.sBlockType}"
        }
        check(response.hasResponseBit()) { "Received S-block does not contain response bit" }
        return response
    }

    private fun processBlock(block: TpduT1Ex, stream: ByteArrayOutputStream) {
        val response = sendReceiveErrorFree(block)
        when (response.type) {
            ITpduT1.Type.I_BLOCK -> {
                stream.write(response.info)
                // Expects the opposite bit next: a received bit of false means the next card
                // I-block must carry true.
                t1CardNextSequenceNumber = !response.sequenceNumberBit
                // While the more-data bit is set, an acknowledgement R-block asks for the next
                // chained block, and the recursion ends at an I-block without it.
                if (response.hasMoreDataBit())
                    processBlock(
                        TpduT1Ex.buildRBlock(
                            ITpduT1.RBlockType.ACKNOWLEDGEMENT,
                            t1CardNextSequenceNumber
                        ),
                        stream
                    )
            }

            ITpduT1.Type.R_BLOCK -> {
                val rBlockType = response.rBlockType
                // A differing bit acknowledges the sent block. For example, sending an I-block
                // with bit 0 and getting an R-block with bit 1 ends here, while an R-block with
                // bit 0 makes the code resend the same block.
                if (response.sequenceNumberBit != block.sequenceNumberBit)
                    check(rBlockType == ITpduT1.RBlockType.ACKNOWLEDGEMENT) {
                        "Received error-free R-block with unexpected type $rBlockType"
                    }
                else {
                    Logger.w(TAG) {
                        "Received R-block indicating an error, block type: $rBlockType"
                    }
                    processBlock(block, stream)
                }
            }

            ITpduT1.Type.S_BLOCK -> {
                // Card-initiated S-blocks must be requests; the code answers each one below with
                // the same type and info and the response bit set.
                check(!response.hasResponseBit()) { "Received unexpected S-block with response bit set" }
                val sBlockType = response.sBlockType
                if (sBlockType == ITpduT1.SBlockType.IFS) {
                    // The new IFSC replaces ParametersT1 while keeping the same sequence-bit
                    // lambda, so I-blocks built later use the new size.
                    val actualIfsc = ByteBuffer.wrap(response.info).getUShort().toInt()
                    setParametersT1(actualIfsc)
                    // Recursing lets processBlock handle whatever the card sends in reply to this
                    // response.
                    processBlock(
                        TpduT1Ex.buildSBlock(sBlockType, response.info, responseBit = true),
                        stream
                    )
                } else if (sBlockType == ITpduT1.SBlockType.WTX) {
                    // single() throws unless the info is exactly one byte; masking keeps the value
                    // in 0..255, so 0xFF gives 255 rather than -1.
                    bwtMultiplier = response.info.single().toInt() and 0xFF
                    processBlock(
                        TpduT1Ex.buildSBlock(sBlockType, response.info, responseBit = true),
                        stream
                    )
                } else if (sBlockType == ITpduT1.SBlockType.ABORT) {
                    processBlock(
                        TpduT1Ex.buildSBlock(sBlockType, response.info, responseBit = true),
                        stream
                    )
                    // The abort is acknowledged first, then the exchange fails with
                    // IllegalStateException.
                    error("Received abort request")
                }
            }

            else -> error("Unexpected block type: ${response.type}")
        }
    }

    private fun sendReceiveErrorFree(block: TpduT1Ex): TpduT1Ex {
        // S-block requests must use transmitSBlock; only response S-blocks, I-blocks and R-blocks
        // are retried here.
        require(block.type != ITpduT1.Type.S_BLOCK || block.hasResponseBit()) {
            "S-block request should not be processed with this method"
        }
        var block = block
        // i runs 1 to 3, so there are at most three attempts, and getNextErrorFreeBlock throws on
        // the third failure.
        for (i in 1 until TRY_COUNT) {
            Logger.v(TAG) {
                "Sending TpduT1Ex ${block.type} ${block.rawTpdu.asHex()}"
            }
            val receiveBuffer = try {
                // The multiplier is reset on read, so a retry after a WTX waits with multiplier 1.
                spiTransport.sendReceive(block.rawTpdu, nextBwtMultiplier)
            } catch (exception: SpiSendReceiveException) {
                block = getNextErrorFreeBlock(block, i, exception)
                continue
            }
            try {
                val response = parseTpduT1Ex(receiveBuffer)
                // A wrong card sequence bit counts as a failed attempt, just like a parse error,
                // and triggers the same recovery.
                if (response.type == ITpduT1.Type.I_BLOCK &&
                    response.sequenceNumberBit != t1CardNextSequenceNumber
                )
                    error("Received I-block with wrong sequence number bit: ${response.sequenceNumberBit}")
                return response
            } catch (exception: Exception) {
                block = getNextErrorFreeBlock(block, i, exception)
            }
        }
        error("This exception should never be thrown")
    }

    /**
     * After logging, the third failure throws IOException wrapping the cause. Otherwise a failed
     * I- or S-block is replaced by an OTHER_ERROR R-block that carries the card's expected bit,
     * asking for its last block again, and an R-block is resent unchanged.
     */
    private fun getNextErrorFreeBlock(currentBlock: TpduT1Ex, i: Int, exception: Exception) =
        Logger.w(TAG, exception) { "TpduT1Ex block transmit failed, attempt $i" }.let {
            if (i == TRY_COUNT - 1)
                throw IOException("TpduT1Ex block transmit attempts are expired", exception)
            val block = when (currentBlock.type!!) {
                ITpduT1.Type.I_BLOCK, ITpduT1.Type.S_BLOCK -> {
                    Logger.v(TAG) { "Asking to retransmit block" }
                    TpduT1Ex.buildRBlock(
                        ITpduT1.RBlockType.OTHER_ERROR, t1CardNextSequenceNumber
                    )
                }

                ITpduT1.Type.R_BLOCK -> currentBlock
            }
            block
        }

    companion object {
        /**
         * Also used by the top-level parse helpers below.
         */
        val TAG = SpiTransmitter::class.qualifiedName

        private const val IFSD = 512
        private const val TRY_COUNT = 4
    }
}

private fun parseCip(cip: ByteBuffer) =
    try {
        Cip.parse(cip)
    } catch (throwable: Throwable) {
        Logger.w(SpiTransmitter.TAG) { "CIP parsing failed, buffer: ${cip.asHex()}" }
        throw throwable
    }

/**
 * Logs the parsed block at verbose level. On any failure it logs the raw buffer and rethrows the
 * same throwable, so sendReceiveErrorFree's catch can start a retry.
 */
private fun parseTpduT1Ex(tpdu: ByteBuffer) =
    try {
        TpduT1Ex.parse(tpdu).also {
            Logger.v(SpiTransmitter.TAG) { "Received TpduT1Ex ${it.type} ${it.rawTpdu.asHex()}" }
        }
    } catch (throwable: Throwable) {
        Logger.w(SpiTransmitter.TAG) { "TpduT1Ex parsing failed, buffer: ${tpdu.asHex()}" }
        throw throwable
    }
