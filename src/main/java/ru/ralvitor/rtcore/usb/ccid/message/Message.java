/*
 * Holds a CCID message in a ByteBuffer with a 10-byte header and fixed field offsets; subclasses
 * create the buffer and set its byte order, and the getters read fields by absolute offset.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

import java.nio.ByteBuffer;

/**
 * Generic CCID message base class, introducing general structure applicable for all types
 * of commands and responses.
 */
public class Message {
    public static final byte STATUS_FAILED = 1 << 6;
    public final static byte STATUS_EXTENSION = (byte)(1 << 7);

    public static final byte POWER_AUTOMATIC = 0;
    public static final byte POWER_5V = 1;
    public static final byte POWER_3V = 2;
    public static final byte POWER_1_8V = 3;

    public static final byte PROTOCOL_NUM_T0 = 0;
    public static final byte PROTOCOL_NUM_T1 = 1;

    static final int MESSAGE_TYPE_OFFSET = 0;
    static final int DATA_LENGTH_OFFSET = 1;
    static final int SLOT_OFFSET = 5;
    static final int SEQUENCE_OFFSET = 6;

    static final int STATUS_OFFSET = 7;
    static final int ERROR_OFFSET = 8;

    /**
     * Offset 7 is shared: responses carry status there, while each command kind puts its own
     * one-byte field there.
     */
    static final int POWER_SELECT_OFFSET = 7;
    static final int PROTOCOL_NUM_OFFSET = 7;
    static final int CLOCK_COMMAND_OFFSET = 7;
    static final int BWI_OFFSET = 7;

    static final int DATA_OFFSET = 10;

    static final int HEADER_SIZE = 10;
    /**
     * MAX_SIZE is therefore 10 + 65546 = 65556 bytes.
     */
    static final int MAX_BLOCK_SIZE = 65546;
    public static final int MAX_SIZE = HEADER_SIZE + MAX_BLOCK_SIZE;

    /**
     * Package-private and assigned by subclasses; getDataLength relies on them having set
     * little-endian order.
     */
    ByteBuffer mBuffer;

    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    public int getDataLength() {
        return mBuffer.getInt(DATA_LENGTH_OFFSET);
    }

    public ByteBuffer getData() {
        // Moves the shared buffer's position to the data start as a side effect; the read-only
        // slice covers offset 10 up to the limit.
        mBuffer.position(DATA_OFFSET);
        return mBuffer.slice().asReadOnlyBuffer();
    }

    public byte getStatus() {
        return mBuffer.get(STATUS_OFFSET);
    }

    public byte getSlot() {
        return mBuffer.get(SLOT_OFFSET);
    }

    public byte getSequence() {
        return mBuffer.get(SEQUENCE_OFFSET);
    }

    public byte getError() {
        return mBuffer.get(ERROR_OFFSET);
    }
}
