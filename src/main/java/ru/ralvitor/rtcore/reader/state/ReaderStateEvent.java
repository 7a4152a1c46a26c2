package ru.ralvitor.rtcore.reader.state;

import ru.ralvitor.rtcore.reader.PcscReader;

/**
 * The state that a reader reports to its observers.
 */
public class ReaderStateEvent {
    public final PcscReader reader;
    public final int state;

    public ReaderStateEvent(PcscReader reader, int state) {
        this.reader = reader;
        this.state = state;
    }
}
