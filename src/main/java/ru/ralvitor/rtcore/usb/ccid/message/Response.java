package ru.ralvitor.rtcore.usb.ccid.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ralvitor.rtcore.exception.CcidException;

/**
 * CCID response message class, contains message handling logic.
 */
public class Response extends Message {
    /**
     * Holds only the header until it is complete. After that it is replaced by a buffer sized from
     * dwLength.
     */
    public Response() {
        mBuffer = ByteBuffer.allocate(HEADER_SIZE);
    }

    public void addData(final ByteBuffer data) throws CcidException {
        if (!isHeaderRead()) {
            // Strict "<": a chunk that exactly completes the header takes the header path. This
            // branch assumes data starts at position 0.
            if (mBuffer.position() + data.limit() < HEADER_SIZE) {
                mBuffer.put(data);
                return;
            }

            // Takes only the missing header bytes. With 4 bytes already buffered, a 64-byte chunk
            // gives 6 to the header and data's position moves to 6.
            final ByteBuffer header = data.slice();
            header.limit(HEADER_SIZE - mBuffer.position());
            data.position(header.limit());

            mBuffer.put(header);
            // The order must be set before getDataLength, or the length is read big-endian.
            mBuffer.order(ByteOrder.LITTLE_ENDIAN);
            final int length = getDataLength();
            // dwLength of 2^31 or more reads as a negative int.
            if (length < 0 || length > MAX_BLOCK_SIZE) {
                throw new CcidException("Bad data length: " + length);
            }

            final ByteBuffer oldBuffer = mBuffer;
            // Copies the full 10-byte header into the resized buffer, leaving the position at 10.
            // The new buffer is little-endian too, so dwLength still reads right.
            oldBuffer.position(0);
            mBuffer = ByteBuffer.allocate(HEADER_SIZE + getDataLength()).order(ByteOrder.LITTLE_ENDIAN);
            mBuffer.put(oldBuffer);
        }

        // Takes only what the declared length still needs. Surplus bytes stay in data past its new
        // position.
        final ByteBuffer buffer = data.slice();
        if (buffer.limit() > bytesLeft()) {
            buffer.limit(bytesLeft());
        }
        data.position(data.position() + buffer.limit());
        mBuffer.put(buffer);
    }

    public boolean isHeaderRead() {
        // Stays true after resizing, because the copied header leaves the position at 10 or more.
        return mBuffer.position() >= HEADER_SIZE;
    }

    public int bytesLeft() {
        // Before the header completes, this counts the missing header bytes, not payload bytes.
        return mBuffer.remaining();
    }

    /**
     * Returns the actual response type found in the first byte of the response being
     * processed. If that byte is zero, it is replaced with the expected response type,
     * which is then returned.
     */
    public CcidResponse getCcidResponse(final CcidResponse expectedCcidResponse) {
        final byte actualCcidResponseValue = mBuffer.get(MESSAGE_TYPE_OFFSET);
        if (actualCcidResponseValue == 0) {
            // Zero message type: store the expected value in bRspTypeCode
            mBuffer.put(MESSAGE_TYPE_OFFSET, expectedCcidResponse.getValue());
            return expectedCcidResponse;
        }
        return CcidResponse.fromValue(actualCcidResponseValue);
    }
}
