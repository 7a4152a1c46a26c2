/*
 * Lists token kinds, each with the historical-byte pattern that Atr.isRalvitorAtr compares for
 * exact equality against a parsed ATR.
 */
package ru.ralvitor.rtcore.reader.atr;

public enum AtrTokenType {
    RALVITOR_ECP_FKN(new byte[]{}),
    RALVITOR_ECP_V2(new byte[]{}),
    RALVITOR_ECP_SC_V2(new byte[]{}),
    RALVITOR_ECP_MICRON(new byte[]{}),
    RALVITOR_ECP_MICRON_SC(new byte[]{}),
    RALVITOR_LITE(new byte[]{}),
    RALVITOR_LITE_V2(new byte[]{}),
    RALVITOR_MIKRON_NFC(new byte[]{}),
    RALVITOR_ST_NFC(new byte[]{}),
    RALVITOR_BT(new byte[]{}),
    RALVITOR_WALLET(new byte[]{});

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getHistoricalAtr() {
        return mHistoricalAtr;
    }

    AtrTokenType(byte[] historicalAtr) {
        mHistoricalAtr = historicalAtr;
    }

    private final byte[] mHistoricalAtr;
}
