/*
 * Reads CCID interrupt messages from a reader's interrupt endpoint, one blocking read per call.
 * The constructor acquires the reader's USB connection and binds a UsbRequest to the endpoint;
 * close releases that connection. receiveInterrupt queues the request, waits for it on the same
 * connection, then parses the received bytes into a Message. Either the message or any failure is
 * wrapped in a ReceiveResult, so failures surface only when getMessage is called.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.usb.UsbPcscReader;

/**
 * Class that allows to synchronously receive interrupts from reader.
 * Usb interface handling is incapsulated here.
 * Important usage notes:
 * 1) Access to this class is a synchronous operation
 * 2) This class assumes that communication with a physical reader has been started
 *  by {@link UsbPcscReader.UsbPhysicalReader}
 */
public class InterruptReceiver implements AutoCloseable {
    private final UsbPcscReader.UsbPhysicalReader mUsbPhysicalReader;
    private final UsbEndpoint mInterruptEndpoint;
    /**
     * One request object serves every read; it is initialized in the constructor before any queue
     * call.
     */
    private final UsbRequest mInterruptRequest = new UsbRequest();

    public InterruptReceiver(UsbPcscReader.UsbPhysicalReader usbPhysicalReader) throws PcscException {
        mUsbPhysicalReader = Objects.requireNonNull(usbPhysicalReader);
        mInterruptEndpoint = Objects.requireNonNull(mUsbPhysicalReader.getInterruptEndpoint());
        mInterruptRequest.initialize(mUsbPhysicalReader.acquireUsbConnection(), mInterruptEndpoint);
    }

    /*
     * This is a synchronous method and it will block.
     */
    public ReceiveResult receiveInterrupt() {
        // A fresh buffer per call, sized to the endpoint's maximum packet size.
        ByteBuffer buffer = ByteBuffer.allocate(mInterruptEndpoint.getMaxPacketSize());
        // On API 26 and later the ByteBuffer overload is used, which advances the buffer position
        // by the bytes received; older versions pass an explicit length.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? !mInterruptRequest.queue(buffer)
                : !mInterruptRequest.queue(buffer, buffer.limit())) {
            return ReceiveResult.error(new RuntimeException("Queueing operation failed"));
        }

        // requestWait returns the next completed request on the connection; any request other than
        // this one is reported as an error, not retried.
        if (!mInterruptRequest.equals(mUsbPhysicalReader.getUsbConnection().requestWait())) {
            return ReceiveResult.error(new RuntimeException("Can not get request result"));
        }

        try {
            // Only bytes up to the buffer position are parsed; an empty read makes parse fail at
            // index 0, which the catch below turns into an error result.
            return ReceiveResult.success(
                    Message.parse(Arrays.copyOf(buffer.array(), buffer.position())));
        } catch (Exception e) {
            return ReceiveResult.error(e);
        }
    }

    @Override
    public void close() throws PcscException {
        mUsbPhysicalReader.releaseUsbConnection();
    }

    public static class ReceiveResult {
        @Nullable
        private final Message mMessage;
        @Nullable
        private final RuntimeException mException;

        private ReceiveResult(@Nullable Message message, @Nullable Exception exception) {
            mMessage = message;
            // Any exception, checked or unchecked, is wrapped so getMessage can rethrow it without
            // a throws clause.
            mException = exception != null ? new RuntimeException(exception) : null;
            if (message == null && exception == null) {
                throw new IllegalArgumentException("Both message end exception are null");
            }
        }

        public static ReceiveResult error(Exception exception) {
            return new ReceiveResult(null, exception);
        }

        public static ReceiveResult success(Message message) {
            return new ReceiveResult(message, null);
        }

        /**
         * Rethrows the stored failure; otherwise returns the message, which the constructor
         * guarantees is non-null when no exception is set.
         */
        public Message getMessage() {
            if (mException != null) {
                throw mException;
            }
            return Objects.requireNonNull(mMessage);
        }
    }

    public static class Message {
        /**
         * Bit 0 of byte 1 of a slot-change message, read by isSlot0Present; bit 1 below is read by
         * isSlot0StateChanged.
         */
        public final static byte CURRENT_STATE_MASK = (1 << 0);
        public final static byte CHANGED_STATUS_MASK = (1 << 1);
        private final CcidInterrupt mType;
        private final byte[] mBytes;

        private Message(final CcidInterrupt type, final byte[] bytes) {
            mType = Objects.requireNonNull(type);
            mBytes = Objects.requireNonNull(bytes);
        }

        public static Message parse(final byte[] bytes) {
            // The first byte selects the type and an unknown one throws; the length must then
            // equal that type's fixed size, e.g. a slot-change message must be exactly 2 bytes.
            CcidInterrupt type = CcidInterrupt.fromValue(bytes[0]);
            if (type.getMessageSize() != bytes.length) {
                throw new IllegalArgumentException("Can not parse interrupt message: " + type);
            }
            return new Message(type, bytes);
        }

        public CcidInterrupt getType() {
            return mType;
        }

        public boolean isSlot0Present() {
            if (CcidInterrupt.RDR_to_PC_NotifySlotChange != getType()) {
                throw new IllegalStateException("Wrong message type: " + getType());
            }
            // Example: byte 1 equal to 0x03 sets both bits, so this and isSlot0StateChanged both
            // return true; 0x02 gives false here and true there.
            return (mBytes[1] & CURRENT_STATE_MASK) != 0;
        }

        public boolean isSlot0StateChanged() {
            if (CcidInterrupt.RDR_to_PC_NotifySlotChange != getType()) {
                throw new IllegalStateException("Wrong message type: " + getType());
            }
            return (mBytes[1] & CHANGED_STATUS_MASK) != 0;
        }
    }
}
