/*
 * Builds outgoing CCID command messages in a little-endian ByteBuffer laid out by the offsets of
 * Message. Each static factory picks a CcidCommand and goes through one of two helpers: a
 * header-only one with zero data length, or a data one that copies a caller buffer after the
 * 10-byte header. Some factories then write a command-specific byte at offset 7 once the header is
 * built. Every command is addressed to slot 0.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import ru.ralvitor.rtcore.exception.pcsc.InternalErrorException;

/**
 * CCID command message class, contains message-packing logic.
 */
public class Command extends Message {
    /**
     * No factory takes a slot argument, so every command built here carries this slot number.
     */
    private static final byte SLOT = 0;
    private final CcidCommand mCcidCommand;

    private Command(final CcidCommand command, final int length, byte slot, byte sequence) {
        mCcidCommand = Objects.requireNonNull(command);
        // Header plus payload, e.g. length 5 gives a 15-byte buffer; the header writes below are
        // absolute puts, so the position stays at 0.
        mBuffer = ByteBuffer.allocate(HEADER_SIZE + length);
        // Must be set before putInt so dwLength is written low byte first, e.g. 5 becomes 05 00 00
        // 00 at offsets 1 to 4.
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mBuffer.put(MESSAGE_TYPE_OFFSET, mCcidCommand.getValue());
        mBuffer.putInt(DATA_LENGTH_OFFSET, length);
        mBuffer.put(SLOT_OFFSET, slot);
        mBuffer.put(SEQUENCE_OFFSET, sequence);
    }

    public static Command powerOnCommand(byte sequence, byte voltage) {
        Command command = makeHeaderOnlyCommand(CcidCommand.PC_to_RDR_IccPowerOn, sequence);
        command.mBuffer.put(POWER_SELECT_OFFSET, voltage);
        return command;
    }

    public static Command powerOffCommand(byte sequence) {
        return makeHeaderOnlyCommand(CcidCommand.PC_to_RDR_IccPowerOff, sequence);
    }

    public static Command getSlotStatusCommand(byte sequence) {
        return makeHeaderOnlyCommand(CcidCommand.PC_to_RDR_GetSlotStatus, sequence);
    }

    public static Command getParametersCommand(byte sequence) {
        return makeHeaderOnlyCommand(CcidCommand.PC_to_RDR_GetParameters, sequence);
    }

    public static Command setParametersCommand(byte sequence, byte protocolNum, ByteBuffer data) throws InternalErrorException {
        Command command = makeDataCommand(CcidCommand.PC_to_RDR_SetParameters, sequence, data);
        command.mBuffer.put(PROTOCOL_NUM_OFFSET, protocolNum);
        return command;
    }

    public static Command resetParametersCommand(byte sequence) {
        return makeHeaderOnlyCommand(CcidCommand.PC_to_RDR_ResetParameters, sequence);
    }

    public static Command getEscapeCommand(byte sequence, ByteBuffer data) throws InternalErrorException {
        return makeDataCommand(CcidCommand.PC_to_RDR_Escape, sequence, data);
    }

    public static Command iccClockCommand(byte sequence, byte clockCommand) {
        Command command = makeHeaderOnlyCommand(CcidCommand.PC_to_RDR_IccClock, sequence);
        command.mBuffer.put(CLOCK_COMMAND_OFFSET, clockCommand);
        return command;
    }

    public static Command xfrBlockCommand(byte sequence, ByteBuffer data) throws InternalErrorException {
        return makeDataCommand(CcidCommand.PC_to_RDR_XfrBlock, sequence, data);
    }

    public static Command xfrBlockCommand(byte sequence, byte blockWaitingTimeout, ByteBuffer data)
            throws InternalErrorException {
        // The block is built first and offset 7 is overwritten afterwards, so the timeout byte
        // replaces the zero left by the constructor.
        Command command = xfrBlockCommand(sequence, data);
        command.mBuffer.put(BWI_OFFSET, blockWaitingTimeout);
        return command;
    }

    private static Command makeHeaderOnlyCommand(final CcidCommand type, byte sequence) {
        return new Command(type, 0, SLOT, sequence);
    }

    private static Command makeDataCommand(final CcidCommand type, byte sequence, final ByteBuffer data)
            throws InternalErrorException {
        // Payload size comes from the data buffer's limit, must not exceed MAX_BLOCK_SIZE or
        // InternalErrorException is thrown, and the same value becomes dwLength.
        int dataLimit = data.limit();
        if (dataLimit > MAX_BLOCK_SIZE) {
            throw new InternalErrorException("Data limit is too large: " + dataLimit);
        }
        Command command = new Command(type, dataLimit, SLOT, sequence);
        // The relative put then writes from DATA_OFFSET onward and advances the source buffer's
        // position; the command buffer is left positioned after the payload.
        command.mBuffer.position(DATA_OFFSET);
        command.mBuffer.put(data);
        return command;
    }

    public CcidCommand getCcidCommand() {
        return mCcidCommand;
    }
}
