package ru.ralvitor.rtcore.bluetooth.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ralvitor.rtcore.bluetooth.device.exception.BadDataBtException;

/**
 * This class is used to make header of Bluetooth command for token and to parse reply
 * headers from raw bluetooth bytes.
 *
 *  |1 1 1 1 1 1             1 2 2 2 2 2 2   2 3 3 3 3 3 3         3 4
 *  |3 4 5 6 7 8             2 0 1 2 3 4 5   6 7 8 9 0 1 2         1
 *   ---------------------------------------------------------------
 *  |Length               |Ver|Prot Ver |   Pid                      |
 *   ---------------------------------------------------------------
 *  |CRC32                                                          |
 *   ---------------------------------------------------------------
 *  |Packet number                        |Data Length              |
 *   ---------------------------------------------------------------
 *  |Ret                  |Rsrv                                     |
 *   ---------------------------------------------------------------
 *  |Data                                                           |
 *   ---------------------------------------------------------------
 */
class Header {
    /**
     * Sizes and offsets follow the layout above, and multi-byte fields are little-endian. For
     * example, packet number 0x0102 is stored as bytes 02 01 at offsets 8 and 9.
     */
    static final byte HEADER_SIZE = 16;
    static final byte HEADER_VERSION = 1;
    static final byte PROTOCOL_VERSION = 1;

    private static final int LENGTH_OFFSET = 0;
    private static final int VERSION_OFFSET = 1;
    private static final int PROTOCOL_VERSION_OFFSET = 2;
    private static final int PID_OFFSET = 3;
    private static final int CRC32_OFFSET = 4;
    private static final int PACKET_NUMBER_OFFSET = 8;
    private static final int DATA_LENGTH_OFFSET = 10;
    private static final int RET_OFFSET = 12;
    private static final int RESERVED_OFFSET = 13;

    private final ByteBuffer mBuffer = ByteBuffer.allocate(HEADER_SIZE);

    /**
     * Creates default command header with HEADER_SIZE, HEADER_VERSION and PROTOCOL_VERSION set.
     */
    Header() {
        // The byte order must be set for the later putInt, putShort and getShort calls.
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mBuffer.put(LENGTH_OFFSET, HEADER_SIZE);
        mBuffer.put(VERSION_OFFSET, HEADER_VERSION);
        mBuffer.put(PROTOCOL_VERSION_OFFSET, PROTOCOL_VERSION);
    }

    /**
     * Creates header from incoming data. This may be used to create header, which has not default
     * values in its fields.
     *
     * @param headerData bytes to create header from.
     */
    Header(byte[] headerData) {
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Expects exactly HEADER_SIZE bytes. More throws BufferOverflowException; fewer leave the
        // trailing fields zero.
        mBuffer.put(headerData);
    }

    /**
     * Calculates crc32 from @{@code data}.
     *
     * @param crc32 previous value or zero if it is the first use.
     * @param data bytes to compute hash from.
     * @param length length of data.
     * @return computed crc32.
     */
    private static int crc32(int crc32, byte[] data, int length) {
        // A bitwise CRC with no final inversion. Each data bit is shifted in at the low end, most
        // significant bit first. The polynomial is applied before the shift when the top bit is
        // set. The seed lets two buffers be chained.
        for (int i = 0; i != length; i++) {
            byte curElem = data[i];
            for (int j = 0; j != 8; j++) {
                if ((crc32 & 0x80000000) == 0x80000000) {
                    crc32 ^= 0xDEBB20E3;
                }
                // Shift left by 1.
                crc32 <<= 1;
                if ((curElem & 0x80) == 0x80) {
                    crc32++;
                }
                // The compound shift narrows back to a byte, dropping the bit just consumed.
                curElem <<= 1;
            }
        }
        return crc32;
    }

    /**
     * Calculates crc32 of {@code header} with {@code data}.
     *
     * @param header to calculate hash from.
     * @param data to calculate hash from.
     * @return crc32 of {@code header} and {@code data}.
     */
    static int crc32(Header header, ByteBuffer data) {
        // The CRC covers the header with its CRC field zeroed, then the data. The field is
        // restored afterwards, so the header is left unchanged.
        final int crcLocal = header.getCrc32();
        header.setCrc32(0x0);
        int crc32 = crc32(0, header.mBuffer.array(), header.mBuffer.limit());
        // Reads the backing array from index 0 up to limit, so the data must start at array offset
        // 0.
        crc32 = crc32(crc32, data.array(), data.limit());
        header.setCrc32(crcLocal);
        return crc32;
    }

    ByteBuffer getBuffer() {
        // A read-only view at position 0, so escaping it cannot change the header.
        return mBuffer.asReadOnlyBuffer();
    }

    byte getVersion() {
        return mBuffer.get(VERSION_OFFSET);
    }

    byte getProtocolVersion() {
        return mBuffer.get(PROTOCOL_VERSION_OFFSET);
    }

    Pid getPid() throws BadDataBtException {
        return Pid.fromValue(mBuffer.get(PID_OFFSET));
    }

    void setPid(Pid pid) {
        mBuffer.put(PID_OFFSET, pid.getValue());
    }

    @SuppressWarnings("WeakerAccess")
    int getCrc32() {
        return mBuffer.getInt(CRC32_OFFSET);
    }

    void setCrc32(int crc32) {
        mBuffer.putInt(CRC32_OFFSET, crc32);
    }

    short getPacketNumber() {
        return mBuffer.getShort(PACKET_NUMBER_OFFSET);
    }

    void setPacketNumber(short packetNumber) {
        mBuffer.putShort(PACKET_NUMBER_OFFSET, packetNumber);
    }

    short getDataLength() {
        return mBuffer.getShort(DATA_LENGTH_OFFSET);
    }

    void setDataLength(short length) {
        mBuffer.putShort(DATA_LENGTH_OFFSET, length);
    }

    Pid getRet() throws BadDataBtException {
        // Ret values share the Pid codes, and an unknown value throws BadDataBtException.
        return Pid.fromValue(mBuffer.get(RET_OFFSET));
    }

    void setRet(Pid ret) {
        mBuffer.put(RET_OFFSET, ret.getValue());
    }

    byte[] array() {
        return mBuffer.array();
    }

    int limit() {
        return mBuffer.limit();
    }

    /**
     * This enum contains possible values of Pid from Bluetooth command header.
     */
    enum Pid {
        SYNCHRONIZE_COMMAND((byte) 0x01),
        TRANSMIT_COMMAND((byte) 0x02),
        WAIT_PACKET((byte) 0x0c),
        ZERO((byte) 0x00);

        private final byte mValue;

        Pid(byte value) {
            mValue = value;
        }

        /**
         * Any unknown value is treated as bad data, which the transmit loop retries.
         */
        static Pid fromValue(byte value) throws BadDataBtException {
            for (Pid v : Pid.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            throw new BadDataBtException("Unexpected pid value: " + value);
        }

        byte getValue() {
            return mValue;
        }
    }
}
