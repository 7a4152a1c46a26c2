/*
 * Derives the Fi/Di pair for a PPS request from a card's TA(1) byte. The high nibble indexes
 * F_TABLE and the low nibble indexes D_TABLE. The Di index is stepped down while defaultClock *
 * 1000 * D / F exceeds readerMaxDataRate. getFD packs the two indexes back into one byte.
 */
package ru.ralvitor.rtcore.reader.card;

import java.util.Arrays;
import java.util.List;

public class PpsParameters {

    // Default TA(1): Fi = 372, Di = 1
    public static final byte DEFAULT_TA_1 = 0b00010001;
    private static final List<Integer> F_TABLE = Arrays.asList(
            372, 372, 558, 744, 1116, 1488, 1860, null, null, 512, 768, 1024, 1536, 2048
    );

    private static final List<Integer> D_TABLE = Arrays.asList(
            null, 1, 2, 4, 8, 16, 32, 64, 12, 20
    );


    private final byte mFIndex;
    private final byte mDIndex;

    public PpsParameters(byte ta1, int readerMaxDataRate, int defaultClock) {

        mFIndex = (byte) ((ta1 & 0b11110000) >> 4);
        checkFIndex(mFIndex);
        byte dIndex = (byte) (ta1 & 0b00001111);
        checkDIndex(dIndex);
        // With TA(1) = 0x11 and defaultClock 4000, F = 372 and D = 1 give 4000000 / 372 = 10752;
        // if that still exceeds readerMaxDataRate, the index drops to 0 and checkDIndex throws
        // IllegalStateException.
        int f = F_TABLE.get(mFIndex);

        // Lower Di until the card baud rate fits the reader's maximum
        for (int cardBaudRate = defaultClock * 1000 * D_TABLE.get(dIndex) / f;
             cardBaudRate > readerMaxDataRate && dIndex > 0;
             cardBaudRate = defaultClock * 1000 * D_TABLE.get(dIndex) / f) {
            dIndex--;
            checkDIndex(dIndex);
        }

        mDIndex = dIndex;
    }

    private static void checkFIndex(byte s) {
        // Indexes 7 and 8 hold null entries and 14 upward lie past the table, so all of them are
        // rejected before F_TABLE.get is unboxed into an int.
        if (s < 0 || s >= F_TABLE.size() || (s == 7 || s == 8)) {
            throw new IllegalStateException("Invalid Fi index");
        }
    }

    private static void checkDIndex(byte s) {
        // Rejects index 0, whose entry is null, and index 10 upward, which lie past the table.
        if (s <= 0 || s >= D_TABLE.size()) {
            throw new IllegalStateException("Invalid Di index");
        }
    }

    public byte getFD() {
        // For example, an F index of 1 and a D index of 3 give 0x13.
        return (byte) ((this.mFIndex << 4) | this.mDIndex);
    }
}
