/*
 * Enumerates the two interrupt message types a reader sends, each with its type byte and the exact
 * total length its message must have; fromValue maps a received first byte back to a constant and
 * throws IllegalArgumentException when nothing matches.
 */
package ru.ralvitor.rtcore.usb.ccid.message;

public enum CcidInterrupt {
    RDR_to_PC_NotifySlotChange(Byte.parseByte("50", 16), 2),
    RDR_to_PC_HardwareError(Byte.parseByte("51", 16), 4);

    private final byte mValue;
    private final int mMessageSize;

    CcidInterrupt(final byte value, final int messageSize) {
        mValue = value;
        mMessageSize = messageSize;
    }

    public static CcidInterrupt fromValue(final byte value) {
        for(CcidInterrupt val : values()) {
            if (val.getValue() == value) {
                return val;
            }
        }
        throw new IllegalArgumentException("value: " + value);
    }

    public byte getValue() {
        return mValue;
    }

    public int getMessageSize() {
        return mMessageSize;
    }
}
