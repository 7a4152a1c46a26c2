package ru.ralvitor.rtcore.reader;

import androidx.annotation.AnyThread;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.card.Card;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;

@AnyThread
public interface PcscReader {
    /**
     * Events come from the reader's current card.
     */
    interface StateListener {
        void onReaderReset(PcscReader reader, Handle sourceHandle);

        void onReaderStateChanged(ReaderStateEvent event);
    }

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    /**
     * Get current state of the reader. If there is a card in the reader, this method returns the
     * card state.
     */
    int getState();

    /** Returns the reader status depending on whether a card is present. */
    int getStatus();

    /**
     * Releases the current card. The reader reports no card afterwards.
     */
    void closeResources() throws PcscException;

    /**
     * @throws PcscException if there is no card in the reader
     */
    Card getCard() throws PcscException;

    boolean hasCard();

    /**
     * Used with an index to build the reader names shown by AllPcscReaderManager.
     */
    String getReaderNamePrefix();
}
