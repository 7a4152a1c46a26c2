/*
 * Assembles a PPS request in a fixed six-byte buffer: the PPSS byte, then PPS0 with the protocol
 * number in its low four bits, then an optional PPS1 carrying the byte passed to setFD, then a PCK
 * check byte from Utils.calcLrc.
 */
package ru.ralvitor.rtcore.reader.card;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import ru.ralvitor.shared.utility.Utils;

public class PpsBuilder {
    public final static byte PPSS = (byte) 0xff;
    private static final int PPS_MAX_SIZE = 6;
    private final ByteBuffer mData = ByteBuffer.allocate(PPS_MAX_SIZE);

    private final byte mTransmissionProtocolNumber;

    @Nullable
    private Byte mPps1;

    public PpsBuilder(byte transmissionProtocolNumber) {
        mTransmissionProtocolNumber = transmissionProtocolNumber;
    }

    private static byte calcPck(ByteBuffer data) {
        return Utils.calcLrc(data);
    }

    public PpsBuilder setFD(byte fd) {
        mPps1 = fd;
        return this;
    }

    public ByteBuffer build() {
        final int PPS0_POS = 1;
        mData.put(PPSS);
        mData.put((byte) (mTransmissionProtocolNumber & 0xf));
        if (null != mPps1) {
            mData.put(mPps1);
            // PPS1 has been appended, so PPS0 at index 1 is rewritten in place with
            // Utils.setBit(5) ORed in to mark that PPS1 follows.
            mData.put(PPS0_POS, (byte) (mData.get(PPS0_POS) | Utils.setBit(5)));
        }
        mData.put(calcPck(mData));

        // Returns the builder's own buffer, set so that position 0 to limit covers exactly the
        // written bytes: three without PPS1, four with it.
        mData.limit(mData.position());
        mData.position(0);
        return mData;
    }
}
