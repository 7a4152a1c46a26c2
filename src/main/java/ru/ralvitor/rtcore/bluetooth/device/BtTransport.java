package ru.ralvitor.rtcore.bluetooth.device;

import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.bluetooth.device.exception.BadDataBtException;
import ru.ralvitor.rtcore.bluetooth.device.exception.BrokenStreamBtException;
import ru.ralvitor.rtcore.bluetooth.device.exception.BtException;

/**
 * This class is used to send APDUs through Bluetooth connection and wait for reply from device.
 */
final class BtTransport {
    /**
     * Minimum time to wait for reply in milliseconds.
     */
    private static final int MIN_RECEIVE_TIME_MS = 15;
    /**
     * Expected time to wait for reply in milliseconds.
     */
    private static final int EXPECTED_RECEIVE_TIME_MS = 255;
    /**
     * Maximum time to wait for reply in milliseconds.
     */
    private static final int MAX_RECEIVE_TIME_MS = 2047;
    /**
     * Time to sleep between availability checks in milliseconds.
     */
    private static final int TIME_TO_WAIT_MS = 10;

    /**
     * Making this constructor private prohibits creation of the object.
     */
    private BtTransport() {}

    /**
     * Makes interruptible sleep.
     *
     * @param timeMs for how many milliseconds sleep.
     */
    static void interruptibleSleep(int timeMs) {
        try {
            // Once the flag is restored, a later Thread.sleep on this thread throws at once.
            // Further calls then return without pausing.
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            // Restore the interrupted flag, so that it will be handled later by respective threads.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This method sends APDU to existing connected device and waits for an answer.
     *
     * @param connection Bluetooth connection with device.
     * @param command APDU that will be sent to device.
     * @return device's response wrapped to @{@link Message}.
     * @throws BtException in case Bluetooth transfer error.
     */
    static Message transmit(BtConnection connection, Message command)
            throws BtException {
        send(connection, command);
        return receive(connection, command);
    }

    /**
     * Converts content of {@code command} to {@code byte[]} and sends it to device.
     *
     * @param connection Bluetooth connection with device.
     * @param command APDU to send.
     * @throws BrokenStreamBtException when error occurred while sending command to device.
     */
    private static void send(BtConnection connection, Message command)
            throws BrokenStreamBtException {
        final ByteBuffer buffer = command.getBuffer();
        final byte[] data = new byte[buffer.limit()];
        buffer.get(data, 0, data.length);
        connection.write(data);
    }

    /**
     * Waits for device reply and keeps waiting while the device replies with wait packets.
     * If it waits too long this method reestablishes Bluetooth connection. Also this method
     * parses byte stream into @{@link Message}, checks integrity of the reply and logical
     * consistency with {@code command}.
     *
     * @param connection Bluetooth connection with device
     * @param command APDU that was sent.
     * @throws BrokenStreamBtException in case of problems with Bluetooth connection.
     * @throws BadDataBtException when reply is broken or inconsistent with command or
     *          it doesn't have correct structure.
     */
    private static Message receive(BtConnection connection, Message command) throws BtException {
        // Holds bytes received but not yet parsed. It is local to one exchange, so any bytes after
        // the returned message are dropped.
        ByteBuffer responseStorage = ByteBuffer.allocate(1024);
        long startTimeMs;
        int available;
        boolean wasSleep = false;

        forEachPacket:
        while (true) {
            ByteBuffer rawMessage;
            ByteBuffer longTimeStorage = ByteBuffer.allocate(1024);
            // A complete message is looked for before reading more. Several messages delivered in
            // one read, such as wait packets followed by the reply, are all handled first.
            if ((rawMessage = Message.checkStartEnd(responseStorage, longTimeStorage)) != null) {
                responseStorage = longTimeStorage;

                // A cheap early check on the framed bytes; the exact size check happens after
                // unescaping.
                if (rawMessage.limit() < Header.HEADER_SIZE) {
                    throw new BadDataBtException("Wrong header size");
                }

                final Message received = Message.makeReplyMessage(rawMessage, command);

                if (received.isWaitPacket()) {
                    // Wait packets skip the CRC and ret checks, and the minimal sleep is rearmed
                    // for the next reply.
                    wasSleep = false;
                    continue forEachPacket;
                }
                received.checkCrc32();
                received.checkRet();

                return received;
            }

            available = connection.getBytesAvailable();

            // The timeout restarts each time this loop is entered, that is, after each chunk of
            // data is read.
            for (startTimeMs = System.currentTimeMillis(); 0 == available;
                 available = connection.getBytesAvailable()) {

                // Before any checks we should sleep minimal time, because most of the times
                // there will be no data immediately.
                if (!wasSleep) {
                    wasSleep = true;
                    interruptibleSleep(MIN_RECEIVE_TIME_MS);
                }

                final long elapsedMs = System.currentTimeMillis() - startTimeMs;
                // Up to 255 ms the thread only yields and keeps polling. Up to 2047 ms it polls
                // every 10 ms. Beyond that it gives up.
                if (elapsedMs <= EXPECTED_RECEIVE_TIME_MS) {
                    // Regular case, smaller run time compared to expected receive time.
                    Thread.yield();
                } else if (elapsedMs <= MAX_RECEIVE_TIME_MS) {
                    // Case when device takes more time to execute the command.
                    interruptibleSleep(TIME_TO_WAIT_MS);
                } else {
                    // Unexpected case, the device has not replied.
                    break;
                }
            }

            // If data is not ready - reconnect
            if (0 == available) {
                // The socket is replaced first, then the failure is reported as bad data. The
                // caller retries on that, so the next attempt uses the new socket.
                connection.reconnect();
                throw new BadDataBtException("No data available");
            }

            final byte[] packet = new byte[512];
            available = connection.read(packet);

            // The 1024-byte store bounds one reply, and overflow is reported as bad data.
            if (available > responseStorage.remaining()) {
                throw new BadDataBtException("Response is too long");
            }
            responseStorage.put(packet, 0, available);
        }
    }

}
