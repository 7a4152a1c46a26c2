/*
 * Builds and parses T=1 blocks held as a ByteBuffer of NAD, PCB, LEN, information and a one-byte
 * LRC, with the information bytes kept separately. Each builder writes the prologue and
 * information, appends the LRC computed over the buffer, and hands both to the private
 * constructor. The constructor validates the block by decoding its own PCB. parse runs the reverse
 * checks on incoming bytes, so built and parsed blocks answer the accessors alike.
 */
package ru.ralvitor.rtcore.usb.ccid.tpdut1;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.ralvitor.shared.utility.Utils;

class TpduT1Impl implements TpduT1 {
    // NAD, PCB and LEN bytes
    private static final int PROLOGUE_LENGTH = 3;

    private final byte[] mInfo;
    private final ByteBuffer mRawTpdu;

    /**
     * mRawTpdu must be assigned before the type checks because getType reads the PCB from it.
     * Position is reset because builders and parse pass the buffer with its position at the end;
     * the read-only view has its own position.
     */
    private TpduT1Impl(byte[] info, ByteBuffer rawTpdu) {
        mInfo = Objects.requireNonNull(info);
        mRawTpdu = rawTpdu.asReadOnlyBuffer();
        mRawTpdu.position(0);

        checkInformationLength(mInfo);

        if (Type.R_BLOCK == getType() && info.length != 0) {
            throw new IllegalArgumentException("R-block cannot contain information field");
        }
        if (Type.S_BLOCK == getType()) {
            checkSBlockInformationLength(info, getSBlockType());
        }
    }

    static List<TpduT1> buildIBlocks(byte[] info, ParametersT1 parametersT1) {
        List<TpduT1> blocks = new ArrayList<>();

        // Each chunk takes a fresh number from the sequence supplier, one call per block in order.
        // Every block but the last sets more-data: with two chunks, the first carries the flag and
        // the second ends the chain.
        List<byte[]> infoFields = ITpduT1.splitInfo(info, parametersT1.ifsc);
        for (int f = 0; f < infoFields.size(); ++f) {
            blocks.add(iBlock(infoFields.get(f),
                    parametersT1.sequenceSupplier.getNextT1SequenceNumber(),
                    f != infoFields.size() - 1));
        }

        return blocks;
    }

    static TpduT1 buildRBlock(boolean expectedIBlockSequenceNumber, RBlockType type) {
        ByteBuffer buffer = ByteBuffer.allocate(PROLOGUE_LENGTH + LRC_LENGTH);
        // LEN is 0, so the block is four bytes: NAD 0, PCB, LEN, LRC.
        buffer.put(nad()).put(ITpduT1.pcbRBlock(expectedIBlockSequenceNumber, type)).put((byte) 0);
        buffer.put(Utils.calcLrc(buffer));
        return new TpduT1Impl(new byte[]{}, buffer);
    }

    static TpduT1 buildSBlock(byte[] info, boolean responseBit, SBlockType type) {
        // Checked before allocating, so a bad length fails early; the constructor checks again on
        // the type decoded back from the PCB.
        checkSBlockInformationLength(info, type);

        ByteBuffer buffer = ByteBuffer.allocate(PROLOGUE_LENGTH + info.length + LRC_LENGTH);
        buffer.put(nad())
                .put(ITpduT1.pcbSBlock(responseBit, type))
                .put((byte) info.length)
                .put(info);
        buffer.put(Utils.calcLrc(buffer));
        return new TpduT1Impl(info, buffer);
    }

    static TpduT1 parse(ByteBuffer tpdu) {
        // A slice, so the block starts at index 0 and the caller's buffer position is left
        // unchanged.
        tpdu = tpdu.slice();

        // Check TPDU for parsing conditions
        if (tpdu.remaining() < PROLOGUE_LENGTH) {
            throw new IllegalArgumentException("Can not parse prologue fields");
        }

        // The LRC runs over the whole block, trailer included, and must come out 0 before any
        // field is read.
        if (0 != Utils.calcLrc(tpdu)) {
            throw new IllegalArgumentException("LRC is incorrect");
        }

        tpdu.get(); // NAD
        tpdu.get(); // PCB
        int len = tpdu.get() & 0xFF;
        if (0xFF == len) {
            throw new IllegalArgumentException("Reserved for future use value used in LEN field: " + len);
        }

        byte[] info = new byte[len];
        // A LEN larger than the bytes present makes these reads throw BufferUnderflowException. A
        // bare three-byte prologue with LEN 0 passes the checks above but still fails at the LRC
        // read.
        tpdu.get(info);
        tpdu.get(); // LRC

        // Bytes past the declared length are rejected, so the buffer must hold exactly one block.
        if (0 != tpdu.remaining()) {
            throw new IllegalArgumentException("TPDU parsing error");
        }

        return new TpduT1Impl(info, tpdu);
    }

    private static TpduT1 iBlock(byte[] info, boolean sequenceNumber, boolean moreData) {
        checkInformationLength(info);

        ByteBuffer buffer = ByteBuffer.allocate(PROLOGUE_LENGTH + info.length + LRC_LENGTH);
        buffer.put(nad())
                .put(ITpduT1.pcbIBlock(sequenceNumber, moreData))
                .put((byte) info.length)
                .put(info);
        buffer.put(Utils.calcLrc(buffer));
        return new TpduT1Impl(info, buffer);
    }

    private static void checkInformationLength(byte[] info) {
        if (info.length > MAX_INFORMATION_LENGTH) {
            throw new IllegalArgumentException("Data cannot fit into T1 block, data size: " + info.length);
        }
    }

    /**
     * IFS and WTX carry exactly one byte other than 0x00 and 0xFF; ABORT and RESYNCH carry none.
     */
    private static void checkSBlockInformationLength(byte[] info, SBlockType type) {
        switch (type) {
            case IFS:
            case WTX:
                if (info.length != 1) {
                    throw new IllegalArgumentException("Info in S-block of type " + type + " shall be 1 byte long, but is: " + info.length);
                }
                if (0 == info[0] || (byte) 0xFF == info[0]) {
                    throw new IllegalArgumentException("Reserved for future use value in info: " + info[0]);
                }
                break;
            case ABORT:
            case RESYNCH:
                if (info.length != 0) {
                    throw new IllegalArgumentException("Info in S-block of type " + type + " shall be 0 byte long, but is: " + info.length);
                }
                break;
            default:
                throw new IllegalArgumentException("Unexpected S-block type: " + type);
        }
    }

    private static byte nad() {
        return 0;
    }

    @Override
    public byte getNad() {
        return mRawTpdu.get(NAD_OFFSET);
    }

    @Override
    public byte getPcb() {
        return mRawTpdu.get(PCB_OFFSET);
    }

    @Override
    public byte[] getInfo() {
        return mInfo;
    }

    /**
     * The low five bits select the type: PCB 0xC1 is an S-block and masks to 0x01, IFS; codes
     * above 3 throw.
     */
    @Override
    public SBlockType getSBlockType() {
        if (Type.S_BLOCK != getType()) {
            throw new IllegalStateException("Wrong block type: " + getType());
        }
        byte type = (byte) (getPcb() & PCB_S_BLOCK_VALUE_MASK);
        for (SBlockType sBlockType : SBlockType.values()) {
            if (sBlockType.getValue() == type) {
                return sBlockType;
            }
        }
        throw new IllegalStateException("Unknown S-block type: " + type);
    }

    @Override
    public ByteBuffer getRawTpdu() {
        // A duplicate, so a caller moving its position or limit leaves the stored view intact;
        // getLrc depends on that view's limit.
        return mRawTpdu.duplicate();
    }

    @Override
    public byte getLrc() {
        return mRawTpdu.get(mRawTpdu.limit() - LRC_LENGTH);
    }

    @Override
    public short getCrc() {
        throw new UnsupportedOperationException("CRC is not supported");
    }
}
