/*
 * Builds ISO 7816-4 short command APDUs laid out as CLA INS P1 P2, then optional Lc with data,
 * then optional Le, and keeps each one in a read-only buffer. The static factories cover the
 * header-only, Le-only, data-only and data-plus-Le cases, and wrap adopts an existing buffer. The
 * constructor resets the position to 0, so both accessors see the whole command.
 */
package ru.ralvitor.rtcore.reader.card;

import java.nio.ByteBuffer;

public class Apdu {
    private Apdu(ByteBuffer data) {
        mData = data.asReadOnlyBuffer();
        // The factories leave the position at the end after writing, so without this rewind
        // remaining would be 0. For wrap, bytes before the caller's position are included, up to
        // the caller's limit.
        mData.position(0);
    }

    public static Apdu wrap(ByteBuffer data) {
        return new Apdu(data);
    }

    /**
     * Five bytes: the header plus a zero length byte in the Le slot.
     */
    public static Apdu t0(int cla, int ins, int p1, int p2) {
        ByteBuffer res = ByteBuffer.allocate(HEADER_SIZE + LE_SIZE);
        res.put((byte) cla).put((byte) ins).put((byte) p1).put((byte) p2).put((byte) 0);
        return new Apdu(res);
    }

    /**
     * Lc is the data length, which checkDataSize keeps at 255 or less so it fits one byte; 3 data
     * bytes give 4 + 1 + 3 = 8 bytes.
     */
    public static Apdu t0t1(int cla, int ins, int p1, int p2, byte[] data) {
        checkDataSize(data);
        ByteBuffer res = ByteBuffer.allocate(HEADER_SIZE + LC_SIZE + data.length);
        res.put((byte) cla).put((byte) ins).put((byte) p1).put((byte) p2).put((byte) data.length).put(data);
        return new Apdu(res);
    }

    /**
     * le is cut to its low 8 bits, so 256 is encoded as 0.
     */
    public static Apdu t0t1(int cla, int ins, int p1, int p2, int le) {
        ByteBuffer res = ByteBuffer.allocate(HEADER_SIZE + LE_SIZE);
        res.put((byte) cla).put((byte) ins).put((byte) p1).put((byte) p2).put((byte) le);
        return new Apdu(res);
    }

    public static Apdu t1(int cla, int ins, int p1, int p2) {
        // Header only, four bytes.
        ByteBuffer res = ByteBuffer.allocate(HEADER_SIZE);
        res.put((byte) cla).put((byte) ins).put((byte) p1).put((byte) p2);
        return new Apdu(res);
    }

    /**
     * Has both Lc with data and a trailing Le byte.
     */
    public static Apdu t1(int cla, int ins, int p1, int p2, byte[] data, int le) {
        checkDataSize(data);
        ByteBuffer res = ByteBuffer.allocate(HEADER_SIZE + LC_SIZE + data.length + LE_SIZE);
        res.put((byte) cla).put((byte) ins).put((byte) p1).put((byte) p2).put((byte) data.length).put(data).put((byte) le);
        return new Apdu(res);
    }

    private static void checkDataSize(byte[] bytes) {
        // 255 is the largest value a one-byte Lc can hold.
        if (bytes.length > MAX_SHORT_APDU_COMMAND_LENGTH) {
            throw new IllegalArgumentException("Data cannot fit into short apdu, data size: " + bytes.length);
        }
    }

    public byte[] asBytes() {
        byte[] res = new byte[mData.remaining()];
        // Copies the remaining bytes, then rewinds to 0 so that repeated calls return the same
        // command.
        mData.get(res).position(0);
        return res;
    }

    public ByteBuffer asByteBuffer() {
        // The duplicate shares content with this buffer and stays read-only, but has its own
        // position, so callers cannot move mData's position.
        return mData.duplicate();
    }

    private final ByteBuffer mData;

    public static final int SW1SW2_SIZE = 2;
    /**
     * SW1SW2 is not included
     */
    public static final int MAX_SHORT_APDU_RESPONSE_LENGTH = 256;
    /**
     * Largest data length a one-byte Lc allows.
     */
    public static final int MAX_SHORT_APDU_COMMAND_LENGTH = 255;

    private static final int HEADER_SIZE = 4;
    private static final int LC_SIZE = 1;
    private static final int LE_SIZE = 1;

    /**
     * get truncates to a signed byte, so GET_RESPONSE 0xC0 yields -64, while getInt keeps 192.
     */
    public enum Ins {
        GET_RESPONSE(0xC0),
        GET_DATA(0xCA),
        PUT_DATA(0xDA);

        Ins(int value) {
            mValue = value;
        }

        public byte get() {
            return (byte)mValue;
        }

        public int getInt() {
            return mValue;
        }

        private final int mValue;
    }
}
