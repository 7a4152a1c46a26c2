package ru.ralvitor.rtcore.usb.ccid.message;

/**
 * CCID response message types. Each response contains extended status information,
 * a CCID error code and other CCID-specific data. Actual responses can differ, depending
 * on the CCID command they were sent in response to.
 */
public enum CcidResponse {
    /**
     * Every type code has the high bit set, so each one needs a (byte) cast.
     */
    RDR_to_PC_DataBlock((byte) 0x80),
    RDR_to_PC_SlotStatus((byte) 0x81),
    RDR_to_PC_Parameters((byte) 0x82),
    RDR_to_PC_Escape((byte) 0x83),
    RDR_to_PC_DataRateAndClockFrequency((byte) 0x84);

    private final byte mValue;

    CcidResponse(final byte value) {
        mValue = value;
    }

    /**
     * Zero or any unlisted code throws IllegalArgumentException, so a zero type byte has to be
     * handled before calling this.
     */
    public static CcidResponse fromValue(final byte value) {
        for(CcidResponse val : values()) {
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
