package ru.ralvitor.rtcore.reader.state;

import java.nio.ByteBuffer;

/**
 * A reader's ATR and PC/SC state as GetStatusChange returns them.
 */
public class ReaderState {
    public final String readerName;
    public final ByteBuffer atr;
    public int state;

    public ReaderState(String readerName, ByteBuffer atr, int state) {
        this.readerName = readerName;
        this.atr = atr;
        this.state = state;
    }
}
