/*
 * Builds and decodes the PCB control byte of T=1 blocks. The static helpers set the block-kind
 * bits and OR in the flags and type code for each kind. The default accessors decode any
 * implementation's getPcb() the same way, type first. Each accessor throws IllegalStateException
 * when asked for a flag or code that the block's kind lacks.
 */
package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import java.nio.ByteBuffer;
import java.util.List;

import ru.ralvitor.shared.utility.Utils;

public interface ITpduT1 {
    /**
     * The top two PCB bits pick the block kind; the two VALUE masks keep the low bits that carry
     * an R-block or S-block type code.
     */
    int PCB_BLOCK_TYPE_MASK = 0b1100_0000;
    int PCB_R_BLOCK_VALUE_MASK = 0b0010_1111;
    int PCB_S_BLOCK_VALUE_MASK = 0b0001_1111;
    int NAD_OFFSET = 0;
    int PCB_OFFSET = NAD_OFFSET + 1;
    int LRC_LENGTH = 1;
    int CRC_LENGTH = 2;

    /**
     * Starts from the I-block kind pattern and ORs in the sequence flag at Utils.setBit position 7
     * and the more-data flag at position 6, the same positions hasMoreDataBit and
     * getSequenceNumberBit read back.
     */
    static byte pcbIBlock(boolean sequenceNumber, boolean moreData) {
        final int I_BLOCK_SEQUENCE_NUMBER_BIT_POSITION = 7;
        final int I_BLOCK_MORE_DATA_BIT_POSITION = 6;
        byte pcb = PcbMask.I_BLOCK.getValue();
        pcb |= Utils.setBit(I_BLOCK_SEQUENCE_NUMBER_BIT_POSITION, sequenceNumber);
        pcb |= Utils.setBit(I_BLOCK_MORE_DATA_BIT_POSITION, moreData);
        return pcb;
    }

    /**
     * The sequence flag here is that of the I-block expected next, at position 5, where
     * getSequenceNumberBit reads it for R-blocks; the type code fills the low bits.
     */
    static byte pcbRBlock(boolean expectedIBlockSequenceNumber, RBlockType type) {
        final int R_BLOCK_SEQUENCE_NUMBER_BIT_POSITION = 5;
        byte pcb = PcbMask.R_BLOCK.getValue();
        pcb |= Utils.setBit(R_BLOCK_SEQUENCE_NUMBER_BIT_POSITION, expectedIBlockSequenceNumber);
        pcb |= type.getValue();
        return pcb;
    }

    /**
     * The response flag sits at position 6, which hasResponseBit tests; the type code is ORed into
     * the low bits and read back through PCB_S_BLOCK_VALUE_MASK.
     */
    static byte pcbSBlock(boolean responseBit, ISBlockType type) {
        final int S_BLOCK_RESPONSE_BIT_POSITION = 6;
        byte pcb = PcbMask.S_BLOCK.getValue();
        pcb |= Utils.setBit(S_BLOCK_RESPONSE_BIT_POSITION, responseBit);
        pcb |= type.getValue();
        return pcb;
    }

    static List<byte[]> splitInfo(byte[] info, int maxInformationLength) {
        return Utils.splitByteArray(info, maxInformationLength);
    }

    /**
     * Only the masked top two bits decide, and any pattern other than the R and S ones counts as
     * an I-block: PCB 0x40 masks to 0x40, matches neither, and yields I_BLOCK.
     */
    default Type getType() {
        byte blockType = (byte) (getPcb() & PCB_BLOCK_TYPE_MASK);
        if (PcbMask.R_BLOCK.getValue() == blockType) {
            return Type.R_BLOCK;
        } else if (PcbMask.S_BLOCK.getValue() == blockType) {
            return Type.S_BLOCK;
        } else {
            return Type.I_BLOCK;
        }
    }

    byte[] getInfo();

    byte getPcb();

    byte getNad();

    default boolean hasMoreDataBit() {
        if (Type.I_BLOCK != getType()) {
            throw new IllegalStateException("More data bit is present only in I-block");
        }
        return 0 != (getPcb() & Utils.setBit(6));
    }

    /**
     * The flag sits at a different position for each kind, so the type is decoded first; S-blocks
     * have no sequence number and throw.
     */
    default boolean getSequenceNumberBit() {
        switch (getType()) {
            case I_BLOCK:
                return 0 != (getPcb() & Utils.setBit(7));
            case R_BLOCK:
                return 0 != (getPcb() & Utils.setBit(5));
            default:
                throw new IllegalStateException("Sequence number bit is present only in I-block and R-block");
        }
    }

    default boolean hasResponseBit() {
        if (Type.S_BLOCK != getType()) {
            throw new IllegalStateException("Response bit is present only in S-block");
        }
        return 0 != (getPcb() & Utils.setBit(6));
    }

    ISBlockType getSBlockType();

    /**
     * PCB 0x81 masks to 0x80 for the kind check and to 0x01 for the code, giving RC_PARITY_ERROR;
     * a masked code outside 0 to 2 makes byValue throw.
     */
    default RBlockType getRBlockType() {
        if (Type.R_BLOCK != getType()) {
            throw new IllegalStateException("Wrong block type: " + getType());
        }
        byte type = (byte) (getPcb() & PCB_R_BLOCK_VALUE_MASK);
        return RBlockType.byValue(type);
    }

    ByteBuffer getRawTpdu();

    byte getLrc();

    short getCrc();

    enum Type {
        I_BLOCK,
        R_BLOCK,
        S_BLOCK
    }

    enum PcbMask {
        I_BLOCK((byte) 0b0),
        R_BLOCK((byte) 0b1000_0000),
        S_BLOCK((byte) 0b1100_0000);

        private final byte mValue;

        PcbMask(byte value) {
            mValue = value;
        }

        public byte getValue() {
            return mValue;
        }
    }

    enum RBlockType {
        ACKNOWLEDGEMENT(0x0),
        RC_PARITY_ERROR(0x1),
        OTHER_ERROR(0x2);

        private final byte mValue;

        RBlockType(int value) {
            mValue = (byte) value;
        }

        public byte getValue() {
            return mValue;
        }

        public static RBlockType byValue(byte value) {
            for (RBlockType rBlockType : values()) {
                if (rBlockType.mValue == value) {
                    return rBlockType;
                }
            }
            throw new IllegalStateException("Unknown R-block type: " + value);
        }
    }

    interface ISBlockType {
        byte getValue();
    }

    enum SBlockType implements ISBlockType {
        RESYNCH(0x0),
        IFS(0x1),
        ABORT(0x2),
        WTX(0x3);

        private final byte mValue;

        SBlockType(int value) {
            mValue = (byte) value;
        }

        @Override
        public byte getValue() {
            return mValue;
        }
    }
}
