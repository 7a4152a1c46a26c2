/*
 * Exposes T=1 block construction and parsing through a companion object, with each factory passing
 * its arguments straight to TpduT1ExImpl.
 */
package ru.ralvitor.rtcore.spi.tpdut1ex

import java.nio.ByteBuffer

import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ITpduT1
import ru.ralvitor.rtcore.usb.ccid.tpdut1.ParametersT1

internal interface TpduT1Ex : ITpduT1 {
    companion object {
        const val IFSD = 512
        const val DEFAULT_IFSC = 8

        /**
         * The APDU is handed over as raw bytes, and the result is a list because one APDU can
         * produce several I-blocks.
         */
        fun buildIBlocks(apdu: Apdu, parametersT1: ParametersT1): List<TpduT1Ex> =
            TpduT1ExImpl.buildIBlocks(apdu.asBytes(), parametersT1)

        /**
         * By default the info field is empty and the response bit is false.
         */
        fun buildSBlock(
            type: ITpduT1.ISBlockType,
            info: ByteArray = byteArrayOf(),
            responseBit: Boolean = false
        ): TpduT1Ex = TpduT1ExImpl.buildSBlock(info, responseBit, type)

        /**
         * The arguments are passed to TpduT1ExImpl in the reverse order.
         */
        fun buildRBlock(type: ITpduT1.RBlockType, expectedIBlockSequenceNumber: Boolean): TpduT1Ex =
            TpduT1ExImpl.buildRBlock(expectedIBlockSequenceNumber, type)

        fun parse(tpdu: ByteBuffer): TpduT1Ex = TpduT1ExImpl.parse(tpdu)
    }
}
