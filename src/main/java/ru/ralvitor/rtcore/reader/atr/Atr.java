/*
 * Parses an ISO 7816 Answer-To-Reset into its interface bytes, historical bytes and raw buffer,
 * then answers protocol and IFSC queries from them. parse reads TS and T0, then walks the chained
 * groups of TA, TB, TC and TD bytes, where the high nibble of each TD byte says which bytes the
 * next group holds. It checks that the total length fits, with or without a trailing TCK byte. The
 * resulting object is never changed: interface bytes sit in sparse arrays keyed by group index
 * from 1, and the raw ATR is kept as a read-only view.
 */
package ru.ralvitor.rtcore.reader.atr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import ru.ralvitor.shared.utility.BytesToHexKt;

public class Atr {

    /**
     * Reads by absolute index, so the caller's buffer position is not moved and the limit marks
     * the ATR's end. Throws AtrParsingException when the input is too short, TS is unknown, the
     * interface bytes are truncated, or the length matches neither the form with TCK nor the form
     * without it.
     */
    public static Atr parse(ByteBuffer buffer) {
        int ind = 0;
        if (buffer.limit() < TS_T0_SIZE) {
            throw new AtrParsingException("No TS, T0 bytes");
        }

        byte ts = buffer.get(ind++);
        if (ts != DIRECT_CONVENTION && ts != INVERSE_CONVENTION) {
            throw new AtrParsingException("Unexpected TS byte value " + ts);
        }

        byte t0 = buffer.get(ind++);
        // The low nibble of T0 is the historical byte count and the high nibble flags TA1..TD1;
        // for example T0 = 0x95 means 5 historical bytes and flags 0b1001, so TA1 and TD1 follow.
        int historicalBytesLen = t0 & 0b1111;
        int interfaceBytesFlags = (t0 & 0b11110000) >> 4;

        SparseArrayCompat<Byte> taiList = new SparseArrayCompat<>();
        SparseArrayCompat<Byte> tbiList = new SparseArrayCompat<>();
        SparseArrayCompat<Byte> tciList = new SparseArrayCompat<>();
        SparseArrayCompat<Byte> tdiList = new SparseArrayCompat<>();
        // The group index starts at 1 so the keys match the standard names TA1, TB1 and so on.
        int i = 1;
        try {
            // Each pass reads one group in the order TA, TB, TC, TD, and a group without a TD byte
            // ends the chain; the loop also stops if the buffer runs out before a new group
            // starts.
            while (ind < buffer.limit()) {
                if ((interfaceBytesFlags & 0b0001) != 0) {
                    taiList.append(i, buffer.get(ind++));
                }
                if ((interfaceBytesFlags & 0b0010) != 0) {
                    tbiList.append(i, buffer.get(ind++));
                }
                if ((interfaceBytesFlags & 0b0100) != 0) {
                    tciList.append(i, buffer.get(ind++));
                }
                if ((interfaceBytesFlags & 0b1000) == 0) {
                    break;
                }
                byte tdi = buffer.get(ind++);
                tdiList.append(i, tdi);
                // The next group's flags come from the high nibble of this TD byte, while its low
                // nibble (protocol T) is kept in tdiList for later queries.
                interfaceBytesFlags = (tdi & 0b11110000) >> 4;
                i++;
            }
        } catch (IndexOutOfBoundsException e) {
            // Reading past the limit throws IndexOutOfBoundsException, which is reported as a
            // parsing error instead.
            throw new AtrParsingException("ATR ends inside its interface bytes");
        }

        // Traced example: 3B 95 TA1 TD1=0x01 leaves ind at 4 after the loop, and adding 5
        // historical bytes gives 9, so the buffer limit must be 9, or 10 with TCK.
        ind += historicalBytesLen;
        // Check length
        if (ind != buffer.limit() && ind != buffer.limit() - TCK_SIZE) {
            // The value of a trailing TCK byte is only counted toward the length here, never read.
            throw new AtrParsingException("ATR length is out of range: " + ind);
        }
        byte[] historicalBytes = new byte[historicalBytesLen];
        // The historical bytes are the last historicalBytesLen bytes before ind, so the trailing
        // TCK byte is excluded.
        for (int j = 0; j < historicalBytesLen; j++) {
            historicalBytes[j] = buffer.get(ind - historicalBytesLen + j);
        }
        return new Atr(taiList, tbiList, tciList, tdiList, historicalBytes, buffer);
    }

    private Atr(
            SparseArrayCompat<Byte> TAi,
            SparseArrayCompat<Byte> TBi,
            SparseArrayCompat<Byte> TCi,
            SparseArrayCompat<Byte> TDi,
            byte[] historicalBytes,
            ByteBuffer rawAtr
    ) {
        mTAi = Objects.requireNonNull(TAi);
        mTBi = Objects.requireNonNull(TBi);
        mTCi = Objects.requireNonNull(TCi);
        mTDi = Objects.requireNonNull(TDi);
        mHistoricalBytes = Objects.requireNonNull(historicalBytes);
        // The read-only view shares content with the caller's buffer but has its own position and
        // limit.
        mRawAtr = rawAtr.asReadOnlyBuffer();
    }

    /**
     * Compares key and value pairs index by index; SparseArrayCompat keeps keys in ascending
     * order, so equal contents line up in the same order.
     */
    private static boolean sparseArraysEquals(@Nullable SparseArrayCompat<Byte> lhs, @Nullable SparseArrayCompat<Byte> rhs) {
        if (lhs == rhs) {
            return true;
        }
        if (lhs == null || rhs == null) {
            return false;
        }
        final int size = lhs.size();
        if (rhs.size() != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (lhs.keyAt(i) != rhs.keyAt(i)) {
                return false;
            }
            if (!Objects.equals(rhs.valueAt(i), lhs.valueAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * number is the group index starting at 1; the Optional is empty when that byte is absent from
     * the ATR.
     */
    public Optional<Byte> getTA(int number) {
        return Optional.ofNullable(mTAi.get(number));
    }

    public Optional<Byte> getTB(int number) {
        return Optional.ofNullable(mTBi.get(number));
    }

    public Optional<Byte> getTC(int number) {
        return Optional.ofNullable(mTCi.get(number));
    }

    public Optional<Byte> getTD(int number) {
        return Optional.ofNullable(mTDi.get(number));
    }

    /**
     * Returns TA(i+1) for the first TD byte at index 2 or higher whose protocol nibble is 1,
     * because TD1 is skipped. Example: TD2 = 0x31 with TA3 = 0xFE yields (byte) 0xFE. The default
     * of 32 applies when no such TD byte or TA byte exists.
     */
    public byte getIfsc() {
        for (int i = 0; i < mTDi.size(); i++) {
            if ((mTDi.valueAt(i) & 0b1111) == 1 && mTDi.keyAt(i) >= 2) {
                return mTAi.get(mTDi.keyAt(i) + 1, DEFAULT_IFSC);
            }
        }
        return DEFAULT_IFSC;
    }

    public boolean isSupportDeclaredForT1() {
        return isSupportDeclaredForT(1);
    }

    public boolean isSupportDeclaredForT0() {
        return isSupportDeclaredForT(0);
    }

    /**
     * A fresh view on each call keeps callers from moving the stored buffer's position.
     */
    public ByteBuffer getRawAtr() {
        return mRawAtr.asReadOnlyBuffer();
    }

    /**
     * Succeeds only if the historical bytes equal one token type's pattern byte for byte.
     */
    public boolean isRalvitorAtr() {
        for (AtrTokenType tokenType : AtrTokenType.values()) {
            if (Arrays.equals(tokenType.getHistoricalAtr(), mHistoricalBytes)) {
                return true;
            }
        }
        return false;
    }

    public byte getFirstOfferedProtocol() {
        // Takes the protocol nibble of TD1, or 0 when TD1 is absent.
        return (byte) (mTDi.get(1, (byte) 0) & 0b1111);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Atr atr = (Atr) o;
        // ByteBuffer equality compares the remaining content, so two ATRs parsed from equal bytes
        // compare equal.
        return sparseArraysEquals(mTAi, atr.mTAi)
                && sparseArraysEquals(mTBi, atr.mTBi)
                && sparseArraysEquals(mTCi, atr.mTCi)
                && sparseArraysEquals(mTDi, atr.mTDi)
                && Arrays.equals(mHistoricalBytes, atr.mHistoricalBytes)
                && Objects.equals(mRawAtr, atr.mRawAtr);
    }

    @Override
    public int hashCode() {
        // The interface bytes all come from the raw ATR, and their sparse arrays hash by identity.
        int result = Objects.hash(mRawAtr);
        // Equal objects have equal raw buffer contents and historical bytes, so this stays
        // consistent with equals.
        result = 31 * result + Arrays.hashCode(mHistoricalBytes);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the whole raw ATR through a fresh read-only view.
        return getClass().getSimpleName() + ": " + BytesToHexKt.asHex(getRawAtr());
    }

    /**
     * Only TD bytes are checked, so an ATR without any TD byte declares neither T=0 nor T=1 here.
     */
    private boolean isSupportDeclaredForT(int num) {
        for (int i = 0; i < mTDi.size(); i++) {
            if ((mTDi.valueAt(i) & 0b1111) == num) {
                return true;
            }
        }
        return false;
    }

    private static final int TS_T0_SIZE = 2;
    private static final int TCK_SIZE = 1;
    /**
     * 0x3B is the direct and 0x3F the inverse convention value of TS.
     */
    private static final byte DIRECT_CONVENTION = 0x3b;
    private static final byte INVERSE_CONVENTION = 0x3f;

    /**
     * Hold only the bytes actually present, keyed by group index.
     */
    private final SparseArrayCompat<Byte> mTAi;
    private final SparseArrayCompat<Byte> mTBi;
    private final SparseArrayCompat<Byte> mTCi;
    private final SparseArrayCompat<Byte> mTDi;

    private final byte[] mHistoricalBytes;
    private final ByteBuffer mRawAtr;

    public static class AtrParsingException extends RuntimeException {
        AtrParsingException(String message) {
            super(message);
        }
    }

    /**
     * IFSC returned when the ATR does not declare one.
     */
    public static final byte DEFAULT_IFSC = 32;
}
