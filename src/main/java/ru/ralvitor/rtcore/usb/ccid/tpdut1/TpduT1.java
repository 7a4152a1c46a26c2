/*
 * Public entry point for building and parsing T=1 blocks; each factory forwards to TpduT1Impl, and
 * getSBlockType is narrowed to the SBlockType enum.
 */
package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import java.nio.ByteBuffer;
import java.util.List;

import ru.ralvitor.rtcore.reader.card.Apdu;

public interface TpduT1 extends ITpduT1 {
    /**
     * 254, because parse rejects 0xFF in LEN.
     */
    int MAX_INFORMATION_LENGTH = 0xFF - 1;

    static List<TpduT1> buildIBlocks(Apdu apdu, ParametersT1 parametersT1) {
        return TpduT1Impl.buildIBlocks(apdu.asBytes(), parametersT1);
    }

    /**
     * The empty form suits ABORT and RESYNCH; the one-byte form suits IFS and WTX, as
     * checkSBlockInformationLength demands.
     */
    static TpduT1 buildSBlock(boolean responseBit, SBlockType type) {
        return TpduT1Impl.buildSBlock(new byte[]{}, responseBit, type);
    }

    static TpduT1 buildSBlock(byte info, boolean responseBit, SBlockType type) {
        return TpduT1Impl.buildSBlock(new byte[]{info}, responseBit, type);
    }

    static TpduT1 buildRBlock(boolean expectedIBlockSequenceNumber, RBlockType type) {
        return TpduT1Impl.buildRBlock(expectedIBlockSequenceNumber, type);
    }

    static TpduT1 parse(ByteBuffer tpdu) {
        return TpduT1Impl.parse(tpdu);
    }

    @Override
    SBlockType getSBlockType();
}
