/*
 * Reads fields out of the CCID class descriptor found in a device's raw USB descriptors. parse
 * walks the descriptor chain once and keeps a private copy of the matching 54-byte block. The
 * getters then decode little-endian integers and single bytes at fixed offsets of that copy. The
 * feature queries and the exchange-level query both read the same 32-bit word at offset 40.
 */
package ru.ralvitor.rtcore.usb.ccid;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

class CcidDescriptorInfo {
    static final byte CCID_DESCRIPTOR_TYPE = 0x21;
    static final byte CCID_DESCRIPTOR_SIZE = 0x36;

    private final byte[] mRawCcidDescriptor;

    private CcidDescriptorInfo(byte[] rawCcidDescriptor) {
        mRawCcidDescriptor = Objects.requireNonNull(rawCcidDescriptor);
    }

    static CcidDescriptorInfo parse(byte[] rawDescriptors) {
        // Each descriptor begins with its length byte followed by its type byte, so the walk jumps
        // ahead by the length; for example, a 9-byte descriptor at 0 moves i to 9. The bound
        // length - 1 keeps i + 1 in range for the type check.
        for (int i = 0; i < rawDescriptors.length - 1; ) {
            final byte len = rawDescriptors[i];
            if (len == CCID_DESCRIPTOR_SIZE && rawDescriptors[i + 1] == CCID_DESCRIPTOR_TYPE) {
                // A block is accepted only if its length byte is exactly 0x36 and its type byte is
                // 0x21. Its bytes are copied, so later changes to the input array do not affect
                // this object.
                return new CcidDescriptorInfo(Arrays.copyOfRange(rawDescriptors, i, i + len));
            }
            i += len;
        }
        // Reached when the chain ends without a match, which includes an empty input array.
        throw new IllegalArgumentException("No correct CCID descriptor was found");
    }

    byte[] getRawCcidDescriptor() {
        // Returns a copy so that callers cannot alter the stored descriptor.
        return Arrays.copyOf(mRawCcidDescriptor, mRawCcidDescriptor.length);
    }

    boolean isSupportedT0() {
        // Offset 6 holds a protocol bit mask in which bit 0 marks T=0 and bit 1 marks T=1. Bytes
        // 03 00 00 00 there make both this method and isSupportedT1 return true.
        return (getInt(6) & 1) != 0;
    }

    boolean isSupportedT1() {
        return (getInt(6) & 2) != 0;
    }

    int getDefaultClock() {
        return getInt(10);
    }

    int getMaxClock() {
        return getInt(14);
    }

    int getNumClockSupported() {
        return mRawCcidDescriptor[18];
    }

    int getDataRate() {
        return getInt(19);
    }

    int getMaxDataRate() {
        return getInt(23);
    }

    int getNumDataRatesSupported() {
        return mRawCcidDescriptor[27];
    }

    int getMaxIfsd() {
        return getInt(28);
    }

    boolean hasFeature(Feature feature) {
        return (getInt(40) & feature.getValue()) != 0;
    }

    ExchangeLevel getExchangeLevel() {
        // Only bits 16 to 19 are kept. For example, a features word of 0x000204BA masks to 0x20000
        // and yields SHORT_APDU. Any value not listed, including 0, falls back to CHARACTER.
        final int levelMask = getInt(40) & 0xF0000;
        switch (levelMask) {
            case 0x10000:
                return ExchangeLevel.TPDU;
            case 0x20000:
                return ExchangeLevel.SHORT_APDU;
            case 0x40000:
                return ExchangeLevel.SHORT_AND_EXTENDED_APDU;
        }
        return ExchangeLevel.CHARACTER;
    }

    int getMaxCcidMessageLength() {
        return getInt(44);
    }

    @NonNull
    @Override
    public String toString() {
        // Collects the names of the features whose bits are set, producing something like
        // [AUTOMATIC_PPS, CLOCK_STOP_MODE].
        final StringJoiner stringJoiner = new StringJoiner(", ", "[", "]");
        for (Feature type : Feature.values()) {
            if (hasFeature(type)) {
                stringJoiner.add(type.toString());
            }
        }

        return super.toString()
                + ", isSupportedT0: " + isSupportedT0()
                + ", isSupportedT1: " + isSupportedT1()
                + ", exchangeLevel: " + getExchangeLevel()
                + ", supported features: " + stringJoiner;
    }

    /**
     * Reads four bytes starting at offset in little-endian order, so the bytes 01 02 00 00 give
     * 0x0201, which is 513.
     */
    private int getInt(int offset) {
        return ByteBuffer
                .wrap(mRawCcidDescriptor, offset, Integer.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Each constant is the bit mask that hasFeature ANDs with the features word at offset 40.
     */
    enum Feature {
        NO_SPECIAL_CHARACTERISTICS(0),
        AUTOMATIC_PARAMETER_CONFIGURATION_BASED_ON_ATR(2),
        AUTOMATIC_ICC_ACTIVATION_ON_INSERT(4),
        AUTOMATIC_ICC_VOLTAGE_SELECTION(8),
        AUTOMATIC_ICC_CLOCK_FREQUENCY_CHANGE(16),
        AUTOMATIC_BAUD_RATE_CHANGE(32),
        AUTOMATIC_PARAMETERS_NEGOTIATION(0x40),
        AUTOMATIC_PPS(0x80),
        CLOCK_STOP_MODE(0x100),
        NAD_OTHER_THEN_ZERO(0x200),
        AUTOMATIC_IFSD_EXCHANGE(0x400),
        USB_WAKE_UP_SIGNALING(0x100000);

        private final int mValue;

        Feature(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    enum ExchangeLevel {
        TPDU,
        SHORT_APDU,
        SHORT_AND_EXTENDED_APDU,
        CHARACTER
    }
}
