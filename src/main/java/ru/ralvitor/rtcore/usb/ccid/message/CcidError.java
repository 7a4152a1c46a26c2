package ru.ralvitor.rtcore.usb.ccid.message;

/**
 * CCID error codes that can be potentially present in the bError field of the response, meaning that
 * failure occurred according to the CCID protocol.
 */
public enum CcidError {
    /**
     * parseByte only works for codes up to 7F. Codes from 0x80 upward exceed Byte.MAX_VALUE and
     * are written as casts instead.
     */
    COMMAND_NOT_SUPPORTED(Byte.parseByte("00", 16)),
    SLOT_DOES_NOT_EXIST(Byte.parseByte("05", 16)),
    CMD_ABORTED((byte) 0xFF),
    ICC_MUTE((byte) 0xFE),
    XFR_PARITY_ERROR((byte) 0xFD),
    XFR_OVERRUN((byte) 0xFC),
    HW_ERROR((byte) 0xFB),
    BAD_ATR_TS((byte) 0xF8),
    BAD_ATR_TCK((byte) 0xF7),
    ICC_PROTOCOL_NOT_SUPPORTED((byte) 0xF6),
    ICC_CLASS_NOT_SUPPORTED((byte) 0xF5),
    PROCEDURE_BYTE_CONFLICT((byte) 0xF4),
    DEACTIVATED_PROTOCOL((byte) 0xF3),
    BUSY_WITH_AUTO_SEQUENCE((byte) 0xF2),
    PIN_TIMEOUT((byte) 0xF0),
    PIN_CANCELLED((byte) 0xEF),
    CMD_SLOT_BUSY((byte) 0xE0);

    private final byte mValue;

    CcidError(final byte value) {
        mValue = value;
    }

    /**
     * Unknown codes throw IllegalArgumentException. The message shows the signed byte, so 0xFF
     * prints as -1.
     */
    public static CcidError fromValue(final byte value) {
        for(CcidError val : values()) {
            if (val.getValue() == value) {
                return val;
            }
        }
        throw new IllegalArgumentException("value: " + value);
    }

    public byte getValue() {
        return mValue;
    }
}
