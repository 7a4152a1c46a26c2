package ru.ralvitor.rtcore.bluetooth.device;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

import ru.ralvitor.rtcore.bluetooth.device.exception.BadDataBtException;

/**
 * This class provides properly formatted Bluetooth message that consists of @{@link Header}
 * and APDU. It also provides API to parse raw bytes from device to
 * Bluetooth command and check its integrity.
 *
 * Bluetooth messages look like:
 * |-----|---------|-----|
 * |START| COMMAND | END |
 *
 * START is `:` and END is the line feed byte; special bytes inside COMMAND are escaped.
 *
 * COMMAND:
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
class Message {
    private static final byte FIRST_BYTE = ':';
    private static final byte LAST_BYTE = '\n';
    private static final byte SLASH_BYTE = '\\';
    private static final byte DOLLAR_BYTE = '$';
    /**
     * 'c' and 'n' follow a backslash in place of the start and end bytes. A raw ':' or line feed
     * therefore never appears inside an escaped body, so the framing bytes are unambiguous.
     */
    private static final byte ESCAPED_FIRST_BYTE = 'c';
    private static final byte ESCAPED_LAST_BYTE = 'n';
    private static final HashSet<Byte> sEscapeSymbols = new HashSet<>(Arrays.asList(
            FIRST_BYTE,
            LAST_BYTE,
            SLASH_BYTE,
            DOLLAR_BYTE));

    private final Header mHeader;
    private final ByteBuffer mCommand;
    /**
     * For command messages, this holds the escaped, framed packet. For replies, it holds the
     * unescaped frame, including the start and end bytes.
     */
    private ByteBuffer mData;

    /**
     * Creates command message, containing {@code command} and corresponding @{@link Header}
     * with {@code pid}.
     *
     * @param pid of command.
     * @param command apdu.
     * @param packetNumber packet number that this command should match to.
     */
    private Message(Header.Pid pid, ByteBuffer command, short packetNumber) {
        mCommand = Objects.requireNonNull(command);
        mHeader = new Header();

        mHeader.setDataLength((short) mCommand.limit());
        mHeader.setPacketNumber(packetNumber);
        mHeader.setPid(pid);
        // The CRC is set last because it covers the length, packet number and pid set above.
        mHeader.setCrc32(Header.crc32(mHeader, mCommand));

        makePacket();
    }

    /**
     * Creates reply message that is parsed from raw bytes in {@code rawMessage}.
     *
     * @param rawMessage byte stream.
     * @throws BadDataBtException when @{@code rawMessage} has incorrect structure.
     */
    private Message(ByteBuffer rawMessage) throws BadDataBtException {
        // Unescaping never grows the data, so the raw size is enough.
        mData = ByteBuffer.allocate(rawMessage.limit());
        unescape(rawMessage, mData);

        final int messageSize = mData.limit();
        // The start and end bytes stay in the unescaped frame, hence the +2. For example, a
        // 20-byte frame gives a 16-byte header at offset 1 and 2 data bytes at offset 17.
        if (messageSize < Header.HEADER_SIZE + 2) {
            throw new BadDataBtException("Wrong message size");
        }
        final byte[] header = new byte[Header.HEADER_SIZE];
        mData.position(1);
        mData.get(header, 0, header.length);

        mHeader = new Header(header);
        mCommand = ByteBuffer.allocate(messageSize - Header.HEADER_SIZE - 2);
        mCommand.put(mData.array(), Header.HEADER_SIZE + 1, mCommand.limit());
    }

    static Message makeCommandMessage(Header.Pid pid, ByteBuffer command, short packetNumber) {
        return new Message(pid, command, packetNumber);
    }

    /**
     * Creates reply message and checks its consistency with corresponding command.
     *
     * @see #checkConsistency(Message)
     */
    static Message makeReplyMessage(ByteBuffer rawMessage, Message command)
            throws BadDataBtException {
        final Message result = new Message(rawMessage);
        result.checkConsistency(command);
        return result;
    }

    /**
     * Escapes raw bytes from {@code from} to {@code to}. For each byte, which equals to first
     * byte, last byte, `\` or `$`, it puts prefixing `\`, that escapes it from being interpreted
     * in specific way. First and last bytes are additionally replaced with `c` and `n`.
     *
     * @param from ByteBuffer to be escaped.
     * @param to ByteBuffer to place escaping bytes.
     */
    private static void escape(ByteBuffer from, ByteBuffer to) {
        for (int i = 0; i < from.limit(); i++) {
            final byte b = from.get(i);
            if (sEscapeSymbols.contains(b)) {
                to.put(SLASH_BYTE);
            }
            // For example, ':' becomes '\' 'c', a line feed becomes '\' 'n', and '$' becomes '\'
            // '$'.
            if (FIRST_BYTE == b) {
                to.put(ESCAPED_FIRST_BYTE);
            } else if (LAST_BYTE == b) {
                to.put(ESCAPED_LAST_BYTE);
            } else {
                to.put(b);
            }
        }
    }

    /**
     * Removes prefixing `\` from escaped bytes.
     *
     * @see #escape(ByteBuffer, ByteBuffer)
     * @param from ByteBuffer to be unescaped.
     * @param to ByteBuffer to place unescaped bytes.
     * @throws BadDataBtException when {@code from} has `\` as byte with index `limit - 1`.
     */
    private static void unescape(ByteBuffer from, ByteBuffer to) throws BadDataBtException {
        for (int i = 0; i < from.limit(); i++) {
            byte b = from.get(i);
            if (SLASH_BYTE == b) {
                if (++i == from.limit()) {
                    throw new BadDataBtException("Slash byte cannot be the last byte");
                }

                b = from.get(i);
                if (ESCAPED_FIRST_BYTE == b) {
                    to.put(FIRST_BYTE);
                } else if (ESCAPED_LAST_BYTE == b) {
                    to.put(LAST_BYTE);
                } else {
                    to.put(b);
                }
            } else {
                to.put(b);
            }
        }
        // Sets the limit to the bytes written, so the caller reads the unescaped length from the
        // limit.
        to.limit(to.position());
    }

    /**
     * Looks for a complete message in @{@code data} and moves the bytes after it to
     * @{@code shifted}.
     *
     * @param data to look for message in.
     * @param shifted buffer to put in remainder of @{@code data}.
     * @return retrieved message or null when there are no completed messages.
     */
    static ByteBuffer checkStartEnd(ByteBuffer data, ByteBuffer shifted) {
        Integer firstByteIdx = null;
        Integer lastByteIdx = null;
        ByteBuffer result = null;
        // data is in write mode: its position counts the bytes received. The scan runs to the
        // limit over the unused zero tail, which holds neither framing byte.
        int receivedLength = data.position();

        for (int i = 0; i < data.limit(); i++) {
            byte b = data.get(i);
            // The last start byte before an end byte wins, so bytes before a later ':' are
            // skipped. The first complete frame ends the scan, and any after it stay for later.
            if (FIRST_BYTE == b) {
                firstByteIdx = i;
            } else if ((null != firstByteIdx) && (LAST_BYTE == b)) {
                lastByteIdx = i;
                break;
            }
        }

        if ((null != firstByteIdx) && (null != lastByteIdx)) {
            result = data.duplicate();
            result.position(firstByteIdx);
            result = result.slice();
            result.limit(lastByteIdx - firstByteIdx + 1);

            data.position(lastByteIdx + 1);
            // The slice runs to the limit and so copies the zero tail too. The position set below
            // keeps only the received bytes. For example, 30 received bytes with the end byte at
            // index 19 leave shifted at position 10.
            shifted.put(data.slice());
            shifted.position(receivedLength - lastByteIdx - 1);
        }
        return result;
    }

    Header getHeader() {
        return mHeader;
    }

    boolean isWaitPacket() throws BadDataBtException {
        return Header.Pid.WAIT_PACKET == mHeader.getRet();
    }

    public ByteBuffer getBuffer() {
        // Resetting the position lets a retry resend the same packet after an earlier send has
        // consumed it.
        mData.position(0);
        return mData;
    }

    ByteBuffer getCommand() {
        mCommand.position(0);
        // A read-only view; the position reset lets it be read more than once.
        return mCommand.asReadOnlyBuffer();
    }

    /**
     * Encapsulates {@code header} and {@code data} with {@code FIRST_BYTE} and {@code LAST_BYTE}
     * as specified.
     */
    private void makePacket() {
        // Two framing bytes, plus one extra byte for each escaped symbol. This counts over the
        // whole backing arrays, so mCommand's array must hold exactly its content.
        int length = 2 + mHeader.limit() + mCommand.limit();
        for (byte b : mHeader.array()) {
            if (sEscapeSymbols.contains(b)) {
                ++length;
            }
        }
        for (byte b : mCommand.array()) {
            if (sEscapeSymbols.contains(b)) {
                ++length;
            }
        }

        mData = ByteBuffer.allocate(length);
        mData.put(FIRST_BYTE);
        escape(mHeader.getBuffer(), mData);
        escape(mCommand, mData);
        mData.put(LAST_BYTE);
    }

    /**
     * Checks that header version and protocol version are default,
     * packet number and pid are consistent with {@code command} and data length matches.
     *
     * @param command is sent prior to this packet.
     * @throws BadDataBtException when any of the conditions above is not true.
     */
    private void checkConsistency(Message command) throws BadDataBtException {
        if (Header.HEADER_VERSION != mHeader.getVersion()) {
            throw new BadDataBtException("Wrong header version");
        }
        if (Header.PROTOCOL_VERSION != mHeader.getProtocolVersion()) {
            throw new BadDataBtException("Wrong protocol version");
        }
        // The packet number and pid must echo the command, so a reply meant for another packet is
        // rejected.
        if (command.mHeader.getPacketNumber() != mHeader.getPacketNumber()) {
            throw new BadDataBtException("Wrong packet number");
        }
        if (command.getHeader().getPid() != mHeader.getPid()) {
            throw new BadDataBtException("Wrong pid");
        }
        // Compares the data bytes actually received with the length the header claims.
        if (mCommand.limit() != mHeader.getDataLength()) {
            throw new BadDataBtException("Wrong data length");
        }
    }

    /**
     * Checks if crc field of header conforms data AND header.
     *
     * @throws BadDataBtException when calculated crc32 doesn't match crc field of header.
     */
    void checkCrc32() throws BadDataBtException {
        if (Header.crc32(mHeader, mCommand) != mHeader.getCrc32()) {
            throw new BadDataBtException("Crc32 doesn't match");
        }
    }

    /**
     * Checks if ret field of header equals WAIT_PACKET or ZERO.
     *
     * @throws BadDataBtException when neither WAIT_PACKET nor ZERO.
     */
    void checkRet() throws BadDataBtException {
        // Any other known ret value is rejected as bad data.
        if (Header.Pid.ZERO != mHeader.getRet() && Header.Pid.WAIT_PACKET != mHeader.getRet()) {
            throw new BadDataBtException("Ret is neither WAIT_PACKET nor ZERO");
        }
    }
}
