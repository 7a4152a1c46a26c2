package ru.ralvitor.shared.utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Utils {
    private Utils() {
    }

    /**
     * XOR of the bytes from index 0 up to the limit; the position is left untouched.
     */
    public static byte calcLrc(ByteBuffer buffer) {
        byte lrc = 0;
        for (int i = 0; i < buffer.limit(); ++i) {
            lrc ^= buffer.get(i);
        }
        return lrc;
    }

    /**
     * @param bitNo the bit's number, counted from 1 for the lowest bit
     */
    public static byte setBit(int bitNo) {
        return (byte) (1 << (bitNo - 1));
    }

    public static byte setBit(int bitNo, boolean on) {
        return on ? setBit(bitNo) : 0;
    }

    public static boolean hasFlag(byte value, byte flag) {
        return (value & flag) != 0;
    }

    /**
     * Splits data into chunks of at most max bytes; empty data gives one empty chunk.
     */
    public static List<byte[]> splitByteArray(byte[] data, int max) {
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;
        do {
            int end = Math.min(data.length, offset + max);
            chunks.add(Arrays.copyOfRange(data, offset, end));
            offset = end;
        } while (offset < data.length);
        return chunks;
    }
}
